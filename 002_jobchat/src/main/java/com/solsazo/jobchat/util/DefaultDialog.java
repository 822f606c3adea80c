/*
 * A two-button confirm dialog built from a MsgAndListener. The constructors copy the message text
 * and the listener out of it, plus an optional title. onCreate inflates the layout, finds the
 * views and fills them in that order. Either button dismisses the dialog and then calls confirm or
 * cancel on the listener, if one was given.
 */
package com.solsazo.jobchat.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.interfaces.MsgAndListener;

public class DefaultDialog extends Dialog implements android.view.View.OnClickListener {

	private String mtext = "";
	private String mtitle = "";
	private Button button_cancel, button_confirm;
	private TextView tv, title;
	private Context mContext;
	private DefaultDialogListener mDefaultDialogListener;
	private boolean isRetry = false;

	/**
	 * msgAndListener is read at once, so it must not be null; with this constructor the title
	 * stays empty and the layout's own title text is kept.
	 */
	public DefaultDialog(Context context, MsgAndListener msgAndListener, boolean isRetry) {
		super(context, R.style.dialog);
		this.mContext = context;
		this.mtext = msgAndListener.getMessage();
		this.mDefaultDialogListener = msgAndListener.getDialogListener();
		this.isRetry = isRetry;
	}

	public DefaultDialog(Context context,String title, MsgAndListener msgAndListener, boolean isRetry) {
		super(context, R.style.dialog);
		this.mContext = context;
		this.mtext = msgAndListener.getMessage();
		this.mtitle = title;
		this.mDefaultDialogListener = msgAndListener.getDialogListener();
		this.isRetry = isRetry;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must follow setContentView because findViewById searches the layout just set,
		// and initValues needs the views that initView found.
		setContentView(R.layout.pub_default_dialog);
		initView();
		initValues();
	}

	private void initView() {
		tv = (TextView) findViewById(R.id.tv);
		title = (TextView) findViewById(R.id.title);
		button_cancel = (Button) findViewById(R.id.button_cancel);
		button_confirm = (Button) findViewById(R.id.button_confirm);

	}

	private void initValues() {
		tv.setText(mtext);
		// A null or empty title leaves the title text the layout already defines.
		if (!TextUtils.isEmpty(mtitle)) {
			title.setText(mtitle);
		}
		button_cancel.setOnClickListener(this);
		button_confirm.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancel:
			dismiss();
			if (mDefaultDialogListener != null) {
				mDefaultDialogListener.cancel();
			}
			break;
		case R.id.button_confirm:
			dismiss();
			if (mDefaultDialogListener != null) {
				mDefaultDialogListener.confirm();
			}
			break;
		}
	}

	/**
	 * Exactly one of the two methods is called per button click, after the dialog has closed.
	 */
	public interface DefaultDialogListener {
		void confirm();

		void cancel();
	}
}
