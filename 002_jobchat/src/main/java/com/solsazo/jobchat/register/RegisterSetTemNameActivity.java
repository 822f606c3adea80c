/*
 * Team-name step: it reads the phone extra, checks the typed name, and passes phone and the name
 * (as tem_name) to RegisterAccountSettingActivity. When the phone extra is missing, initView is
 * skipped and the next button gets no listener.
 */
package com.solsazo.jobchat.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.AbsActionBarActivity;
import com.solsazo.jobchat.util.ToastUtils;

/**
 * 填写团队名称
 */
public class RegisterSetTemNameActivity extends AbsActionBarActivity {

	private EditText et_name;
	private Button btn_next;
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_temname);
		phone = getIntent().getStringExtra("phone");
		if (phone != null) {
			initView();
		}
	}

	private void initView() {
		et_name = (EditText) findViewById(R.id.et_register_temname);
		btn_next = (Button) findViewById(R.id.btn_register_next);
		btn_next.setOnClickListener(this);
	}

	public void initValues(String valus) {
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_register_next:
			String name = et_name.getText().toString();
			if (TextUtils.isEmpty(name)) {
				ToastUtils.showToast(RegisterSetTemNameActivity.this, "团队名称不能为空");
			} else {
				// Empty names are rejected above, so only the upper bound matters here: a
				// 16-character name shows the 1-15 toast, while a 15-character name goes on.
				if (name.length() >= 1 && name.length() <= 15) {
					Intent personInfoIntent = new Intent(this, RegisterAccountSettingActivity.class);
					personInfoIntent.putExtra("phone", phone);
					personInfoIntent.putExtra("tem_name", name);
					// This screen is not finished, so going back returns here with the name still
					// filled in.
					startActivity(personInfoIntent);
				} else {
					ToastUtils.showToast(RegisterSetTemNameActivity.this, "团队名称1-15个字符");
				}
			}
			break;
		}
	}
}
