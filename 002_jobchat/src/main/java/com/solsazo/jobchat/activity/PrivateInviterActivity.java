/*
 * Sends an email invitation built from a form holding an email, name, phone, WeChat id and note.
 * The button handler copies the fields, requires email and name, then posts the request to
 * askHandler, which runs on a Worker looper off the main thread. The JSON reply is parsed there,
 * and the result comes back to handler on the thread that built the activity. There, what 1 opens
 * InvitationSuccesDialog and what 2 shows a toast with msg.obj.
 */
package com.solsazo.jobchat.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.dialog.InvitationSuccesDialog;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PrivateInviterActivity extends AbsActionBarActivity {
	private int type=1;
	private int is_owned=1;//邀请类型，随 type 取 1 或 2
	private Button btn_invita;
	private EditText et_email;
	private EditText et_info;
	private String email;
	private String name;
	private String phone;
	private String weichat;
	private String info;
	private EditText et_name;
	private EditText et_phone;
	private EditText et_weichat;
	private InvitationSuccesDialog invitationSuccesDialog;
	
	/**
	 * Each activity instance creates a Worker from the application and posts the network call to
	 * that Worker's looper.
	 */
	private Handler askHandler = new Handler(new Worker(
			JobChatApplication.getInstance()).getLooper());
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				showDIalog();
				break;
			case 2:
				ToastUtils.showToast(PrivateInviterActivity.this, msg.obj);
				break;
			default:
				break;
			}
		};

	};

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inviation_private);
		type=getIntent().getIntExtra("type", 1);
		// Any type other than 1, not just 2, gives is_owned 2; the value is sent as the "type"
		// field.
		if (type == 1) {
			is_owned=1;
		} else {
			is_owned=2;
		}
		setActionBarTitle(getResources().getString(R.string.all_back));
		initView();
	}
	private void initView() {
		et_email = (EditText) findViewById(R.id.inviter_email);
		et_info = (EditText) findViewById(R.id.inviter_info);
		et_name = (EditText) findViewById(R.id.inviter_name);
		et_phone = (EditText) findViewById(R.id.inviter_phone);
		et_weichat = (EditText) findViewById(R.id.inviter_wechat);
		btn_invita = (Button) findViewById(R.id.invate_btn);
		btn_invita.setOnClickListener(this);
	}
	
	/**
	 * Snapshots the form into fields right before the request, so the background task and
	 * showDIalog see the values from the last button press.
	 */
	private void initValues(){
		email = et_email.getText().toString();
		name = et_name.getText().toString();
		phone = et_phone.getText().toString();
		weichat = et_weichat.getText().toString();
		info = et_info.getText().toString();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.invate_btn:
			initValues();
			if (TextUtils.isEmpty(email)) {
				ToastUtils.showToast(this, "邮箱不能为空");
			} else if (TextUtils.isEmpty(name)) {
				ToastUtils.showToast(this, "姓名不能为空");
			}else {
				askForData();
			}
			break;
		default:
			break;
		}
	}
	private void askForData() {
		DialogUtil.showProgressDialog(PrivateInviterActivity.this, "发送邮件中");
		askHandler.post(new Runnable() {
			@Override
			public void run() {
				 // The request map always carries invite_email, real_name and type; weixinid,
				 // mobile and note are added when their strings are non-null.
				 Map<String, String> mMap = new HashMap<String, String>();
				 mMap.put("invite_email", email);
				 mMap.put("real_name", name);
				 mMap.put("type", is_owned+"");
				 if (weichat != null) {
					 mMap.put("weixinid", weichat);
				}
				 if (phone != null) {
					 mMap.put("mobile", phone);
				}
				 if (info != null) {
					 mMap.put("note", info);
				}
				 
				String str = PubSendPacket.sendInvitation(PrivateInviterActivity.this,mMap);
				Message msg = Message.obtain();
				JobChatLog.d(str);
				try {
					// A null reply sets what 2 with no text. The return still passes through
					// finally, so the dialog is dismissed and the message is sent.
					if(str==null){
						msg.what=2;return;
					}
					JSONObject jsonObject = new JSONObject(str.toString());
					// An is_ok of "1" means success; any other value uses the reply's info text
					// for the toast. A reply without is_ok leaves what at 0, which handler
					// ignores.
					if (jsonObject.has("is_ok")) {
						if (jsonObject.getString("is_ok").equals("1")) {
							msg.what = 1;
						} else {
							msg.obj = jsonObject.getString("info");
							msg.what = 2;
						}
					} 
				} catch (Exception e) {
					ExceptionUtil.handleException(e);
					msg.obj="邀请失败";
					msg.what = 2;
				} finally {
					// Runs on every path, including exceptions, so the progress dialog opened in
					// askForData is dismissed and exactly one message reaches handler.
					DialogUtil.dissmissDialog();
					handler.sendMessage(msg);
				}
			}
		});
	}
	
	
	
	/**
	 * The dialog is created once and reused on later successes, and the email it shows is the last
	 * one submitted.
	 */
	private void showDIalog(){
		if (invitationSuccesDialog==null) {
			invitationSuccesDialog = new InvitationSuccesDialog(PrivateInviterActivity.this);
		}
		invitationSuccesDialog.show();
		invitationSuccesDialog.setEmail(email);
	}
}
