/*
 * Prompts for one line of text. The caller sets the title, hint, starting text and optional input
 * type through setters and then calls show. show lets the platform run onCreate to build the
 * views, then initValues copies the stored values into them. OK passes the text to the listener
 * only if it holds non-whitespace characters, and shows a toast otherwise. OK never closes the
 * dialog itself, and cancel only dismisses.
 */
package com.solsazo.jobchat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.util.ToastUtils;

public class PubInputDialog extends Dialog implements android.view.View.OnClickListener {
	private EditText et_input;
	private Button  btn_ok,btn_cancel;
	private String strTitle,strHint,strInput;
	/**
	 * -1 means no input type was set, so the EditText keeps the type from its layout.
	 */
	private int putType = -1;
	PubDialogListener pubDialogListener;

	public PubInputDialog(Context context,PubDialogListener listener) {
		super(context);
		this.pubDialogListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_edittext);
		initView();
	}

	private void initView(){
		et_input = (EditText) findViewById(R.id.input);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_ok.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	private void setInputHint(String hint){
		et_input.setHint(hint);
	}

	private void setInputText(String text){
		et_input.setText(text);
	}

	/**
	 * et_input is assigned in initView, so this works only after the dialog has been shown once.
	 */
	public String getInput(){
		return et_input.getText().toString();
	}

	private void setInputType(int inputType){
		et_input.setInputType(inputType);
	}

	private void initValues(){
		setTitle(strTitle);
		setInputHint(strHint);
		setInputText(strInput);
		if(putType!=-1){
			setInputType(putType);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_ok:
				// strInput is overwritten even when the text is then rejected, so the next show
				// restores the rejected text.
				strInput = et_input.getText().toString();
				// isEmpty rejects null and "", and the trim check rejects text made only of
				// whitespace; for example "  " fails here and shows the toast.
				if(!TextUtils.isEmpty(strInput)&&strInput.trim().length()>0){
					// The dialog stays open after this call, so closing it is left to the
					// listener.
					pubDialogListener.ok(strInput);
				}else{
					ToastUtils.showToast(getContext(),"内容不能为空");
				}
				break;
			case R.id.btn_cancel:
				// The listener's cancel() is not called here; cancel only dismisses.
				dismiss();
				break;
		}
	}

	public void setPutType(int putType) {
		this.putType = putType;
	}

	public String getStrInput() {
		return strInput;
	}

	public void setStrInput(String strInput) {
		this.strInput = strInput;
	}

	public void setStrTitle(String strTitle) {
		this.strTitle = strTitle;
	}

	public void setStrHint(String strHint) {
		this.strHint = strHint;
	}

	@Override
	public void show() {
		super.show();
		// Must follow super.show(): the first show runs onCreate, which creates et_input. Calling
		// it earlier would hit a null field. Each show resets the field text to strInput.
		initValues();
	}

	public interface PubDialogListener{
		void ok(String str);
		void cancel();
	}
}
