/*
 * First registration screen: it takes a phone number and asks AcountBiz to send a code to it, or
 * switches to RegisterActivity through the email link. While the views are set up, it also makes
 * sure an XMPP connection exists and is logged in anonymously, before the user can press anything.
 * The continue button and the action_next menu item both create the AcountBiz on first use and
 * make the same sendMS call.
 */
package com.solsazo.jobchat.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.AbsActionBarActivity;
import com.solsazo.jobchat.activity.RegisterActivity;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.biz.implAsmack.AcountBiz;
import com.solsazo.jobchat.biz.implAsmack.LoginBiz;
import com.solsazo.jobchat.util.NetWorkUtil;

public class RegisterCheckPhoneActivity extends AbsActionBarActivity {
	private Button btnRegister;
	private EditText et_phone;
	private TextView tv_emailRegister;
	private AcountBiz acountBiz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_checkphone);
		setCenterTitle("创建团队");
		setActionBarTitle(getResources().getString(R.string.all_back));
		initView();
	}

	private void initView() {
		et_phone = (EditText) findViewById(R.id.checkphone_et_phone);
		tv_emailRegister = (TextView) findViewById(R.id.checkphone_tv_email);
		btnRegister = (Button) findViewById(R.id.btn_register_phone_continue);
		tv_emailRegister.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		loginAnonyMous();
	}

	private void loginAnonyMous() {
		// Nothing is attempted when getNetworkState returns 0. Otherwise a connection is opened if
		// needed, and an anonymous login starts only when the current connection is not already
		// anonymous.
		if (NetWorkUtil.getNetworkState(this) != 0) {
			if (!XMPP.getConnection().isConnected()) {
				XMPP.connectServer();
			}
			if (!XMPP.getConnection().isAnonymous()) {
				LoginBiz loginBiz = Factory.newLoginBiz(this);
				loginBiz.loginAnonymous(new Handler());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The base class handler runs first for every click, before the register-specific cases.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_register_phone_continue:
			if (acountBiz == null)
				acountBiz = new AcountBiz(this);
			String phone = et_phone.getText().toString();
			acountBiz.sendMS(phone, false);
			break;
		case R.id.checkphone_tv_email:
			Intent registerIntent = new Intent(this, RegisterActivity.class);
			startActivity(registerIntent);
			// finish removes this screen, so going back from RegisterActivity skips it.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_register_checkphone, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_next:
			if (acountBiz == null)
				acountBiz = new AcountBiz(this);
			String phone = et_phone.getText().toString();
			acountBiz.sendMS(phone, false);
			break;
		}
		// The superclass result is returned even when action_next was handled here.
		return super.onOptionsItemSelected(item);
	}
}
