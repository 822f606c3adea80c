/*
 * Login screen that signs the user in over XMPP in stages: it ensures an anonymous session, looks
 * up the server user id for the typed account, then logs in with that id and the password. Three
 * main-thread handlers receive the stage results: loginHandler gets anonymous-login outcomes,
 * userHandler gets the id lookup, and handler gets the final login outcome. The user map caches
 * each account's id, so a retry skips the lookup. On success the credentials are stored through
 * Account and MainActivity is opened.
 */
package com.solsazo.jobchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.biz.implAsmack.LoginBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.register.RegisterCheckPhoneActivity;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.JobChatTextUtils;
import com.solsazo.jobchat.util.NetWorkUtil;
import com.solsazo.jobchat.util.ToastUtils;

import java.util.concurrent.ConcurrentHashMap;

public class LoginActivity extends AbsActionBarActivity implements View.OnClickListener {

	private EditText etAccount, etPassword;
	private Button btnLogin;
	private CheckBox cbRememberPassword;
	private TextView tvRegister, tvForgetPassword;
	private LoginBiz loginBiz;
	/**
	 * Maps the typed account text to the uid found by the lookup. It is created lazily in
	 * userHandler and cleared on connection failure, so the next attempt repeats the lookup.
	 */
	private ConcurrentHashMap<String, String> user;
	/**
	 * Set by userHandler just before the real login and read by handler on success to persist it.
	 */
	private String uid;
	/**
	 * Receives results of loginBiz.login, and also of loginAnonymous when called from initValues.
	 * Every message first dismisses the progress dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			DialogUtil.dissmissDialog();
			switch (msg.what) {
			case CodeConstans.OK:
				ToastUtils.showToast(LoginActivity.this, R.string.login_success);
				// postDelayed returns at once, so the account saving below runs before
				// MainActivity starts 500 ms later.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent communicationIntent = new Intent(
								LoginActivity.this, MainActivity.class);
						startActivity(communicationIntent);
						finish();
					}
				}, 500);
				String account = Account.getLoginEmail(LoginActivity.this);
				if (!etAccount.getText().toString().equals(account)) {// 切换其他账户，处理本地偏好存储的内容
					Factory.newMatterBiz(LoginActivity.this).deleteAllMatter();
				}
				// Id, email and password are always saved; the remember flag only decides whether
				// initValues later refills the password.
				Account.setUserID(LoginActivity.this, uid);
				Account.setLoginEmail(LoginActivity.this, etAccount.getText()
						.toString());
				Account.setLoginPassWord(LoginActivity.this, etPassword
						.getText().toString());
				if (cbRememberPassword.isChecked()) {
					Account.setIsRememberPassWord(LoginActivity.this, true);
				} else {
					Account.setIsRememberPassWord(LoginActivity.this, false);
				}
				loginBiz.getUserInfoFromServer(LoginActivity.this, etAccount
						.getText().toString(), etPassword.getText().toString());

				JobChatApplication.getServiceInstance().handler
						.sendEmptyMessage(0);// 发送空消息查看消息
				break;
			// Dropping the cached uids forces a fresh lookup on the next attempt; a wrong password
			// below keeps them.
			case CodeConstans.CONNECT_FAILD:
				XMPP.closeConnection();
				if (user != null) {
					user.clear();
				}
				ToastUtils.showToast(LoginActivity.this,
						R.string.login_connect_fail);
				break;
			case CodeConstans.PASSWORD_ERROR:
				XMPP.closeConnection();
				ToastUtils.showToast(LoginActivity.this,
						R.string.login_password_fail);
				break;
			case CodeConstans.LOGIN_FAILD:
				XMPP.closeConnection();
				ToastUtils.showToast(LoginActivity.this,
						R.string.login_fail);
				break;
			}
		}
	};
	/**
	 * Handles the id lookup: what 0 carries the uid under bundle key "uid", and what 2 also ends
	 * as an unknown user.
	 */
	private Handler userHandler = new Handler() {
		public void handleMessage(final Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case 0:
				uid = bundle.getString("uid");
				if (TextUtils.isEmpty(uid)) {// uid=null空代表改用户不存在
					DialogUtil.dissmissDialog();
					ToastUtils.showToast(LoginActivity.this, "该用户不存在");
				} else {
					if (user == null) {
						user = new ConcurrentHashMap<String, String>();
					}
					user.put(etAccount.getText().toString(), uid);
					// Connect and login run on the network executor rather than the main thread;
					// the outcome arrives in handler.
					JobChatService.netWorkServices.execute(new Runnable() {

						@Override
						public void run() {
							XMPP.connectServer();
							// The password is read from the field when the task runs, not when the
							// lookup finished.
							loginBiz.login(handler, uid, etPassword.getText()
									.toString());
						}
					});

				}
				break;
			case 2:
				DialogUtil.dissmissDialog();
				ToastUtils.showToast(LoginActivity.this, "该用户不存在");
				break;
			}
		};
	};
	/**
	 * Outcome of the anonymous login started from login(). OK_ANONYMOUS proceeds to the id lookup,
	 * and both failure cases close the connection.
	 */
	private Handler loginHandler = new Handler() {
		public void handleMessage(final Message msg) {
			// 连接成功应用匿名登录
			switch (msg.what) {
			case CodeConstans.OK_ANONYMOUS:
				getUserIdFromServer(etAccount.getText().toString());
				break;
			case CodeConstans.CONNECT_FAILD:
				DialogUtil.dissmissDialog();
				if (user != null) {
					user.clear();
				}
				ToastUtils.showToast(LoginActivity.this,
						R.string.login_connect_fail);
				XMPP.closeConnection();
				break;
			case CodeConstans.LOGIN_FAILD_ANONYMOUS:
				DialogUtil.dissmissDialog();
				ToastUtils.showToast(LoginActivity.this,
						R.string.login_connect_fail);
				XMPP.closeConnection();
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getActionBar().hide();
		initViews();
		initValues();
	}

	private void initViews() {
		getActionBar().setDisplayHomeAsUpEnabled(false);
		setCenterTitle(R.string.login_title);
		etAccount = (EditText) findViewById(R.id.et_login_account);
		etPassword = (EditText) findViewById(R.id.et_login_password);
		tvForgetPassword = (TextView) findViewById(R.id.tv_login_forget_password);
		tvRegister = (TextView) findViewById(R.id.tv_login_register);
		btnLogin = (Button) findViewById(R.id.btn_login_land);
		cbRememberPassword = (CheckBox) findViewById(R.id.cb_login_rember_password);
		loginBiz = Factory.newLoginBiz(this);
		// Any editor action on the password field calls login() directly, without the two-second
		// button lock from onClick. It returns false so default handling still runs.
		etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				login();
				return false;
			}
		});
	}

	/**
	 * Fills the form from stored preferences and chooses how to open the XMPP session.
	 */
	private void initValues() {
		tvForgetPassword.setOnClickListener(this);
		tvRegister.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		etAccount.addTextChangedListener(watcher);
		etPassword.addTextChangedListener(watcher);
		String email = Account.getLoginEmail(LoginActivity.this);
		String id = Account.getUserID(this);
		String password = Account.getLoginPassWord(LoginActivity.this);
		// Example: an email is stored but no id, so the account box stays empty and the password
		// is discarded, which leads to the anonymous branch below.
		if (!(TextUtils.isEmpty(email) || TextUtils.isEmpty(id))) {
			etAccount.setText(email);
		} else {
			password = "";
		}
		// A stored password is shown only when the remember flag is set; otherwise it is blanked.
		if (!TextUtils.isEmpty(password)) {
			if (!Account.getIsRememberPassWord(LoginActivity.this)) {
				password = "";
			} else {
				cbRememberPassword.setChecked(true);
				etPassword.setText(password);
			}

		} else {
			password = "";
		}
		// 处理账户问题
		if ((TextUtils.isEmpty(etAccount.getText().toString())
				|| TextUtils.isEmpty(password) || TextUtils.isEmpty(id))) {
			// 进入应用无需注册或登录.连接服务器
			if (!XMPP.getConnection().isConnected()) {
				XMPP.connectServer();
			}
			// 匿名登录
			if (!XMPP.getConnection().isAnonymous()) {
				loginBiz.loginAnonymous(handler);

			}
		} else {
			if (!Account.getIsRememberPassWord(LoginActivity.this)) {
				if (!XMPP.getConnection().isConnected()) {
					XMPP.connectServer();
				}
				// 匿名登录
				if (!XMPP.getConnection().isAnonymous()) {
					loginBiz.loginAnonymous(handler);
				}
			} else {
				// Reached only with an account, remembered password and id. The session is closed
				// and reopened, then login uses the stored id rather than the email.
				XMPP.closeConnection();
				XMPP.connectServer();
				loginBiz.login(handler, id, password);
			}

		}
	}

	/**
	 * The checks short-circuit, so the network is tested only when the account and password pass.
	 * With a cached uid for this account it logs in directly. If the map exists without this
	 * account it logs in anonymously. With no map, an anonymous session goes straight to the
	 * lookup; otherwise it connects if needed and logs in anonymously first.
	 */
	private void login() {
		if (checkAccount(etAccount.getText().toString())
				&& checkPassword(etPassword.getText().toString())
				&& checkConnect()) {
			DialogUtil.showProgressDialog(this, getResources().getString(
					R.string.login_login_now));
			// 判断是否连接服务器是否是匿名登录
			if (user != null) {
				if (user.containsKey(etAccount.getText().toString())) {
					XMPP.connectServer();
					loginBiz.login(handler,
							user.get(etAccount.getText().toString()),
							etPassword.getText().toString());
				} else {
					loginBiz.loginAnonymous(loginHandler);
				}
			} else {
				if (XMPP.getConnection().isAnonymous()) {
					getUserIdFromServer(etAccount.getText().toString());
				} else {
					if (!XMPP.getConnection().isConnected()) {
						XMPP.connectServer();
					}
					loginBiz.loginAnonymous(loginHandler);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_login_land:
			// The button is disabled for 2000 ms to absorb repeated taps. The re-enable runs on
			// handler.
			btnLogin.setEnabled(false);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					btnLogin.setEnabled(true);
				}
			}, 2000);
			login();
			break;
		case R.id.tv_login_forget_password:
			intent = new Intent(this, FindPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_login_register:
			intent = new Intent(this, RegisterCheckPhoneActivity.class);
			startActivity(intent);
			break;
		}
	}

	private boolean checkConnect() {
		// A state of 0 is treated as no network: the user is warned and offered the network
		// dialog.
		if (NetWorkUtil.getNetworkState(this) == 0) {
			ToastUtils.showToast(this, R.string.login_network_error);
			NetWorkUtil.openNetworkDialog(this);
			return false;
		}
		return true;
	}

	private boolean checkAccount(String account) {
		if (TextUtils.isEmpty(account)) {
			ToastUtils.showToast(this, R.string.login_account_name_empty);
			return false;
		}
		// 验证邮箱、电话号码的正则
		if (!JobChatTextUtils.checkEmail(account)
				&& !JobChatTextUtils.checkPhoneNumber(account)) {
			ToastUtils.showToast(this, R.string.login_account_error);
			return false;
		}
		return true;
	}

	private boolean checkPassword(String password) {
		if (TextUtils.isEmpty(password)) {
			ToastUtils.showToast(this, R.string.login_password_hint);
			return false;
		}
		// 验证密码正则
		if (!JobChatTextUtils.checkPassword(password)) {
			// A password that fails the pattern gets the generic error when its length is 6 to 16.
			// Example: "abc" has length 3, so the length message is shown instead.
			if (password.length() >= 6 && password.length() <= 16) {
				ToastUtils.showToast(this, R.string.login_password_error);
			} else {
				ToastUtils.showToast(this, "密码长度为6-16位");
			}

			return false;
		}
		return true;
	}

	/**
	 * Runs the lookup on the network executor; its result is delivered to userHandler.
	 */
	private void getUserIdFromServer(final String account) {
		JobChatService.netWorkServices.execute(new Runnable() {

			@Override
			public void run() {
				loginBiz.getUserIdFromServer(userHandler, account);
			}
		});
	}

	/**
	 * Shared by both fields. Each change re-checks both, so a warning repeats on every keystroke
	 * while either field still holds Chinese text.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (JobChatTextUtils.isChinese(etAccount)) {
				ToastUtils.showToast(LoginActivity.this,
						R.string.login_email_not_chinese);
			}
			if (JobChatTextUtils.isChinese(etPassword)) {
				ToastUtils.showToast(LoginActivity.this,
						R.string.login_password_not_chinese);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
