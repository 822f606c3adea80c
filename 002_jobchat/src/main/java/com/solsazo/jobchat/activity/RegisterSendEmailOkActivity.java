/*
 * Confirms that the registration email was sent, showing the address passed in the "email" extra,
 * and offers a way on to the login screen.
 */
package com.solsazo.jobchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solsazo.jobchat.R;

public class RegisterSendEmailOkActivity extends AbsActionBarActivity implements View.OnClickListener{

	private TextView tvEmail;
	private Button btnLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_sendemail_ok);
		initViews();
		initValues();
	}
	
	private void initViews() {
		setActionBarTitle(getResources().getString(R.string.all_back));
		setCenterTitle(R.string.register_tile);
		
		tvEmail = (TextView) findViewById(R.id.tv_register_email);
		btnLogin = (Button) findViewById(R.id.btn_register_login);
	}

	private void initValues() {
		// The address is the one RegisterActivity put into the intent when its send request
		// succeeded.
		String email = getIntent().getStringExtra("email");
		tvEmail.setText(email);
		btnLogin.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register_login:
			Intent intent = new Intent(this,LoginActivity.class);
			// With CLEAR_TOP, if a LoginActivity is already in the task, everything above it, this
			// screen included, is closed instead of stacking another login screen on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

}
