package com.solsazo.jobchat.activity;

public class ProjectFileInfoActivity extends AbsActionBarActivity {
}
