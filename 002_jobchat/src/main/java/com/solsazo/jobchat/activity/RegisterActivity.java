/*
 * Starts registration by email over an XMPP connection that must be logged in anonymously.
 * onCreate connects and logs in anonymously when the network state is not 0. The continue button
 * or the continue menu item then hides the keyboard, checks the connection and the address, and
 * sends the request on the JobChatService network executor. The result comes back to handler on
 * the main thread: code 201 records the address in registerMap and opens
 * RegisterSendEmailOkActivity with it, and code 202 shows a failure message. A separate link opens
 * phone registration and closes this screen.
 */
package com.solsazo.jobchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.biz.implAsmack.FindPasswordBiz;
import com.solsazo.jobchat.biz.implAsmack.LoginBiz;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.register.RegisterCheckPhoneActivity;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.JobChatTextUtils;
import com.solsazo.jobchat.util.NetWorkUtil;
import com.solsazo.jobchat.util.ToastUtils;

import java.util.HashMap;

public class RegisterActivity extends AbsActionBarActivity implements
		View.OnClickListener {
	private Button btnRegister;
	private EditText etEmail;
	private TextView tvPhone;
	private InputMethodManager inputMethodManager;
	private String email;
	private FindPasswordBiz findPwdbiz;
	private LoginBiz loginBiz; 
	/**
	 * Holds the addresses already sent successfully while this activity lives; the handler only
	 * ever stores 1, so any key already present blocks a second request.
	 */
	private HashMap<String, Integer> registerMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initViews();
		initValues();
		// Runs after initValues because it needs loginBiz; handler is already set, since field
		// initializers run before onCreate.
		loginAnonyMous();
	}

	private void initViews() {
		setActionBarTitle(getResources().getString(R.string.all_back));
		setCenterTitle(R.string.register_tile);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		etEmail = (EditText) findViewById(R.id.et_register_email);
		tvPhone = (TextView) findViewById(R.id.tv_register_by_phone);
		btnRegister = (Button) findViewById(R.id.btn_register_continue);
	}

	private void initValues() {
		registerMap = new HashMap<String, Integer>();

		tvPhone.setOnClickListener(this);
		btnRegister.setOnClickListener(this);

		findPwdbiz = Factory.newFindPasswordBiz(this);
		loginBiz = Factory.newLoginBiz(this);
	}
	
	private void loginAnonyMous(){
		//未连接的状态连接服务器
		if(NetWorkUtil.getNetworkState(this) != 0){
			if (!XMPP.getConnection().isConnected()) {
				XMPP.connectServer();
			}
			if (!XMPP.getConnection().isAnonymous()) {
				loginBiz.loginAnonymous(handler);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register_continue:
			closeInputMethod();
			email = etEmail.getText().toString();
			//先判断是否是匿名的，是匿名的才能发送邮件
			if(!XMPP.getConnection().isAnonymous()){
				DialogUtil.dissmissDialog();
				ToastUtils.showToast(this, "对不起,连接超时了,重试一次吧");
				loginAnonyMous();
				break;
			}
			if (checkEmailFormat(email)) {
				// 表明之前发送过
				if (registerMap.containsKey(email)) {
					int count = registerMap.get(email);
					if (count > 0) {
						ToastUtils.showToast(this, "此邮箱账号已提交，请重新输入");
						break;
					} else {
						sendEmailToRegister(email);
					}
				} else {
					sendEmailToRegister(email);
				}
			}
			break;
		case R.id.tv_register_by_phone:
			// Phone registration replaces this screen, since finish closes it, so going back does
			// not return to the email form.
			Intent intent = new Intent(this,RegisterCheckPhoneActivity.class);
			startActivity(intent);
			this.finish();
			break;
		}
	}

	public void sendEmailToRegister(final String email) {
		DialogUtil.showProgressDialog(this, getResources().getString(R.string.register_send_email));
		// The biz call runs off the UI thread; its outcome arrives as a message to handler, which
		// also dismisses the progress dialog shown above.
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				findPwdbiz.sendEmailToRegister(handler, email);
			}
		});
	}

	/**
	 * Created with no looper argument while the activity is constructed on the main thread, so
	 * handleMessage runs on that thread and may show toasts and start activities.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The progress dialog is dismissed for every message, whatever its code.
			DialogUtil.dissmissDialog();
			String info = "";
			Bundle bundle = msg.getData();
			// Text sent with the reply under "key_data" takes precedence over the built-in message
			// in both branches.
			info = bundle.getString("key_data");

			switch (msg.what) {
			case CodeConstans.REGISTER_SEND_EMAIL_OK:
				if (!TextUtils.isEmpty(info)) {
					ToastUtils.showToast(RegisterActivity.this, info);
				} else {
					ToastUtils.showToast(RegisterActivity.this,"注册邮件已经发送到您的邮箱,请前往邮箱激活");
				}
				// 保存在此期间已经提交了此邮箱地址
				if (!registerMap.containsKey(email))
					registerMap.put(email, 1);
				// 发送邮件成功后跳至下一页
				Intent intent = new Intent(RegisterActivity.this,RegisterSendEmailOkActivity.class);
				// email is the field, that is, the address read from the input the last time
				// continue was pressed.
				intent.putExtra("email", email);
				startActivity(intent);
				break;
			case CodeConstans.REGISTER_SEND_EMAIL_FAIL:
				if (!TextUtils.isEmpty(info)) {
					ToastUtils.showToast(RegisterActivity.this, info);
				} else {
					ToastUtils.showToast(RegisterActivity.this,
							"发送失败,请检查邮箱后重新发送");
					
				}
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_register, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Repeats the continue-button checks; the case without an anonymous session returns true
		// at once, while every other path, including a blocked duplicate, falls through to the
		// base class.
		case R.id.menu_register_continue:
			closeInputMethod();
			email = etEmail.getText().toString();
			//先判断是否是匿名的，是匿名的才能发送邮件
			if(!XMPP.getConnection().isAnonymous()){
				DialogUtil.dissmissDialog();
				ToastUtils.showToast(this, "对不起,连接超时了,重试一次吧");
				loginAnonyMous();
				return true;
			}
			if (checkEmailFormat(email)) {
				// 表明之前发送过
				if (registerMap.containsKey(email)) {
					int count = registerMap.get(email);
					if (count > 0) {
						ToastUtils.showToast(this, "此邮箱账号已提交，请重新输入");
						break;
					} else {
						sendEmailToRegister(email);
					}
				} else {
					sendEmailToRegister(email);
				}
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/** 检查邮箱的正确性 */
	public boolean checkEmailFormat(String email) {
		// Returns false in three cases: empty input and malformed input each show a toast, while a
		// network state of 0 fails without a message.
		boolean success = true;
		if (TextUtils.isEmpty(email)) {
			success = false;
			ToastUtils.showToast(this, R.string.register_email_is_empty);
		} else if (!JobChatTextUtils.checkEmail(email)) {
			success = false;
			ToastUtils.showToast(this, R.string.register_email_is_true);
		} else {
			if (NetWorkUtil.getNetworkState(this) == 0) {
				success = false;
			}
		}
		return success;
	}

	private void closeInputMethod() {
		// getCurrentFocus is null when nothing has focus, so the window token is read only after
		// both checks pass.
		if (inputMethodManager.isActive() && getCurrentFocus() != null) {
			if (getCurrentFocus().getWindowToken() != null) {
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
}
