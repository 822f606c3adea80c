/*
 * Code-entry step: it shows the phone the code was sent to, passes the typed code to AcountBiz for
 * checking, and runs a one-second countdown before resending is allowed. The handler posts message
 * 0 to itself each second while mReSendTime is above 1, and the resend view stays disabled until
 * the count resets to 60.
 */
package com.solsazo.jobchat.register;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.AbsActionBarActivity;
import com.solsazo.jobchat.biz.implAsmack.AcountBiz;
import com.jungly.gridpasswordview.GridPasswordView;

/**
 * 填写验证码
 */
public class RegisterSetpswActivity extends AbsActionBarActivity {
	private TextView tv_phone;// 手机
	private GridPasswordView et_authcode;// 验证码
	private Button btn_next;
	private TextView tv_again;// 重发
	private AcountBiz acountBiz;
	private String phone;
	/**
	 * Seconds left before a resend is allowed; also the value the countdown resets to.
	 */
	private int mReSendTime = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_pwd);
		setCenterTitle("填写验证码");
		setActionBarTitle(getResources().getString(R.string.all_back));
		acountBiz = new AcountBiz(this);

		phone = getIntent().getStringExtra("phone");
		if (phone != null) {
			initView();
		}
		// setPhone runs even when the extra is null, but in that case the views and the countdown
		// are never set up.
		acountBiz.setPhone(phone);
	}

	private void initView() {
		tv_phone = (TextView) findViewById(R.id.register_pwd_phone);
		et_authcode = (GridPasswordView) findViewById(R.id.register_pwd_authcode);
		btn_next = (Button) findViewById(R.id.register_pwd_next);
		tv_again = (TextView) findViewById(R.id.register_pwd_sendagain);
		et_authcode.togglePasswordVisibility();
		btn_next.setOnClickListener(this);
		tv_again.setOnClickListener(this);
		tv_phone.setText("验证码已经发送到手机：" + phone);
		tv_again.setText("重发(" + 60 + ")");
		tv_again.setEnabled(false);
		// The first message is handled at once and turns 60 into 59, so the label shows 60 only
		// briefly before counting from 59 down to 1.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.register_pwd_next:
			acountBiz.checkAuthCode(et_authcode.getPassWord());
			break;
		case R.id.register_pwd_sendagain:
			// Restarting the countdown here works because the resend view is enabled only after
			// mReSendTime has been reset to 60. A click starts a fresh 59-to-1 run and then
			// re-sends the code.
			handler.sendEmptyMessage(0);
			acountBiz.sendMS(phone, true);
			break;
		default:
			break;
		}
	}

	// 重发倒计时：每秒减一，归零后恢复可点击
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);

			switch (message.what) {
			case 0:
				// At 1 the else branch runs instead of going to 0: it resets the counter and
				// re-enables resend without posting another message, which ends the loop.
				if (mReSendTime > 1) {
					mReSendTime--;
					tv_again.setEnabled(false);
					tv_again.setTextColor(getResources().getColor(
							R.color.all_textcolor_808080));
					tv_again.setText("重发(" + mReSendTime + ")");
					handler.sendEmptyMessageDelayed(0, 1000);

				} else {
					mReSendTime = 60;
					tv_again.setEnabled(true);
					tv_again.setTextColor(getResources().getColor(
							R.color.all_background_blue));
					tv_again.setText("重    发");
				}
				break;
			default:
				break;
			}
		}
	};
}
