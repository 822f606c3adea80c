/*
 * Shows a themed dialog with a list of items, each drawn by an ArrayAdapter with a single-text row
 * layout, and passes taps on them to a listener the caller supplies. The three-argument
 * constructor stores the items and the listener. onCreate inflates the layout and initView
 * attaches both to the list. show and dismiss each set a window animation before handing off to
 * Dialog.
 */
package com.solsazo.jobchat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.view.DownMenuListView;

import java.util.List;

public class FootMenuDialog<T> extends Dialog {
	private Context mContext;
	private DownMenuListView downMenuListView;
	private ArrayAdapter<T> arrayAdapter;
	private List<T> strings;
	private AdapterView.OnItemClickListener itemClickListener;

	/**
	 * The one- and two-argument constructors leave the item list and listener unset, so initView
	 * builds the adapter from a null list.
	 */
	public FootMenuDialog(Context context) { super(context);
	}

	public FootMenuDialog(Context context, int theme) {
		super(context, theme);
	}

	public FootMenuDialog(Context context, List<T> strings, AdapterView.OnItemClickListener listener) {
		super(context, R.style.dialog);
		mContext = context;
		this.strings = strings;
		this.itemClickListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_footmenu);
		initView();
	}

	private void initView() {
		downMenuListView = (DownMenuListView) findViewById(R.id.dialog_list);
		// The adapter wraps the list passed to the constructor, so the rows reflect whatever that
		// list holds when the adapter reads it.
		arrayAdapter = new ArrayAdapter<T>(getContext(),R.layout.dialog_menu_text, strings);
		downMenuListView.setOnItemClickListener(itemClickListener);
		downMenuListView.setAdapter(arrayAdapter);
	}

	@Override
	public void dismiss() {
		// The animation is set on the window before super.dismiss() so that it covers the closing.
		getWindow().setWindowAnimations(R.anim.dialog_main_hide_amination);
		super.dismiss();
	}

	@Override
	public void show() {
		getWindow().setWindowAnimations(R.anim.dialog_main_show_amination);
		super.show();
	}
}
