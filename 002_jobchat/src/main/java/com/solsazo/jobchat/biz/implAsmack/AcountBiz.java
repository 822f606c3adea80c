/*
 * Drives phone-based registration in three steps: sendMS asks the server to verify a mobile
 * number, checkAuthCode submits the code the user typed, and register sends the final account
 * details. Each step posts its request to askHandler, builds a JobchatIQ whose JSON body is a
 * Gson-serialised map, sends it through XMPPBiz and turns the reply into a CodeConstans value in a
 * Message. That Message goes to handler, which shows the server's "info" text and opens the next
 * screen. phone and authCode carry state between steps, so sendMS or setPhone must run before
 * checkAuthCode.
 */
package com.solsazo.jobchat.biz.implAsmack;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solsazo.jobchat.activity.LoginActivity;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.register.RegisterSetTemNameActivity;
import com.solsazo.jobchat.register.RegisterSetpswActivity;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.JobChatTextUtils;
import com.solsazo.jobchat.util.MD5Util;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

/**
 * 注册，找回密码的操作
 * 
 */
public class AcountBiz {

	
	private String phone;
	/**
	 * Holds the server-supplied "md5_code" kept after a failed check or registration. Null means
	 * no local comparison is possible yet, and sendMS resets it for each new number.
	 */
	private String authCode = null;
	private Context mContext;
	/**
	 * Requests run on the looper of a Worker instead of the caller's thread, and each AcountBiz
	 * creates its own Worker here.
	 */
	private Handler askHandler = new Handler(new Worker(JobChatApplication
			.getInstance()).getLooper());
	public AcountBiz(Context context){
		mContext = context;
	}
	
	
	/**
	 * 发送验证码
	 * @param phoneNumber
	 * @param isAgain
	 */
	public void sendMS(final String phoneNumber, final boolean isAgain) {
		if(TextUtils.isEmpty(phoneNumber)){
			ToastUtils.showToast(mContext, "请填写手机号码");
			return;
		}
		if (!JobChatTextUtils.checkPhoneNumber(phoneNumber)) {
			ToastUtils.showToast(mContext, "手机格式不正确");
			return;
		}
	
		// Recorded before sending so that later steps and the success screen use the same number.
		// Clearing authCode drops any code check tied to a previous number.
		phone = phoneNumber;
		authCode = null;
		DialogUtil.showProgressDialog(mContext, "正在验证手机号。。");
		askHandler.post(new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					JobchatIQ resp_json_iq = new JobchatIQ();
					resp_json_iq.setAct("665");
					Map<String, String> params = new HashMap<String, String>();
					params.put("mobile", phoneNumber);// 手机号码
					Gson gson = new Gson();
					String json_str = gson.toJson(params);
					resp_json_iq.setJson(json_str);

					// 发送验证手机号码请求
					XMPPBiz mXMPPBiz = Factory.newXMPPBiz(mContext);
					JobchatIQ resultIQ = mXMPPBiz.sendPacket(resp_json_iq);
					// A null reply, an error-typed IQ and any thrown exception all map to
					// REGISTER_PHONE_FIAL. A RESULT reply whose JSON lacks "is_ok" leaves what at
					// 0, which handler ignores, though the dialog still closes.
					if (resultIQ == null) {
						
						msg.what = CodeConstans.REGISTER_PHONE_FIAL;
					} else if (resultIQ.getType() == IQ.Type.RESULT) {
						JSONObject jsonObject = new JSONObject(resultIQ.getJson());
						if (jsonObject.has("info")) {
							msg.obj = jsonObject.getString("info");
						}
						if (jsonObject.has("is_ok")) {
							String result_code = jsonObject.getString("is_ok");
							if (result_code.equals("1")) {
								msg.what = CodeConstans.REGISTER_PHONE_SUCCESS;
							} else {
								
								msg.what = CodeConstans.REGISTER_PHONE_FIAL;
							}
						}
					} else {
						msg.what = CodeConstans.REGISTER_PHONE_FIAL;
						if (resultIQ.getError().toString()
								.equalsIgnoreCase("conflict(409)")) {
							JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
									+ resultIQ.getError().toString());
						} else {
							JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
									+ resultIQ.getError().toString());
						}
					}
				} catch (Exception e) {
					msg.what = CodeConstans.REGISTER_PHONE_FIAL;
					ExceptionUtil.handleException(e);
				} finally {
					DialogUtil.dissmissDialog();
					// On a resend (isAgain) a success is swallowed so the set-password screen is
					// not opened a second time, while failures are still reported. For example,
					// isAgain true with is_ok "1" sends nothing.
					if (!(isAgain && msg.what == CodeConstans.REGISTER_PHONE_SUCCESS)) {
						handler.sendMessage(msg);
					}
				}
			}
		});
	}
	
	/**
	 * 核对验证码，注册的时候使用
	 * @param authcode
	 */
	public void checkAuthCode(final String authcode){
		if (TextUtils.isEmpty(authcode)) {
			ToastUtils.showToast(mContext, "请填写验证码");
			return;
		}

		// With no stored authCode the code goes straight to the server. Once a failed check has
		// stored one, a typed code that MD5Util.checkPassword rejects is refused locally and no
		// request is made.
		if (authCode != null && !MD5Util.checkPassword(authcode, authCode)) {
			ToastUtils.showToast(mContext, "验证码错误");
		} else {
			DialogUtil.showProgressDialog(mContext, "正在验证中。。");

			askHandler.post(new Runnable() {

				@Override
				public void run() {
					Message msg = Message.obtain();
					try {
						JobchatIQ resp_json_iq = new JobchatIQ();
						resp_json_iq.setAct("667");
						Map<String, String> params = new HashMap<String, String>();
						params.put("code", authcode);
						// Uses the phone recorded by sendMS or setPhone rather than a parameter,
						// so the number checked is the one the code was sent to.
						params.put("mobile", phone);
						Gson gson = new Gson();
						String json_str = gson.toJson(params);
						resp_json_iq.setJson(json_str);
						// 发送核对验证码请求
						XMPPBiz mXMPPBiz= Factory.newXMPPBiz(mContext);
						JobchatIQ resultIQ = mXMPPBiz.sendPacket(resp_json_iq);
						if (resultIQ == null) {
							msg.what = CodeConstans.REGISTER_PHONE_FIAL;
						} else if (resultIQ.getType() == IQ.Type.RESULT) {
							JSONObject jsonObject = new JSONObject(resultIQ.getJson());
							if (jsonObject.has("info")) {
								msg.obj = jsonObject.getString("info");
							}
							if (jsonObject.has("is_ok")) {
								String result_code = jsonObject.getString("is_ok");
								if (result_code.equals("1")) {
									msg.what = CodeConstans.REGISTER_AUTHCODE_SUCCESS;
								} else {
									// A rejected code can come back with "md5_code", which turns
									// on the local check in checkAuthCode for the next attempt.
									if (jsonObject.has("md5_code")) {
										authCode = jsonObject.getString("md5_code");
									}
									msg.what = CodeConstans.REGISTER_PHONE_FIAL;
								}
							}
						} else {
							msg.what = CodeConstans.REGISTER_PHONE_FIAL;
							if (resultIQ.getError().toString().equalsIgnoreCase("conflict(409)")) {
								JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "+resultIQ.getError().toString());
							} else {
								JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "+resultIQ.getError().toString());
							}
						}
					} catch (Exception e) {
						msg.what = CodeConstans.REGISTER_PHONE_FIAL;
						ExceptionUtil.handleException(e);
					} finally {
						DialogUtil.dissmissDialog();
						handler.sendMessage(msg);
					}
				}
			});
		}
	}
	
	/**
	 * 发送注册申请
	 * @param mobile
	 * @param password
	 * @param real_name
	 * @param name
	 */
	public void register(final String mobile,final String password,final String real_name,final String name){
		// Unlike sendMS and checkAuthCode, this checks none of its fields before the request goes
		// out.
		DialogUtil.showProgressDialog(mContext, "正在注册中。。");

		askHandler.post(new Runnable() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					JobchatIQ resp_json_iq = new JobchatIQ();
					resp_json_iq.setAct("666");
					Map<String, String> params = new HashMap<String, String>();
					params.put("password", password);
					params.put("mobile", mobile);
					params.put("real_name", real_name);
					params.put("name", name);
					Gson gson = new Gson();
					String json_str = gson.toJson(params);
					resp_json_iq.setJson(json_str);
					// 发送申请请求
					XMPPBiz mXMPPBiz= Factory.newXMPPBiz(mContext);
					JobchatIQ resultIQ = mXMPPBiz.sendPacket(resp_json_iq);
			
					if (resultIQ == null) {
						msg.what = CodeConstans.REGISTER_PHONE_FIAL;
					} else if (resultIQ.getType() == IQ.Type.RESULT) {
						JSONObject jsonObject = new JSONObject(resultIQ.getJson());
						if (jsonObject.has("info")) {
							msg.obj = jsonObject.getString("info");
						}
						if (jsonObject.has("is_ok")) {
							String result_code = jsonObject.getString("is_ok");
							if (result_code.equals("1")) {
								// On success the server's "id" (when present) and the password
								// just sent are stored through Account before the login screen is
								// opened.
								if (jsonObject.has("id")) {
									Account.setUserID(mContext, jsonObject.getString("id"));
								}
								Account.setLoginPassWord(mContext, password);
								msg.what = CodeConstans.REGISTER_REGISTER_SUCCESS;
							} else {
								if (jsonObject.has("md5_code")) {
									authCode = jsonObject.getString("md5_code");
								}
								msg.what = CodeConstans.REGISTER_PHONE_FIAL;
							}
						}
					} else {
						msg.what = CodeConstans.REGISTER_PHONE_FIAL;
						if (resultIQ.getError().toString().equalsIgnoreCase("conflict(409)")) {
							JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "+resultIQ.getError().toString());
						} else {
							JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "+resultIQ.getError().toString());
						}
					}
				} catch (Exception e) {
					msg.what = CodeConstans.REGISTER_PHONE_FIAL;
					ExceptionUtil.handleException(e);
				} finally {
					DialogUtil.dissmissDialog();
					handler.sendMessage(msg);
				}
			}
		});
	
	}

	/**
	 * Created with the no-argument constructor in a field initializer, so it handles messages on
	 * the looper of the thread that built this AcountBiz. Results from askHandler's thread come
	 * back to that looper, where the toasts and startActivity calls run.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CodeConstans.REGISTER_PHONE_SUCCESS:// 获取验证码成功

				if (msg.obj != null) {
					ToastUtils.showToast(mContext, msg.obj);
				}
				// 跳转到注册设置密码界面
				Intent it1 = new Intent(mContext,
						RegisterSetpswActivity.class);
				it1.putExtra("phone", phone);
				mContext.startActivity(it1);
				
				break;
			// Every failure path shares this code, so the only feedback is the server's "info"
			// text, when one came back.
			case CodeConstans.REGISTER_PHONE_FIAL:// 获取验证码失败
				if (msg.obj != null) {
					ToastUtils.showToast(mContext, msg.obj);
				}
				break;
			case CodeConstans.REGISTER_AUTHCODE_SUCCESS:// 验证正确,跳转到注册信息页面
				if (msg.obj != null) {
					ToastUtils.showToast(mContext, msg.obj);
				}
				Intent it2 = new Intent(mContext, RegisterSetTemNameActivity.class);
				it2.putExtra("phone", phone);
				mContext.startActivity(it2);
				break;
			case CodeConstans.REGISTER_REGISTER_SUCCESS:// 注册成功,跳转到登录页面，清除栈内的历史Activity
				if (msg.obj != null) {
					ToastUtils.showToast(mContext, msg.obj);
				}
				Intent it3 = new Intent(mContext, LoginActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing LoginActivity
				// in the task, which drops the registration screens from the back stack.
				it3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 清除以前Activity栈
				mContext.startActivity(it3);
				break;

			default:
				break;
			}
		}
	};


	public String getPhone() {
		return phone;
	}


	public void setPhone(String phone) {
		this.phone = phone;
	}
	
}
