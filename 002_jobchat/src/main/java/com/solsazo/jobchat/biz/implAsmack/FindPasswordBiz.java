/*
 * Both methods send a single email address to the server in a JobchatIQ request and report the
 * outcome to the caller's Handler as one android Message. Each builds a JSON body with Gson, sends
 * it through the XMPPBiz from Factory, and reads the JSON of the reply packet. An is_ok value of
 * "1" gives the OK code. A different is_ok value, a null reply, an error-type reply or an
 * exception gives the fail code. Any info text from the server is put in the bundle under
 * key_data. The two methods differ only in the act code and in their pair of result codes.
 */
package com.solsazo.jobchat.biz.implAsmack;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public class FindPasswordBiz {
	private Context context;
	
	public FindPasswordBiz(Context context){
		this.context = context;
	}
	
	/**
	 * Requests a password-recovery email for the given address under act "314", and posts
	 * FIND_PASSWORD_SEND_EMAIL_OK or FIND_PASSWORD_SEND_EMAIL_FIAL.
	 */
	public void sendEmailToFindPwd(Handler handler,String email){
		// The message is obtained before the try so that the finally block can post it on every
		// path.
		Message msg = Message.obtain();
		try {
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("314");
			Map<String, String> map = new HashMap<String, String>();
			map.put("email", email);
			Gson gson = new Gson();
			String json = gson.toJson(map);
			packet.setJson(json);
			
			//将查找密码请求包发送到服务器上面
			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ resultPacket= xmppBiz.sendPacket(packet);
			
			//处理返回请求
			if(resultPacket==null){
				msg.what = CodeConstans.FIND_PASSWORD_SEND_EMAIL_FIAL;
			}else if(resultPacket.getType() == IQ.Type.RESULT){
				
				Bundle bundle = new Bundle();
				
				String newjson = resultPacket.getJson();
				JSONObject resultJsonObj = new JSONObject(newjson);
				
				// If the reply lacks is_ok, what keeps the value 0 from Message.obtain and the
				// bundle stays empty.
				if(resultJsonObj.has("is_ok")){
					if(resultJsonObj.getString("is_ok").equals("1")){
						msg.what = CodeConstans.FIND_PASSWORD_SEND_EMAIL_OK;
					}else{
						msg.what = CodeConstans.FIND_PASSWORD_SEND_EMAIL_FIAL;
					}
					
					// The info text is attached on both success and failure, so the receiver can
					// show the server's own wording.
					if(resultJsonObj.has("info")){//处理返回信息
						String info = resultJsonObj.getString("info");
						bundle.putString("key_data", info);
					}
				}
				
				msg.setData(bundle);
			}else{
				msg.what = CodeConstans.FIND_PASSWORD_SEND_EMAIL_FIAL;
				if(resultPacket.getError().toString().equalsIgnoreCase("conflict(409)")){
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "+resultPacket.getError().toString());
				}else{
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "+resultPacket.getError().toString());
				}
			}
			
		} catch (Exception e) {
			msg.what = CodeConstans.FIND_PASSWORD_SEND_EMAIL_FIAL;
			ExceptionUtil.handleException(e);
		}finally{
			// Runs even after an exception, so the handler gets exactly one message per call.
			handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Same flow as sendEmailToFindPwd, but with act "103" and the REGISTER_SEND_EMAIL_OK /
	 * REGISTER_SEND_EMAIL_FAIL codes.
	 */
	public void sendEmailToRegister(Handler handler,String email){
		Message msg = Message.obtain();
		try {
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("103");
			Map<String, String> map = new HashMap<String, String>();
			map.put("email", email);
			Gson gson = new Gson();
			String json = gson.toJson(map);
			packet.setJson(json);
			
			//将注册邮件请求包发送到服务器上面
			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ resultPacket= xmppBiz.sendPacket(packet);
			
			//处理返回请求
			if(resultPacket==null){
				msg.what = CodeConstans.REGISTER_SEND_EMAIL_FAIL;
			}else if(resultPacket.getType() == IQ.Type.RESULT){
				
				Bundle bundle = new Bundle();
				
				String newjson = resultPacket.getJson();
				JSONObject resultJsonObj = new JSONObject(newjson);
				
				if(resultJsonObj.has("is_ok")){
					if(resultJsonObj.getString("is_ok").equals("1")){
						msg.what = CodeConstans.REGISTER_SEND_EMAIL_OK;
					}else{
						msg.what = CodeConstans.REGISTER_SEND_EMAIL_FAIL;
					}
					
					if(resultJsonObj.has("info")){//处理返回信息
						String info = resultJsonObj.getString("info");
						bundle.putString("key_data", info);
					}
				}
				
				msg.setData(bundle);
			}else{
				msg.what = CodeConstans.REGISTER_SEND_EMAIL_FAIL;
				if(resultPacket.getError().toString().equalsIgnoreCase("conflict(409)")){
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "+resultPacket.getError().toString());
				}else{
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "+resultPacket.getError().toString());
				}
			}
			
		} catch (Exception e) {
			msg.what = CodeConstans.REGISTER_SEND_EMAIL_FAIL;
			ExceptionUtil.handleException(e);
		}finally{
			handler.sendMessage(msg);
		}
	}

}
