/*
 * Abstract Service base holding a shared notification id; Android keys notifications by tag plus
 * id, so clearNotification removes only the one posted with that jid as its tag.
 */
package com.solsazo.jobchat.server;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

/**
 * JobChatService 的基类：前台通知的id，以及按聊天对象清除通知
 */
public abstract class BaseJobChatService extends Service {

	public static final int SERVICE_NOTIFICATION = 1;

	/**
	 * 清除某个聊天对象（jid）的消息通知
	 */
	public void clearNotification(String jid) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(jid, SERVICE_NOTIFICATION);
	}
}
