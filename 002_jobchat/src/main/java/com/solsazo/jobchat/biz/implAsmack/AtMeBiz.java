/*
 * Performs two project requests over XMPP: fetching the messages that mention the current user and
 * sending a mention of members. Both run on the calling thread and build a JobchatIQ with the
 * matter id and the Account session key. Each sends it through XMPPBiz and uses the returned reply
 * directly, so the call waits until sendPacket returns. From the finally block each posts exactly
 * one Message to the caller's Handler, whether the request succeeded, failed or threw, and results
 * are read from msg.what and msg.getData().
 */
package com.solsazo.jobchat.biz.implAsmack;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 项目·@我界面业务逻辑类
 * 
 */
public class AtMeBiz {
	private Context context;

	public AtMeBiz(Context context) {
		this.context = context;
	}

	/**
	 * On success the bundle under "key_data" holds one GroupChatMessage per "list" entry. For
	 * example, two entries give two messages, each with its body from "message" and its sender
	 * from "real_name". A missing field throws and becomes AT_ME_LIST_FAIL.
	 */
	public void getAtMeList(Handler mHandler, String matterId) {
		Message msg = Message.obtain();
		try {
			JobchatIQ resp_json_iq = new JobchatIQ();
			resp_json_iq.setAct("638");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("matter_id", matterId);
			params.put("sekey", Account.getSekey(context));
			Gson gson = new Gson();
			String json_str = gson.toJson(params);
			resp_json_iq.setJson(json_str);

			// 发送获取@我列表请求
			XMPPBiz mXMPPBiz = Factory.newXMPPBiz(context);
			JobchatIQ resultIQ = mXMPPBiz.sendPacket(resp_json_iq);
			if (resultIQ == null) {
				msg.what = CodeConstans.AT_ME_LIST_FAIL;
			} else if (resultIQ.getType() == IQ.Type.RESULT) {
				Bundle data = new Bundle();
				ArrayList<GroupChatMessage> atMeList = new ArrayList<GroupChatMessage>();
				JSONObject jsonObject = new JSONObject(resultIQ.getJson());
				// The bundle is attached for any RESULT reply, so an is_ok other than "1" still
				// delivers an empty list. A reply without is_ok leaves what at 0.
				if (jsonObject.has("is_ok")) {
					String result_code = jsonObject.getString("is_ok");
					if (result_code.equals("1")) {
						msg.what = CodeConstans.AT_ME_LIST_OK;
						JSONArray listArrays = jsonObject
								.getJSONArray("list");
						for (int i = 0; i < listArrays.length(); i++) {
							GroupChatMessage groupChatMessage = new GroupChatMessage();
							JSONObject gcmJsonObj = listArrays
									.getJSONObject(i);
							groupChatMessage.setBody(gcmJsonObj
									.getString("message"));
							groupChatMessage.setFrom_leaguer(gcmJsonObj
									.getString("real_name"));
							atMeList.add(groupChatMessage);
						}
					} else {
						msg.what = CodeConstans.AT_ME_LIST_FAIL;
					}
				}
				data.putSerializable("key_data", atMeList);
				msg.setData(data);
			} else {
				msg.what = CodeConstans.AT_ME_LIST_FAIL;
				if (resultIQ.getError().toString()
						.equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d("prjectProgressBizIQ.Type.ERROR: "
							+ resultIQ.getError().toString());
				} else {
					JobChatLog.d("prjectProgressBizIQ.Type.ERROR: "
							+ resultIQ.getError().toString());
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.AT_ME_LIST_FAIL;
			ExceptionUtil.handleException(e);
		} finally {
			mHandler.sendMessage(msg);
		}

	}
	

	/**
	 * type is never sent to the server; on success it is only echoed into the bundle under "type".
	 * members is passed unchanged as the "member" value.
	 */
	public void AtSomeone(Handler mHandler, String matterId, String speakId,
			String members, String type) {
		Message msg = Message.obtain();
		try {
			JobchatIQ resp_json_iq = new JobchatIQ();
			resp_json_iq.setAct("641");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("matter_id", matterId);
			params.put("sekey", Account.getSekey(context));
			params.put("matter_speak_id", speakId);
			params.put("member", members);
			Gson gson = new Gson();
			String json_str = gson.toJson(params);
			resp_json_iq.setJson(json_str);

			// 发送@成员请求
			XMPPBiz mXMPPBiz = Factory.newXMPPBiz(context);
			JobchatIQ resultIQ = mXMPPBiz.sendPacket(resp_json_iq);
			if (resultIQ == null) {
				msg.what = CodeConstans.AT_SOMEONE_FAIL;
			} else if (resultIQ.getType() == IQ.Type.RESULT) {
				Bundle data = new Bundle();
				JSONObject jsonObject = new JSONObject(resultIQ.getJson());
				if (jsonObject.has("is_ok")) {
					String result_code = jsonObject.getString("is_ok");
					if (result_code.equals("1")) {
						msg.what = CodeConstans.AT_SOMEONE_OK;
						data.putString("type", type);
					} else {
						msg.what = CodeConstans.AT_SOMEONE_FAIL;
					}
				}
				msg.setData(data);
			} else {
				msg.what = CodeConstans.AT_SOMEONE_FAIL;
				if (resultIQ.getError().toString()
						.equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d("prjectProgressBizIQ.Type.ERROR: "
							+ resultIQ.getError().toString());
				} else {
					JobChatLog.d("prjectProgressBizIQ.Type.ERROR: "
							+ resultIQ.getError().toString());
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.AT_SOMEONE_FAIL;
			ExceptionUtil.handleException(e);
		} finally {
			// Sent in finally, so the Handler gets a reply even when building the JSON or sending
			// throws.
			mHandler.sendMessage(msg);
		}
	}
}
