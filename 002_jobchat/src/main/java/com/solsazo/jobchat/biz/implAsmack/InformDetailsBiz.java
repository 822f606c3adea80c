/*
 * Three server calls for a user's messages and notification switches share one pattern. Each puts
 * the session key from Account.getSekey plus its own fields into JSON, sends a JobchatIQ through
 * XMPPBiz, and posts one Message to the given Handler from a finally block. searchInform returns
 * parsed JobInform objects in the bundle. The two settings calls return nothing in the bundle and
 * instead write the switches to Account. getInformSettingFromServer copies all flags the server
 * reports, and setInformStatu changes one flag on the server and then mirrors it locally. Five
 * tags are used in both settings calls, each tied to one Account setter. "0" means off and any
 * other value means on.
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
import com.solsazo.jobchat.entity.JobInform;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;

public class InformDetailsBiz {
	private Context context;

	public InformDetailsBiz(Context context) {
		this.context = context;
	}

	/**
	 * 根据搜索关键字搜索个人消息
	 * @param handler
	 * @param searchKey
	 */
	public void searchInform(Handler handler,String searchKey) {
		Message msg = Message.obtain();

		try {
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("401");
			Map<String, String> map = new HashMap<String, String>();
			map.put("sekey", Account.getSekey(context));
			map.put("search", searchKey);
			Gson gson = new Gson();
			String json = gson.toJson(map);
			packet.setJson(json);

			// 将搜索请求包发送到服务器上面
			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

			// 处理返回请求
			if (resultPacket == null) {
				msg.what = CodeConstans.SEARCH_INFORM_FAIL;
			} else if (resultPacket.getType() == IQ.Type.RESULT) {

				Bundle bundle = new Bundle();
				// The list is created before is_ok is checked, so every RESULT reply carries a
				// list, possibly empty, even when the search failed.
				ArrayList<JobInform> newJobMessages = new ArrayList<JobInform>();

				String newjson = resultPacket.getJson();
				JSONObject resultJsonObj = new JSONObject(newjson);

				if (resultJsonObj.has("is_ok")) {
					String result = resultJsonObj.getString("is_ok");
					if (result.equals("1")) {
						msg.what = CodeConstans.SEARCH_INFORM_OK;
						// A successful reply without a list still yields SEARCH_INFORM_OK, with an
						// empty list.
						if (resultJsonObj.has("list")) {
							JSONArray jsonArray = resultJsonObj
									.getJSONArray("list");
							// A malformed element throws inside this loop. The catch then sets
							// SEARCH_INFORM_FAIL before setData runs, so no partial list reaches
							// the handler.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject messageJson = jsonArray
										.getJSONObject(i);
								JobInform jobMessage = new JobInform(
										messageJson);
								newJobMessages.add(jobMessage);
							}
						}
					} else {
						msg.what = CodeConstans.SEARCH_INFORM_FAIL;
					}
				}
				bundle.putSerializable("key_data", newJobMessages);
				msg.setData(bundle);
			} else {
				msg.what = CodeConstans.SEARCH_INFORM_FAIL;
				if (resultPacket.getError().toString()
						.equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
							+ resultPacket.getError().toString());
				} else {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
							+ resultPacket.getError().toString());
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.SEARCH_INFORM_FAIL;
			ExceptionUtil.handleException(e);
		} finally {
			handler.sendMessage(msg);
		}
	}

	/**
	 * 从服务器上面获取消息设置的状态
	 * @param handler
	 */
	public void getInformSettingFromServer(Handler handler) {
		Message msg = Message.obtain();
		
		try {						
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("651");
			Map<String, String> map = new HashMap<String, String>();
			map.put("sekey", Account.getSekey(context));
			Gson gson = new Gson();
			String json = gson.toJson(map);
			packet.setJson(json);
			
			// 将请求包发送到服务器上面
			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

			// 处理返回请求
			if (resultPacket == null) {
				msg.what = CodeConstans.INFORM_SETTING_INFO_FAIL;
			} else if (resultPacket.getType() == IQ.Type.RESULT) {
				Bundle bundle = new Bundle();
				String newjson = resultPacket.getJson();
				JSONObject resultJsonObj = new JSONObject(newjson);

				if (resultJsonObj.has("is_ok")) {
					String result = resultJsonObj.getString("is_ok");
					if (result.equals("1")) {
						// Here list is a JSON object that maps each tag to a flag, not an array. A
						// tag missing from it leaves that local preference unchanged.
						if (resultJsonObj.has("list")) {
							JSONObject informStatu = resultJsonObj.getJSONObject("list");
							if(informStatu.has("app_assistant")){
								String app_assistant_On = informStatu.getString("app_assistant");
								// Only the exact string "0" turns a switch off. "1", or any other
								// value, turns it on.
								if("0".equals(app_assistant_On)){
									Account.setIsReceiverSystemInform(context, false);
								}else{
									Account.setIsReceiverSystemInform(context, true);
								}
							}
							
							if(informStatu.has("matter_notice")){
								String matter_notice_On = informStatu.getString("matter_notice");
								if("0".equals(matter_notice_On)){
									Account.setIsReceiverMatterNotice(context, false);
								}else{
									Account.setIsReceiverMatterNotice(context, true);
								}
							}
							
							if(informStatu.has("share_update_notice")){
								String share_update_notice_On = informStatu.getString("share_update_notice");
								if("0".equals(share_update_notice_On)){
									Account.setIsReceiverShareUpdateNotice(context, false);
								}else{
									Account.setIsReceiverShareUpdateNotice(context, true);
								}
							}
							
							if(informStatu.has("shenpi_notice")){
								String shenpi_notice_On = informStatu.getString("shenpi_notice");
								if("0".equals(shenpi_notice_On)){
									Account.setIsReceiverShenpiNotice(context, false);
								}else{
									Account.setIsReceiverShenpiNotice(context, true);
								}
							}
							
							if(informStatu.has("task_share_comment")){
								String task_share_comment_On = informStatu.getString("task_share_comment");
								if("0".equals(task_share_comment_On)){
									Account.setIsReceiverTaskShareComment(context, false);
								}else{
									Account.setIsReceiverTaskShareComment(context, true);
								}
							}
							
						}
						// OK is set even when list is absent, so OK does not mean any preference
						// was changed.
						msg.what = CodeConstans.INFORM_SETTING_INFO_OK;
					} else {
						msg.what = CodeConstans.INFORM_SETTING_INFO_FAIL;
					}
				}
				msg.setData(bundle);
			} else {
				msg.what = CodeConstans.INFORM_SETTING_INFO_FAIL;
				if (resultPacket.getError().toString()
						.equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
							+ resultPacket.getError().toString());
				} else {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
							+ resultPacket.getError().toString());
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.INFORM_SETTING_INFO_FAIL;
			ExceptionUtil.handleException(e);
		} finally {
			handler.sendMessage(msg);
		}
	}
	/**
	 *  改变消息设置的状态：on或者off
	 * @param handler
	 * @param tag
	 * @param on
	 */
	public void setInformStatu(Handler handler,String tag,String on) {
		Message msg = Message.obtain();
		
		try {				
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("652");
			Map<String, String> map = new HashMap<String, String>();
			map.put("sekey", Account.getSekey(context));
			map.put("tag", tag);
			map.put("on", on);
			Gson gson = new Gson();
			String json = gson.toJson(map);
			packet.setJson(json);
			
			// 将请求包发送到服务器上面
			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

			// 处理返回请求
			if (resultPacket == null) {
				msg.what = CodeConstans.INFORM_SETTING_UPDATE_FAIL;
			} else if (resultPacket.getType() == IQ.Type.RESULT) {
				Bundle bundle = new Bundle();
				String newjson = resultPacket.getJson();
				JSONObject resultJsonObj = new JSONObject(newjson);

				if (resultJsonObj.has("is_ok")) {
					String result = resultJsonObj.getString("is_ok");
					if (result.equals("1")) {
						msg.what = CodeConstans.INFORM_SETTING_UPDATE_OK;
						// At most one of these five checks can match. A tag outside the five is
						// still sent and can be confirmed, but no local preference changes.
						if ("app_assistant".equals(tag)) {
							if ("0".equals(on)) {
								Account.setIsReceiverSystemInform(context,
										false);
							} else {
								Account.setIsReceiverSystemInform(context, true);
							}
						}

						if ("matter_notice".equals(tag)) {
							if ("0".equals(on)) {
								Account.setIsReceiverMatterNotice(context,
										false);
							} else {
								Account.setIsReceiverMatterNotice(context, true);
							}
						}

						if ("share_update_notice".equals(tag)) {
							if ("0".equals(on)) {
								Account.setIsReceiverShareUpdateNotice(context,
										false);
							} else {
								Account.setIsReceiverShareUpdateNotice(context,
										true);
							}
						}

						if ("shenpi_notice".equals(tag)) {
							if ("0".equals(on)) {
								Account.setIsReceiverShenpiNotice(context,
										false);
							} else {
								Account.setIsReceiverShenpiNotice(context,
										true);
							}
						}

						if ("task_share_comment".equals(tag)) {
							if ("0".equals(on)) {
								Account.setIsReceiverTaskShareComment(context,
										false);
							} else {
								Account.setIsReceiverTaskShareComment(context,
										true);
							}
						}
					} else {
						// On failure the local preference keeps its old value, so it stays in line
						// with the server.
						msg.what = CodeConstans.INFORM_SETTING_UPDATE_FAIL;
					}
				}
				msg.setData(bundle);
			} else {
				msg.what = CodeConstans.INFORM_SETTING_UPDATE_FAIL;
				if (resultPacket.getError().toString()
						.equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
							+ resultPacket.getError().toString());
				} else {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
							+ resultPacket.getError().toString());
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.INFORM_SETTING_UPDATE_FAIL;
			ExceptionUtil.handleException(e);
		} finally {
			handler.sendMessage(msg);
		}
	}
}
