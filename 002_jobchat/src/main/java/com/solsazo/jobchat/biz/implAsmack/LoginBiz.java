/*
 * Handles the session on the shared static XMPP connection. login and loginAnonymous each run on a
 * new thread. To switch session kind they close and reconnect first, then wait up to about ten
 * seconds for a connection, log in, and post one result code to the Handler. A successful user
 * login registers invitationListener, which joins invited group chats and records them in
 * JobChatService.multiUserChats. getUserInfoFromServer stores the returned profile in Account,
 * including the derived sekey that other requests send. getUserIdFromServer looks up a uid and
 * reports it with the raw codes 0 and 2.
 */
package com.solsazo.jobchat.biz.implAsmack;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.MD5Util;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;

public class LoginBiz {
	private Context context;

	public LoginBiz(Context c) {
		this.context = c;
	}

	/**
	 * 收到群聊邀请时自动加入该群聊
	 */
	private InvitationListener invitationListener = new InvitationListener() {

		/**
		 * 被邀请回调
		 */
		@Override
		public void invitationReceived(Connection conn, String room, String nikeName,
				String reason, String password, Message invitationMessage) {
			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			MultiUserChat muc = null;
			// room 是房间的完整jid，joinMultiUserChat 和 multiUserChats 用的是房间名（事项id）
			String roomName = room.split("@")[0];
			muc = xmppBiz.joinMultiUserChat(Account.getRealName(JobChatApplication.getInstance()), password, roomName, XMPP.getConnection());
			
			if(!JobChatService.multiUserChats.containsKey(roomName)){
				JobChatService.multiUserChats.put(roomName, muc);
			}
		}
	};
	
	/**
	 * Logs in as the given user on a background thread and posts OK, CONNECT_FAILD, LOGIN_FAILD,
	 * PASSWORD_ERROR or LOGIN_ALREADY.
	 */
	public void login(Handler handler, final String account, final String password) {
		new Thread() {
			@Override
			public void run() {
                android.os.Message msg = android.os.Message.obtain();
                 try{
                	// 匿名会话要先断开，才能以用户身份登录
                	if(XMPP.getConnection().isAuthenticated() && XMPP.getConnection().isAnonymous()) {
                		XMPP.closeConnection();
                		XMPP.connectServer();
                	}
                	// An existing user session returns early. The finally block still posts the
                	// message, with what left at 0.
                	if(XMPP.getConnection().isAuthenticated()) {
    					return;
    				}
    				int count = 0;
    				// Polls up to 1000 times at 10 ms each, about 10 seconds at the least, for the
    				// reconnect to finish.
    				while (count < 1000) {
    					count++;
    					if (XMPP.getConnection().isConnected()){
    						break;
    					}
    					try {
    						Thread.sleep(10);
    					} catch (InterruptedException e) {
    					}
    				}
    				
    				if (! XMPP.getConnection().isConnected()) {
    					msg.what = CodeConstans.CONNECT_FAILD;
    					// Starts a new connect, so a later attempt can succeed.
    					XMPP.connectServer();
    				}else{
    					if (! XMPP.getConnection().isAuthenticated()) {
    					
    						XMPP.getConnection().login(account, password);
    						
    						boolean isLoginSuccess = XMPP.getConnection().isAuthenticated();
    						Log.i("LoginBiz","登录结果="+ isLoginSuccess);
    						if (isLoginSuccess){
    							msg.what = CodeConstans.OK;
    							// The listener is added only after authentication succeeds, so
    							// guests never auto-join group chats.
    							MultiUserChat.addInvitationListener(XMPP.getConnection(),invitationListener);
    						}else{
    							msg.what = CodeConstans.LOGIN_FAILD;
    						}
    					}
    				}
                } catch (Exception e) {
                	// The connection is reset first. Then the exception text is compared by exact
                	// equality: the listed SASL texts give PASSWORD_ERROR, "Already logged in to
                	// server." gives LOGIN_ALREADY, and any other text stays LOGIN_FAILD.
                	XMPP.closeConnection();
                	XMPP.connectServer();
                	
                	msg.what = CodeConstans.LOGIN_FAILD;
                	String eString = e.toString();
                	Log.i("LoginBiz","exception"+ eString);
					if("SASL authentication failed using mechanism DIGEST-MD5: ".equals(eString) || "SASL authentication failed using mechanism PLAIN: ".equals(eString)
							|| "SASL authentication PLAIN failed: not-authorized: ".equals(eString)){
						msg.what = CodeConstans.PASSWORD_ERROR;
					}
					
					if("Already logged in to server.".equals(eString)){
						msg.what = CodeConstans.LOGIN_ALREADY;
					}
					ExceptionUtil.handleException(e);
                }finally{
                	handler.sendMessage(msg);
                }
			}
		}.start();
	}

	/**
	 * Any authenticated session, user or anonymous, is closed and reconnected before an anonymous
	 * login is tried.
	 */
	public void loginAnonymous(Handler handler) {
		new Thread() {
			@Override
			public void run() {
                android.os.Message msg = android.os.Message.obtain();
                try{
                	if(XMPP.getConnection().isAuthenticated()) {
    					XMPP.closeConnection();
    					XMPP.connectServer();
    				}
                	
    				int count = 0;
    				while (count < 1000) {
    					count++;
    					if (XMPP.getConnection().isConnected()){
    						break;
    					}
    					try {
    						Thread.sleep(10);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    				}
    				
    				if (! XMPP.getConnection().isConnected()) {
    					msg.what = CodeConstans.CONNECT_FAILD;
    					XMPP.connectServer();
    				}else{
    					// If the connection is already anonymous, nothing is sent and the posted
    					// what stays 0.
    					if (! XMPP.getConnection().isAnonymous()) {
    					
    						XMPP.getConnection().loginAnonymously();
    						
    						boolean isLoginSuccess = XMPP.getConnection().isAnonymous();
    						
    						if (isLoginSuccess){
    							msg.what = CodeConstans.OK_ANONYMOUS;
    						}else{
    							msg.what = CodeConstans.LOGIN_FAILD_ANONYMOUS;
    						}
    						Log.i("LoginBiz","匿名登录结果="+ isLoginSuccess);
    					}
    				}
                } catch (XMPPException e) {
                	msg.what = CodeConstans.LOGIN_FAILD_ANONYMOUS;
                	XMPP.closeConnection();
                	XMPP.connectServer();
                	
                	ExceptionUtil.handleException(e);
                }finally{
                	handler.sendMessage(msg);
                }
			}
		}.start();
	}

	

	/**
	 * 登录完成之后，获取用户信息
	 */
	public void getUserInfoFromServer(Context context, String account,String password) {

		try {
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("209");
			packet.setTo("xmpp.jobchat.cn");
			packet.setType(IQ.Type.GET);
			Map<String, String> map = new HashMap<String, String>();
			map.put("email", account);
			// The server receives the MD5 hash of the password, not the plain text.
			map.put("pwd", MD5Util.getMD5String(password));
			Gson gson = new Gson();
			String json = gson.toJson(map);
			packet.setJson(json);
			

			// 收包
			PacketFilter packetFilter = new AndFilter(new PacketIDFilter(
					packet.getPacketID()), new PacketTypeFilter(IQ.class));
			PacketCollector collector = XMPP.getConnection()
					.createPacketCollector(packetFilter);
			XMPP.getConnection().sendPacket(packet);

			// Waits up to 10000 ms for the reply.
			JobchatIQ result = (JobchatIQ) collector
					.nextResult(10000L);
			collector.cancel();// 停止请求

			if (result.getType() == IQ.Type.RESULT) {
				
				String newjson = result.getJson();
				JSONObject jsonObj = new JSONObject(newjson);
				if (jsonObj.has("is_ok")) {
					String is_ok = jsonObj.getString("is_ok");
					if (is_ok.equals("1")) {
						User user = new User(jsonObj);
						Account.setUserIcon(context, user.getUserAvatar());
						Account.setUserID(context, user.getUserId());
						// sekey is derived as MD5 of the password returned by the server followed
						// by the user id. The other business calls send this value as "sekey".
						Account.setSeKey(context, MD5Util.getMD5String(user.getPassword()+user.getUserId()));
						Account.setRealName(context, user.getRealName());
						Account.setUserPOsition(context, user.getJobTitle());
						Account.setLevel(context, user.getLevel());
					}
				}
			}
		} catch (Exception e) {
			// Any failure is only passed to ExceptionUtil, so Account may be unchanged or only
			// partly updated.
			ExceptionUtil.handleException(e);
		}

	}

	/**
	 * 根据账号从服务器获取用户ID
	 */
	public void getUserIdFromServer(Handler handler,String account) {
		android.os.Message msg = android.os.Message.obtain();
		
		try {
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("97");
			Map<String, String> map = new HashMap<String, String>();
			map.put("account", account);
			Gson gson = new Gson();
			String json = gson.toJson(map);
			packet.setJson(json);

			
			// 将请求包发送到服务器上面
			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ resultPacket= xmppBiz.sendPacket(packet);
			
			//处理返回请求
			if(resultPacket==null){
				msg.what = 2;
			}else if(resultPacket.getType() == IQ.Type.RESULT){
				
				Bundle bundle = new Bundle();
				
				String newjson = resultPacket.getJson();
				JSONObject resultJsonObj = new JSONObject(newjson);
				
				if(resultJsonObj.has("is_ok")){
					if(resultJsonObj.getString("is_ok").equals("1")){
						// A successful reply without uid throws here and is reported as 2.
						String uid = resultJsonObj.getString("uid");
						bundle.putString("uid", uid);
						msg.what = 0;
					}else{
						msg.what = 2;
					}
					
					if(resultJsonObj.has("info")){//处理返回信息
						String info = resultJsonObj.getString("info");
						bundle.putString("key_data", info);
					}
				}
				
				msg.setData(bundle);
			}else{
				msg.what = 2;
				if(resultPacket.getError().toString().equalsIgnoreCase("conflict(409)")){
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "+resultPacket.getError().toString());
				}else{
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "+resultPacket.getError().toString());
				}
			}
			
		} catch (Exception e) {
			msg.what = 2;
			ExceptionUtil.handleException(e);
		}finally{
			handler.sendMessage(msg);
		}
	}
}
