/*
 * Shows a title-less dialog that displays an email string and closes from its button. setEmail
 * works before or after the views exist: it stores the value for initView to apply during
 * onCreate, and once the TextView exists it also updates it directly.
 */
package com.solsazo.jobchat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solsazo.jobchat.R;

public class InvitationSuccesDialog extends Dialog {
	String email;
	Button btn_close;
	TextView tv_email;
	public InvitationSuccesDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform requires requestWindowFeature before setContentView, otherwise it throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_invitation_succeed);
		initView();
	}

	private void initView() {
		btn_close = (Button) findViewById(R.id.dialog_close);
		tv_email = (TextView) findViewById(R.id.dialog_email);
		tv_email.setText(email);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InvitationSuccesDialog.this.dismiss();
			}
		});
	}

	public void setEmail(String str){
		// A null address is replaced by a fixed placeholder text, so the TextView never receives
		// null.
		if(str==null){
			str="未知";
		}
		this.email = str;
		if(tv_email!=null){
			tv_email.setText(str);
		}
	}

	@Override
	public void show() {
		super.show();
	}
}
