/*
 * Base for the main screen's page fragments. onCreate opts every subclass into options-menu
 * callbacks, and subclasses such as ContactsFragmet keep their inflated root view in mView.
 */
package com.solsazo.jobchat.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 主界面各页的基类：mView 是页面的根视图，页面可带自己的ActionBar菜单
 */
public class AbstractFragment extends Fragment {

	protected View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked for the fragment, so a page could
		// not add ActionBar items.
		setHasOptionsMenu(true);
	}
}
