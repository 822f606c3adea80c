package com.solsazo.jobchat.activity;

public class ProjectMsgTextActivity extends AbsActionBarActivity {
}
