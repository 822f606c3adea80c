/*
 * Sends XMPP IQ requests with JSON bodies to the chat server and returns the server's replies,
 * with one method for each server operation. Each request method builds a JobchatIQ and sets its
 * act code. It then fills a string map whose first entry is the session key from Account.getSekey,
 * serializes the map with Gson, and stores the text as the IQ's JSON body. The packet goes out
 * through the XMPPBiz obtained from Factory. Most methods return the reply's JSON as raw text when
 * its type is RESULT, or null otherwise; getContact and getUserInfo parse it into User objects,
 * and setMatterTime and setMatterOver turn the reply's is_ok flag into a Handler message.
 */
package com.solsazo.jobchat.biz.implAsmack;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.MD5Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so no state carries over between calls. The static methods can be called
 * directly; setMatterTime and setMatterOver are instance methods and need an object to be called
 * on.
 */
public class PubSendPacket {
	
	/**
	 * Requests the contact list with act 218 and returns the reply JSON unparsed. A type of 0
	 * leaves the "type" key out entirely; any other value is sent as its decimal text, so type 3
	 * becomes "type":"3".
	 */
	public static String getContacts(Context mContext, int type) {
		String result = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("218");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		if(type != 0){
			params.put("type", type+"");
		}
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		// A null reply from sendPacket is passed straight to the caller as null. The caller must
		// tell it apart from a real answer, which is JSON text.
		if (jobchatIQ == null) {
			return null;
		}
		// Any reply type other than RESULT falls through and returns the still-null result.
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return result;
	}
	
	/**
	 * Sends the same act 218 request as getContacts, but without a type, and builds User objects
	 * from the reply. It returns a list only when is_ok is the string "1" and "contents" is a
	 * non-empty array; every other outcome, including an empty array, returns null rather than an
	 * empty list. Malformed reply JSON raises the declared JSONException to the caller.
	 */
	public static List<User> getContact(Context mContext) throws JSONException {
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("218");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			String json = jobchatIQ.getJson();
			if(json == null){
				return null;
			}
			if(json != null){
				JSONObject jsonObject = new JSONObject(json);
				if(jsonObject.has("is_ok")){
					// is_ok is compared as a string, so the server must send "1"; a numeric 1
					// passes this check only if getString turns it into the text "1".
					if(jsonObject.getString("is_ok").equals("1")){
						if(jsonObject.has("contents")){
							JSONArray array = jsonObject.getJSONArray("contents");
							if(array != null && array.length() > 0){
								List<User> users = new ArrayList<User>();
								// Each array element becomes one User in the same order, through
								// the User(JSONObject) constructor.
								for(int i=0;i<array.length();i++){
									JSONObject object = array.getJSONObject(i);
									User user = new User(object);
									users.add(user);
								}
								return users;
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Pages through shares, using act 221 unless the caller supplies its own act code. The page
	 * number p is always sent as text. uid is added only when it is non-null, so one method serves
	 * both the general list and a single user's list.
	 */
	public static String getShares(Context mContext,int p, String uid, String act) {
		String result = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		if(act != null){
			pubsubIQ.setAct(act);
		}else{
			pubsubIQ.setAct("221");
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("p", p+"");
		if(uid != null){
			params.put("uid", uid);
		}
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return result;
	}
	
	/**
	 * Sends a share operation with act 222, using the same act code as sendShare. "opertype"
	 * carries operType as text, and "content" is attached only when operType is 3. "id" is put in
	 * every case, whatever operType is.
	 */
	public static String sendShareOpert(Context mContext,int operType,String id,String content){
		String result = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("222");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		if(operType == 3){
			params.put("content", content);
		}
		params.put("id", id);
		params.put("opertype", operType+"");
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);

		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			// Logs the reply body through JobChatLog before returning it.
			JobChatLog.d(jobchatIQ.getJson());
			result = jobchatIQ.getJson();
		}
		return result;
	}
	
	/**
	 * Publishes a share with act 222 and opertype fixed at "1". message becomes "content", and id
	 * is attached only when it is non-null.
	 */
	public static String sendShare(Context mContext,String message,List<String> imgUrl,String id){
		String result = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("222");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("content", message);
		params.put("opertype", "1");
		if(id != null){
			params.put("id", id);
		}
		// The image list is turned into JSON array text first and then stored as a string value.
		// The outer JSON therefore holds it as an escaped string, not a nested array. For example,
		// images a and b give "img" the text ["a","b"]. Nothing is added for a null or empty list.
		if(imgUrl != null && imgUrl.size() > 0){
			JSONArray array = new JSONArray(imgUrl);
			params.put("img", array.toString());
		}
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);

		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			JobChatLog.d(jobchatIQ.getJson());
			result = jobchatIQ.getJson();
		}
		return result;
	}
	
	/**
	 * Creates a matter with act 602, "iscreate" set to "1" and "is_effect" set to "1".
	 * setMatterTime and setMatterOver use the same act with "iscreate" set to "0", so this flag
	 * separates creating from editing.
	 */
	public static String createMatter(Context mContext,String title,List<String> users,String id){
		String result = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("602");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("title", title);
		params.put("iscreate", "1");
		params.put("is_effect", "1");
		if(id != null){
			params.put("id", id);
		}
		
		// Joins the member ids with "#". For ["u1","u2"] the loop builds "u1#u2#" and the delete
		// drops the final character, giving "u1#u2". The size check keeps the delete from running
		// on an empty buffer, where a start index of -1 would throw.
		if(users != null && users.size() > 0){
			StringBuffer buffer = new StringBuffer();
			for(String uid : users){
				buffer.append(uid);
				buffer.append("#");
			}
			buffer.delete(buffer.length() -1 , buffer.length());
			params.put("member", buffer.toString());
		}
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			JobChatLog.d(jobchatIQ.getJson());
			result = jobchatIQ.getJson();
		}
		return result;
	}
	
	/**
	 * Lists matters with act 601 and "status" fixed at "1"; p is sent only when non-null. The
	 * reply is also logged under the "matters" tag before it is returned.
	 */
	public static String getMatters(Context mContext,String p){
		String result = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("601");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("status", "1");
		if(p != null){
			params.put("p", p);
		}
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			Log.d("matters", jobchatIQ.getJson());
			result = jobchatIQ.getJson();
		}
		return result;
	}
	
	/**
	 * Same act 601 request as the one-argument version, except that status is caller-chosen. A
	 * null status omits the key instead of defaulting to "1".
	 */
	public static String getMatters(Context mContext,String p,String status){
		String result = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("601");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		if(p != null){
			params.put("p", p);
		}
		if(status != null){
			params.put("status", status);
		}
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return result;
	}
	
	/**
	 * Sets a matter's star flag with act 642. The id travels under "matter_id", not "id". Either
	 * value is left out of the request when it is null.
	 */
	public static String setMatterStar(Context mContext,String id,String is_star){
		String result = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("642");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		if(id != null){
			params.put("matter_id", id);
		}
		if(is_star != null){
			params.put("is_star", is_star);
		}
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return result;
	}
	
	/**
	 * Fetches one page of infos with act 401, sending the int page number as text.
	 */
	public static String getInfos(Context mContext, int p) {
		String result = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("401");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("p", p+"");
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return result;
	}
	
	/**
	 * Updates a matter's begin and end times with act 602 and "iscreate" "0". Instead of returning
	 * a value, it posts a Message to handler. Message.what is MATTER_CHANGE_TIME_OK when the
	 * reply's is_ok is "1", and MATTER_CHANGE_TIME_FAIL for a failing flag or any exception. The
	 * finally block makes sure a message is sent on every path.
	 */
	public void setMatterTime(Context mContext,Handler handler,String id,String start,String end){
		Message msg = Message.obtain();
		try {
			JobchatIQ pubsubIQ = new JobchatIQ();
			pubsubIQ.setAct("602");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("sekey", Account.getSekey(mContext));
			params.put("matter_id", id);
			params.put("iscreate", "0");
			params.put("begin_time", start);
			params.put("end_time", end);
			Gson gson = new Gson();
			String jsonMessage = gson.toJson(params);
			pubsubIQ.setJson(jsonMessage);
			XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
			JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
			// A null reply leaves the message marked MATTER_CHANGE_TIME_FAIL.
			if (jobchatIQ == null) {
				msg.what = CodeConstans.MATTER_CHANGE_TIME_FAIL;
			}
			if (jobchatIQ.getType() == IQ.Type.RESULT) {
				Bundle bundle = new Bundle();
				JSONObject jsonObject = new JSONObject(jobchatIQ.getJson());
				// When the reply has no is_ok key, what keeps the value it had when obtained from
				// the Message pool.
				if(jsonObject.has("is_ok")){
					if(jsonObject.getString("is_ok").equals("1")){
						msg.what = CodeConstans.MATTER_CHANGE_TIME_OK;
					}else{
						msg.what = CodeConstans.MATTER_CHANGE_TIME_FAIL;
					}
				}
				// The attached Bundle stays empty; only what carries the outcome.
				msg.setData(bundle);
			}
		} catch (Exception e) {
			msg.what = CodeConstans.MATTER_CHANGE_TIME_FAIL;
		}finally{
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Marks a matter as over with act 602, "iscreate" "0" and "status" "0", using the same Handler
	 * pattern as setMatterTime. Message.what is MATTER_OVER_OK when is_ok is "1", and
	 * MATTER_OVER_FAIL otherwise or on any exception.
	 */
	public void setMatterOver(Context mContext,Handler handler,String id){
		Message msg = Message.obtain();
		try {
			JobchatIQ pubsubIQ = new JobchatIQ();
			pubsubIQ.setAct("602");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("sekey", Account.getSekey(mContext));
			params.put("matter_id", id);
			params.put("iscreate", "0");
			params.put("status", "0");
			Gson gson = new Gson();
			String jsonMessage = gson.toJson(params);
			pubsubIQ.setJson(jsonMessage);
			XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
			JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
			if (jobchatIQ == null) {
				msg.what = CodeConstans.MATTER_OVER_FAIL;
			}
			if (jobchatIQ.getType() == IQ.Type.RESULT) {
				Bundle bundle = new Bundle();
				JSONObject jsonObject = new JSONObject(jobchatIQ.getJson());
				if(jsonObject.has("is_ok")){
					if(jsonObject.getString("is_ok").equals("1")){
						msg.what = CodeConstans.MATTER_OVER_OK;
					}else{
						msg.what = CodeConstans.MATTER_OVER_FAIL;
					}
				}
				msg.setData(bundle);
			}
		} catch (Exception e) {
			// Any failure during building, sending or parsing becomes MATTER_OVER_FAIL, and the
			// finally block still delivers the message.
			msg.what = CodeConstans.MATTER_OVER_FAIL;
		}finally{
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Sends act 226 for one info message. The id goes under "msgid" and type is passed through
	 * unchanged as "isdelete".
	 */
	public static String infosOperate(Context mContext, String id,String type) {
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("226");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("msgid", id);
		params.put("isdelete", type);
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}
	
	/**
	 * Delegates to XMPPBiz.createRoom without sending an IQ. Any XMPPException propagates to the
	 * caller.
	 */
	public static void createRoom(String key) throws XMPPException{
		XMPPBiz.createRoom(key);
	}
	
	/**
	 * Requests one user's data with act 209 and builds a User from the whole reply object. Unlike
	 * getContact, it does not check is_ok first. Unparsable reply text raises JSONException.
	 */
	public static User getUserInfo(Context context, String uid)
			throws JSONException {
		User user = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("209");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(context));
		params.put("id", uid);
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			String json = jobchatIQ.getJson();
			JSONObject jsonObject = new JSONObject(json);
			user = new User(jsonObject);
			return user;
		}
		return null;
	}
	
	/**
	 * Sends act 313 with "newpwd" set to the value from MD5Util.getMD5String, so the password text
	 * given by the caller is not itself placed in the request.
	 */
	public static String changePwd(Context mContext,String pwd){
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("313");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("newpwd",MD5Util.getMD5String(pwd));
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	} 
	
	/**
	 * Fetches the department list with act 311; the request carries only the session key.
	 */
	public static String getDepartments(Context mContext){
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("311");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}
	
	/**
	 * Sends invitations with act 312. The map holds Object values here so that the email array can
	 * sit next to the string entries. The role type picks which key carries d_Id: "yg" uses
	 * department_id, "kf" uses company_name and "qy" uses qy_name. Any other role type sends no
	 * d_Id, but the emails and "type" still go out.
	 */
	public static String sendInvitation(Context mContext,String[] emails,String d_Id,String roleType){
		String result = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("312");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sekey", Account.getSekey(mContext));
		if("yg".equals(roleType)){
			params.put("department_id", d_Id);
		}else if("kf".equals(roleType)){
			params.put("company_name", d_Id);
		}else if("qy".equals(roleType)){
			params.put("qy_name", d_Id);
		}
		//email[]
		// The key is built from roleType. For example, roleType "kf" gives the key
		// "kfemail[]"; all the emails go under it as one array.
		params.put(roleType + "email" + "[]", emails);
		// The role type is also sent on its own under "type", so the server gets it both here and
		// as the prefix of the email key.
		params.put("type", roleType);
		
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return result;
	}
	
	/**
	 * Builds the request with act 311 and only the session key. It returns the raw reply JSON on a
	 * RESULT reply, or null otherwise.
	 */
	public static String setUserIcon(Context mContext,String uri){
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("311");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}
	
	/**
	 * Edits the user's profile with act 207, copying every entry of map into the request. putAll
	 * runs after the session key is stored, so a "sekey" entry in map would replace it. A null map
	 * throws NullPointerException from HashMap.putAll.
	 */
	public static String editUserInfo(Context mContext,Map<String, String> map){
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("207");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.putAll(map);
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}
	

	
	// 647
	public static String editInvaterInfo(Context mContext,
			Map<String, String> map) {
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("647");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.putAll(map);
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}
	
	/**
	 * Fetches one page of collected items with act 318, sending p as text.
	 */
	public static String getCollects(Context mContext,int p) {
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("318");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("p", p+"");
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}
	
	/**
	 * Deletes a collected item with act 220, sending "opertype" as the fixed text "mdel" together
	 * with the item id.
	 */
	public static String deleteCollect(Context mContext,String id){
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("220");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("id", id);
		params.put("opertype", "mdel");
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}

	// 646
	public static String sendInvitation(Context mContext,
			Map<String, String> map) {
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("646");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.putAll(map);
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}

	// 648
	public static String deleteInvitation(Context mContext, String id, int type) {
		String result = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("648");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		if (type == 1) {
			params.put("type", type+"");
		} else {
			params.put("type", "2");
		}
		params.put("user_id", id);
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return result;
	}

	// 649
	public static String sendInvitationAgain(Context mContext, String emailId) {
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("649");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("invite_email", emailId);
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}

	// 650
	public static String shareInvitation(Context mContext, String id) {
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("650");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("user_id", id);
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}
	
	/**
	 * Saves a department name. A null id selects act 655 and sends no id; a non-null id selects
	 * act 654 and adds it. The act is chosen after the map is created but before serialization, so
	 * both branches send the same "sekey" and "name".
	 */
	public static String editDepartment(Context mContext,String id,String name){
		String result = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		if(id == null){
			pubsubIQ.setAct("655");
		}else{
			pubsubIQ.setAct("654");
			params.put("id", id);
		} 
		params.put("name", name);
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return result;
	}
	/**
	 * Deletes a department by id with act 656.
	 */
	public static String deleteDepartment(Context mContext,String id){
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("656");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("id", id);
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}
	
	/**
	 * Sends act 659 with the member's id under "id".
	 */
	public static String removeMember(Context mContext,String u_id){
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("659");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("id", u_id);
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}
	
	/**
	 * Sends act 657 with the member id under "id" and the target id under "nid".
	 */
	public static String moveMember(Context mContext,String u_id,String n_id){
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("657");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("id", u_id);
		params.put("nid", n_id);
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}
	
	/**
	 * Fetches the team info with act 662; the request holds only the session key.
	 */
	public static String getTemInfo(Context mContext){
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("662");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}
	
	/**
	 * Renames the team with act 663, sending the new name under "name".
	 */
	public static String editTemName(Context mContext, String name) {
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("663");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		params.put("name", name);
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return null;
	}
	
	/**
	 * Sets the team managers with act 664, sending their user ids joined by "#". For users with
	 * ids 7 and 9, "uids" becomes "7#9". A null or empty list still sends "uids" as an empty
	 * string rather than leaving the key out.
	 */
	public static String editTemManager(Context mContext,List<User> users){
		String result = null;
		JobchatIQ pubsubIQ = new JobchatIQ();
		pubsubIQ.setAct("664");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sekey", Account.getSekey(mContext));
		if(users != null && users.size() > 0){
			StringBuffer buffer = new StringBuffer();
			for(User user : users){
				buffer.append(user.getUserId());
				buffer.append("#");
			}
			buffer.delete(buffer.length() -1 , buffer.length());
			params.put("uids", buffer.toString());
		}else{
			params.put("uids", "");
		}
		Gson gson = new Gson();
		String jsonMessage = gson.toJson(params);
		pubsubIQ.setJson(jsonMessage);
		XMPPBiz xmppBiz = Factory.newXMPPBiz(mContext);
		JobchatIQ jobchatIQ = xmppBiz.sendPacket(pubsubIQ);
		if (jobchatIQ == null) {
			return null;
		}
		if (jobchatIQ.getType() == IQ.Type.RESULT) {
			return jobchatIQ.getJson();
		}
		return result;
	}
}
