/*
 * Lets a logged-in user change their password. Three input fields are checked locally, then the
 * new password is sent through PubSendPacket.changePwd and the parsed reply is routed through a
 * Handler. checkPwd must run before changePwd, because it fills the text_* fields that the request
 * reads. A check box toggles plain-text display of all three fields, and a shared text watcher
 * warns about Chinese input while the user types. After a successful change the user is logged out
 * and sent to LoginActivity, and isPwdChange makes the back key go to login instead of returning.
 */
package com.solsazo.jobchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.JobChatTextUtils;
import com.solsazo.jobchat.util.ToastUtils;

import org.json.JSONObject;

public class ChangePasswrodActivity extends AbsActionBarActivity implements View.OnClickListener {

	private EditText changepwd_inputcurrentpwd, changepwd_inputnewpwd, changepwd_confirmpwd;
	private CheckBox changepwd_checkBox;
	private Button changepwd_commitpwd;
	/**
	 * Copies of the field text, filled by checkPwd; changePwd sends text_confirmpwd, which
	 * checkPwd has already proven equal to text_inputnewpwd.
	 */
	private String text_inputcurrentpwd, text_inputnewpwd, text_confirmpwd;
	/**
	 * Set true only by a success reply in handler and false by a failure reply; onBackPressed
	 * reads it to choose between a normal back and going to login.
	 */
	private boolean isPwdChange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepwd);
		setCenterTitle("修改密码");
		getActionBar().setTitle(getResources().getString(R.string.all_back));
		initView();
		initListeners();
	}

	private void initView() {
		changepwd_inputcurrentpwd = (EditText) findViewById(R.id.changepwd_inputcurrentpwd);
		changepwd_inputnewpwd = (EditText) findViewById(R.id.changepwd_inputnewpwd);
		changepwd_confirmpwd = (EditText) findViewById(R.id.changepwd_confirmpwd);
		changepwd_checkBox = (CheckBox) findViewById(R.id.changepwd_checkBox);
		changepwd_commitpwd = (Button) findViewById(R.id.changepwd_commitpwd);
	}

	@SuppressWarnings("unused")
	private void initListeners() {
		changepwd_commitpwd.setOnClickListener(this);
		// Swapping the transformation method on all three fields shows or masks every password at
		// once, so one check box controls the whole form.
		changepwd_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					changepwd_inputcurrentpwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					changepwd_inputnewpwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					changepwd_confirmpwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					changepwd_inputcurrentpwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					changepwd_inputnewpwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					changepwd_confirmpwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				// Only the focused field has its selection moved to the end of its text, so typing
				// continues after the last character once the display changes.
				if (changepwd_inputcurrentpwd.isFocused()) {
					Selection.setSelection(changepwd_inputcurrentpwd.getText(), changepwd_inputcurrentpwd.getText()
							.length());
				}

				if (changepwd_inputnewpwd.isFocused()) {
					Selection.setSelection(changepwd_inputnewpwd.getText(), changepwd_inputnewpwd.getText().length());
				}

				if (changepwd_confirmpwd.isFocused()) {
					Selection.setSelection(changepwd_confirmpwd.getText(), changepwd_confirmpwd.getText().length());
				}
			}
		});

		// Leaving the new-password field runs checkNewPwd only for its toasts; the returned result
		// blocks nothing, and the check is skipped while the activity is finishing.
		changepwd_inputnewpwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (!isFinishing()) {
						String text = ((EditText) v).getText().toString();
						if (!checkNewPwd(text)) {
							return;
						}
					}
				}
			}
		});

		// One shared watcher is attached to all three fields, so an edit in any of them rechecks
		// every field and can show up to three toasts.
		changepwd_inputcurrentpwd.addTextChangedListener(extWatcher);
		changepwd_inputnewpwd.addTextChangedListener(extWatcher);
		changepwd_confirmpwd.addTextChangedListener(extWatcher);
	}

	/**
	 * Only afterTextChanged does work, and it tests the three whole fields rather than the edited
	 * text it is given.
	 */
	TextWatcher extWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			if (JobChatTextUtils.isChinese(changepwd_inputcurrentpwd)) {
				ToastUtils.showToast(ChangePasswrodActivity.this, R.string.login_email_not_chinese);
			}

			if (JobChatTextUtils.isChinese(changepwd_inputnewpwd)) {
				ToastUtils.showToast(ChangePasswrodActivity.this, R.string.login_password_not_chinese);
			}

			if (JobChatTextUtils.isChinese(changepwd_confirmpwd)) {
				ToastUtils.showToast(ChangePasswrodActivity.this, R.string.login_password_not_chinese);
			}
		}
	};

	/**
	 * Only the commit button is handled; the request starts only when every check in checkPwd
	 * passes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changepwd_commitpwd:
			if (checkPwd()) {
				changePwd();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Checks run in the order current, new, confirm, and stop at the first failure with a single
	 * toast. For example, with an empty new password and an empty confirmation, only the
	 * new-password message appears. The current password must match the value returned by
	 * Account.getLoginPassWord exactly.
	 */
	private boolean checkPwd() {
		text_inputcurrentpwd = changepwd_inputcurrentpwd.getText().toString();
		if (TextUtils.isEmpty(text_inputcurrentpwd)) {
			ToastUtils.showToast(this, "当前密码不能为空");
			return false;
		} else if (!TextUtils.equals(Account.getLoginPassWord(this), text_inputcurrentpwd)) {
			ToastUtils.showToast(this, "当前密码不正确");
			return false;
		}
		text_inputnewpwd = changepwd_inputnewpwd.getText().toString();
		if (TextUtils.isEmpty(text_inputnewpwd)) {
			ToastUtils.showToast(this, "输入新密码");
			return false;
		} else if (!checkNewPwd(text_inputnewpwd)) {
			return false;
		}
		text_confirmpwd = changepwd_confirmpwd.getText().toString();
		if (TextUtils.isEmpty(text_confirmpwd)) {
			ToastUtils.showToast(this, "输入确认密码");
			return false;
		} else if (!TextUtils.equals(text_confirmpwd, text_inputnewpwd)) {
			ToastUtils.showToast(this, "新密码不一致");
			return false;
		}
		return true;
	}

	/**
	 * Tests run in this order: Chinese characters in the new-password view (read from the field,
	 * not from the argument), a length under 6, then JobChatTextUtils.checkPassword. For example,
	 * "abc12" stops at the length test with register_password_is_short.
	 */
	private boolean checkNewPwd(String password) {
		if (JobChatTextUtils.isChinese(changepwd_inputnewpwd)) {
			ToastUtils.showToast(this, R.string.login_password_not_chinese);
			return false;
		} else if (password.length() < 6) {
			ToastUtils.showToast(this, R.string.register_password_is_short);
			return false;
		} else {
			if (!JobChatTextUtils.checkPassword(password)) {
				ToastUtils.showToast(this, R.string.login_password_error);
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows a progress dialog and then sends the request on a new thread; every path below
	 * dismisses the dialog before the result message is sent to handler.
	 */
	private void changePwd() {
		DialogUtil.showProgressDialog(this, null);
		new Thread(new Runnable() {

			@Override
			public void run() {

				String json = PubSendPacket.changePwd(ChangePasswrodActivity.this, text_confirmpwd);
				Message msg = Message.obtain();

				// A null reply sends a message whose what is 0, which handleMessage ignores, so
				// only the dialog closes.
				if (json == null) {
					DialogUtil.dissmissDialog();
					handler.sendMessage(msg);
				} else {
					try {
						// If the reply has no is_ok key, what stays 0 and handleMessage ignores
						// the message. If is_ok is "1" the result is success; any other value is
						// failure. In both cases info becomes the toast text.
						JSONObject jsonObject = new JSONObject(json.toString());
						if (jsonObject.has("is_ok")) {
							if (jsonObject.getString("is_ok").equals("1")) {
								msg.what = 1;
								msg.obj = jsonObject.getString("info");
							} else {
								msg.what = 2;
								msg.obj = jsonObject.getString("info");
							}
						}
					} catch (Exception e) {
						// Any parse error, including a missing info key after what was set to 1,
						// ends as what 2 with a null obj, so handleMessage shows its default
						// failure text.
						msg.what = 2;
					} finally {
						DialogUtil.dissmissDialog();
						handler.sendMessage(msg);
					}
				}

			}
		}).start();

	}

	/**
	 * Receives the codes from changePwd. Code 1 logs out, opens LoginActivity and sets
	 * isPwdChange; code 2 clears it. A missing info falls back to a fixed message in each case.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String info = (String) msg.obj;
			switch (msg.what) {
			case 1:
				JobChatApplication.logout();
				Intent intent = new Intent(ChangePasswrodActivity.this, LoginActivity.class);
				startActivity(intent);
				isPwdChange = true;
				if (info == null) {
					info = "密码修改成功,请重新登陆";
				}
				ToastUtils.showToast(ChangePasswrodActivity.this, info);
				break;
			case 2:
				isPwdChange = false;
				if (info == null) {
					info = "密码修改失败,请检查是否输入有误";
				}
				ToastUtils.showToast(ChangePasswrodActivity.this, info);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// After a successful change, back opens LoginActivity, finishes this screen and removes it
		// from JobChatApplication.allActivity; otherwise back behaves as usual.
		if (!isPwdChange) {
			super.onBackPressed();
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			this.finish();
			JobChatApplication.allActivity.remove(this);
		}
	}
}
