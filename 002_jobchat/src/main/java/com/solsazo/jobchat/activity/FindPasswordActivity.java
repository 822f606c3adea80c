/*
 * Lets a user request a password-reset email for an address. On creation it builds the biz objects
 * from Factory and, when the network is up, connects XMPP and logs in anonymously. The submit
 * button needs that anonymous session; without it, the button toasts and retries the login. A
 * valid address not yet accepted is sent on JobChatService.netWorkServices, and findPwdbiz reports
 * back to handler with code 211 or 212. handler toasts and, on 211, records the address in
 * findpwdMap so it cannot be submitted again while this activity lives.
 */
package com.solsazo.jobchat.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.biz.implAsmack.FindPasswordBiz;
import com.solsazo.jobchat.biz.implAsmack.LoginBiz;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.JobChatTextUtils;
import com.solsazo.jobchat.util.NetWorkUtil;
import com.solsazo.jobchat.util.ToastUtils;

import java.util.HashMap;

public class FindPasswordActivity extends AbsActionBarActivity {

	private EditText etEmail;
	private Button btnSubmit;
	private InputMethodManager inputMethodManager;
	private FindPasswordBiz findPwdbiz;
	private LoginBiz loginBiz;
	/**
	 * Addresses already accepted by the server, keyed by email; only 1 is ever stored, so the
	 * click listener refuses any recorded address.
	 */
	private HashMap<String, Integer> findpwdMap;
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpassword);
		initViews();
		initValues();
		loginAnonyMous();
	}

	private void initViews() {
		etEmail = (EditText) findViewById(R.id.et_findpwd_email);
		btnSubmit = (Button) findViewById(R.id.btn_findpwd_submit);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	private void initValues() {
		setActionBarTitle(this.getResources().getString(R.string.all_back));
		setCenterTitle(R.string.findpwd_title);
		findpwdMap = new HashMap<String, Integer>();
		btnSubmit.setOnClickListener(listener);
		findPwdbiz = Factory.newFindPasswordBiz(this);
		loginBiz = Factory.newLoginBiz(this);
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			closeInputMethod();
			email = etEmail.getText().toString();
			// The request depends on the anonymous login; without it, the click is spent retrying
			// the login and the user must tap again.
			if (!XMPP.getConnection().isAnonymous()) {
				DialogUtil.dissmissDialog();
				ToastUtils.showToast(FindPasswordActivity.this, "对不起,连接超时了,重试一次吧");
				loginAnonyMous();
			} else {
				if (checkEmailFormat(email)) {
					if (findpwdMap.containsKey(email)) {
						int count = findpwdMap.get(email);
						if (count > 0) {
							ToastUtils.showToast(FindPasswordActivity.this,
									"此邮箱账号已提交，请重新输入");
						} else {
							sendEmailToFindPwd(email);
						}
					} else {
						sendEmailToFindPwd(email);
					}
				}
			}
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Closes the progress dialog on every message; any message whose what is neither 211
			// nor 212 is otherwise ignored.
			DialogUtil.dissmissDialog();
			String info = msg.getData().getString("key_data");
			switch (msg.what) {
			case CodeConstans.FIND_PASSWORD_SEND_EMAIL_OK:
				if (!TextUtils.isEmpty(info)) {
					ToastUtils.showToast(FindPasswordActivity.this, info);
				} else {
					ToastUtils.showToast(FindPasswordActivity.this,
							"连接已经发送到您的邮箱,请前往邮箱修改");
				}
				// Records the email field set by the latest click, not the argument passed to
				// sendEmailToFindPwd.
				if (!findpwdMap.containsKey(email)) {
					findpwdMap.put(email, 1);
				}
				break;
			case CodeConstans.FIND_PASSWORD_SEND_EMAIL_FIAL:
				if (!TextUtils.isEmpty(info)) {
					ToastUtils.showToast(FindPasswordActivity.this, info);
				} else {
					ToastUtils.showToast(FindPasswordActivity.this,
							"发送失败,请检查邮箱后重新发送");
				}
				break;
			}
		};
	};

	public void sendEmailToFindPwd(final String email) {
		DialogUtil.showProgressDialog(FindPasswordActivity.this,
				FindPasswordActivity.this.getResources().getString(
						R.string.register_send_email));
		// The progress dialog is shown before the task is queued and is closed by handler when
		// findPwdbiz replies.
		JobChatService.netWorkServices.execute(new Runnable() {

			@Override
			public void run() {
				findPwdbiz.sendEmailToFindPwd(handler, email);
			}
		});
	}

	/**
	 * 邮箱校验
	 * 
	 */
	public boolean checkEmailFormat(String email) {
		// Returns true only for a non-empty, well-formed address while a network is available; the
		// first two failures toast, and the offline case returns false silently.
		if (TextUtils.isEmpty(email)) {
			ToastUtils.showToast(this, R.string.register_email_is_empty);
		} else if (JobChatTextUtils.checkEmail(email) == false) {
			ToastUtils.showToast(this, R.string.register_email_is_true);
		} else if ((NetWorkUtil.getNetworkState(this)) == 0) {
			return false;
		} else {
			return true;
		}
		return false;
	}

	private void loginAnonyMous() {
		// Does nothing while offline. Otherwise it opens the XMPP connection first if needed, then
		// starts the anonymous login, which reports to handler.
		if ((NetWorkUtil.getNetworkState(this)) != 0) {
			if (!XMPP.getConnection().isConnected()) {
				XMPP.connectServer();
			}
			if (!XMPP.getConnection().isAnonymous()) {
				loginBiz.loginAnonymous(handler);
			}
		}
	}
	
	private void closeInputMethod() {
		// Hides the keyboard only when a view has focus and that view has a window token; with no
		// focused view the keyboard is left alone.
		if (inputMethodManager.isActive()
				&& getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
