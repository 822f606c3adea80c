/*
 * Sends two project-member requests over XMPP and reports each outcome to the caller's Handler.
 * Each method builds a JobchatIQ with an act code and a Gson-encoded map. The map holds the
 * project id and the session key from Account. The method sends the packet through an XMPPBiz from
 * Factory and reads the reply's JSON. The string field is_ok equal to "1" marks success. A
 * different is_ok value, a non-RESULT reply, a null reply or any exception sets the FAIL code. The
 * finally block sends the Message once on every path out of try, including the early return.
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
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectLeaguerBiz {
	/**
	 * Used to read the session key and to build the XMPPBiz for each request.
	 */
	private Context context;
	
	public ProjectLeaguerBiz(Context context){
		this.context = context;
	}
	
	/**
	 * 獲取項目成員列表
	 * @param handler
	 * @param matterId
	 */
	public void getMatterLeaguer(Handler handler, String matterId){
		
		// Obtained before try so the finally block can send it whatever happens; the Bundle is
		// attached only when a RESULT reply arrives.
		Message msg = Message.obtain();
		try {
			JobchatIQ iq = new JobchatIQ();
			iq.setAct("636");
			

			HashMap<String, String> valueMap = new HashMap<String, String>();
			valueMap.put("matter_id", matterId);
			valueMap.put("sekey", Account.getSekey(context));
			

			Gson gson = new Gson();
			// A HashMap<String,String> becomes a flat JSON object of string values such as
			// {"matter_id":"12","sekey":"..."}; key order is not fixed.
			String jsonStr = gson.toJson(valueMap);
			iq.setJson(jsonStr);

			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ result = xmppBiz.sendPacket(iq);
			
			// Returning here still runs the finally block, so the Handler receives
			// LEAGUER_LIST_FAIL for a missing reply.
			if(result == null){
				msg.what = CodeConstans.LEAGUER_LIST_FAIL;
				return ;
			}
			
			if(result.getType() == IQ.Type.RESULT){
				Bundle dataMap = new Bundle();
				ArrayList<User> userList = new ArrayList<User>();
				
				JSONObject json = new JSONObject(result.getJson());
				if(json.has("is_ok")){
				String is_ok = json.getString("is_ok");
					if(is_ok.equals("1")){
						msg.what = CodeConstans.LEAGUER_LIST_OK;
						// Each list entry wraps the member under a "user" key, and only that inner
						// object becomes a User. An entry without it throws JSONException, and the
						// catch then reports failure.
						JSONArray userArray = json.getJSONArray("list");
						for (int i = 0; i < userArray.length(); i++) {
							JSONObject memberObj = userArray.getJSONObject(i);
							JSONObject userObj = memberObj.getJSONObject("user");
							User member = new User(userObj);
							userList.add(member);
						}	
					}else{
						msg.what = CodeConstans.LEAGUER_LIST_FAIL;
					}
				}
					// The list goes under key_data whenever a RESULT reply parses. When is_ok is
					// not "1", it is simply empty.
					dataMap.putSerializable("key_data", userList);	
					msg.setData(dataMap);	
			}else{
				msg.what = CodeConstans.LEAGUER_LIST_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d( "FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d( "FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				}
			}
		} catch (Exception e) {
			// Covers bad reply JSON, a missing list or user key, and send errors. It replaces any
			// OK code already set, e.g. when the third entry of a list fails to parse.
			msg.what = CodeConstans.LEAGUER_LIST_FAIL;
			ExceptionUtil.handleException(e);
		} finally{
			handler.sendMessage(msg);
		}
	}

	/**
	 * 添加項目成員
	 * @param handler
	 * @param matterId
	 * @param member
	 */
	public void addLeaguer(Handler handler, String matterId, String member) {
		Message msg = Message.obtain();
		try {
			JobchatIQ iq = new JobchatIQ();
			// Same request as the member list plus the member field; the reply is checked only for
			// is_ok.
			iq.setAct("637");
			

			HashMap<String, String> valueMap = new HashMap<String, String>();
			valueMap.put("matter_id", matterId);
			valueMap.put("sekey", Account.getSekey(context));
			valueMap.put("member", member);

			Gson gson = new Gson();
			String jsonStr = gson.toJson(valueMap);
			iq.setJson(jsonStr);

			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ result = xmppBiz.sendPacket(iq);
			
			if(result == null){
				msg.what = CodeConstans.LEAGUER_ADD_FAIL;
				return ;
			}
			
			if(result.getType() == IQ.Type.RESULT){
				Bundle dataMap = new Bundle();
				ArrayList<User> userList = new ArrayList<User>();
				
				JSONObject json = new JSONObject(result.getJson());
				if(json.has("is_ok")){
				String is_ok = json.getString("is_ok");
					if(is_ok.equals("1")){
						msg.what = CodeConstans.LEAGUER_ADD_OK;
						
					}else{
						msg.what = CodeConstans.LEAGUER_ADD_FAIL;
					}
				}
					// An empty list is still stored under key_data, so handlers reading that key
					// get an empty list rather than null.
					dataMap.putSerializable("key_data", userList);	
					msg.setData(dataMap);	
			}else{
				msg.what = CodeConstans.LEAGUER_ADD_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d( "FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d( "FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.LEAGUER_ADD_FAIL;
			ExceptionUtil.handleException(e);
		} finally{
			handler.sendMessage(msg);
		}
		
	}

}
