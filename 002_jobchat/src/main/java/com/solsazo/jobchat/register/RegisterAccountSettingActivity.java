/*
 * Final registration step. It collects a real name and a password, checks them in a fixed order,
 * and submits them together with the phone and team name passed from the previous screen. onCreate
 * reads both extras before initViews, because initViews fills the account field from phone.
 * initValues then attaches listeners to the views that initViews looked up. The toggle only
 * changes how the password is shown, while the complete button runs checkData and calls register
 * only if every check passes.
 */
package com.solsazo.jobchat.register;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.AbsActionBarActivity;
import com.solsazo.jobchat.biz.implAsmack.AcountBiz;
import com.solsazo.jobchat.util.JobChatTextUtils;
import com.solsazo.jobchat.util.ToastUtils;

public class RegisterAccountSettingActivity extends AbsActionBarActivity
		implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private EditText etAccount;
	private EditText etRealName;
	private EditText etPassword;
	private ToggleButton tbShow;
	private Button btnComplete;
	private AcountBiz acountBiz;
	private String phone;
	private String temName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getActionBar().hide();
		setContentView(R.layout.activity_register_account_setting);
		// Both extras are put by RegisterSetTemNameActivity. If either is missing, the value is
		// null and goes to register unchanged.
		phone = getIntent().getStringExtra("phone");
		temName = getIntent().getStringExtra("tem_name");
		initViews();
		initValues();
	}

	private void initViews() {
		etAccount = (EditText) findViewById(R.id.et_register_account);
		etRealName = (EditText) findViewById(R.id.et_register_real_name);
		etPassword = (EditText) findViewById(R.id.et_register_password);
		tbShow = (ToggleButton) findViewById(R.id.tb_register_show);
		btnComplete = (Button) findViewById(R.id.btn_register_complete);
		etAccount.setText(phone);
	}

	private void initValues() {
		tbShow.setOnCheckedChangeListener(this);
		btnComplete.setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The label's gravity follows the checked state on every change: left when checked, right
		// when not.
		if (buttonView.isChecked()) {
			buttonView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		} else {
			buttonView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		}
		// The password mask changes only on a user press, so a programmatic setChecked moves the
		// label but leaves the password display as it was.
		if (buttonView.isPressed()) {
			if (isChecked) {
				etPassword.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
			} else {
				etPassword.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register_complete:
			if (checkData())
				register();
			break;

		default:
			break;
		}
	}

	/**
	 * The business object is created on the first submit and reused after that. The phone extra is
	 * sent, not etAccount's text, so edits to the account field never reach register.
	 */
	private void register() {
		if (acountBiz == null)
			acountBiz = new AcountBiz(this);
		acountBiz.register(phone, etPassword.getText().toString(), etRealName
				.getText().toString(), temName);
	}

	/**
	 * Checks run top to bottom and stop at the first failure, which shows one toast and returns
	 * false. For example, a two-character name that passes checkNickName with the password "abc12"
	 * fails the length rule (5 < 6).
	 */
	private boolean checkData() {
		boolean ok = false;
		if (TextUtils.isEmpty(etRealName.getText().toString())) {
			ToastUtils.showToast(this, "请输入您的姓名");
		} else if (etRealName.getText().toString().length() < 2) {
			ToastUtils.showToast(this, "姓名长度不能少于2位");
		} else if (!JobChatTextUtils
				.checkNickName(etRealName.getText().toString())) {
			ToastUtils.showToast(this, "姓名格式不正确");
		} else if (TextUtils.isEmpty(etPassword.getText().toString())) {
			ToastUtils.showToast(this, "密码不能为空");
		} else if (etPassword.getText().toString().length() < 6
				|| etPassword.getText().toString().length() > 16) {
			ToastUtils.showToast(this, "密码长度6-16位");
		} else if (!JobChatTextUtils.checkPassword(etPassword.getText()
				.toString())) {
			ToastUtils.showToast(this, "密码格式不正确");
		} else {
			ok = true;
		}
		return ok;
	}
}
