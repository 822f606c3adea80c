/*
 * Reacts to system broadcasts about the chat service. A connectivity change is passed to every
 * registered EventHandler, a shutdown stops JobChatService, and any other action is treated as a
 * boot and restarts the service when a password is saved. The listener list is static and public,
 * so handlers are added and removed outside this receiver, and the list's contents outlast each
 * delivery.
 */
package com.solsazo.jobchat.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.JobChatLog;

import java.util.ArrayList;

/** 
 * 网络连接状态监听广播
 * 开机自启动服务广播
 * 
 */  

public class JobChatBroadcastReceiver extends BroadcastReceiver {
	
	/** 网络变化 **/  
	public static ArrayList<EventHandler> mListeners = new ArrayList<EventHandler>();
	/** 开机启动**/
	public static final String BOOT_COMPLETED_ACTION = "com.solsazo.action.BOOT_COMPLETED";
	

	public interface EventHandler {
		void onNetChange();
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		JobChatLog.d("action = "+action);
		 if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (mListeners.size() > 0) {// 通知所有监听者网络变化
				for (EventHandler handler : mListeners) {
					handler.onNetChange();
				}
			}
		 }else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)){
			 JobChatLog.d("System shutdown, stopping service.");
			 Intent xmppServiceIntent = new Intent(context,JobChatService.class);
			 context.stopService(xmppServiceIntent);
		}else{ //开机启动
			SharedPreferences config = context.getSharedPreferences("user", Context.MODE_PRIVATE);   
			String pwd = config.getString("pwd", null);   
			if(!TextUtils.isEmpty(pwd)){
				final Intent i = new Intent(context,JobChatService.class);
				i.setAction(BOOT_COMPLETED_ACTION);
				context.startService(i);
			}
		}
		
	}

}
