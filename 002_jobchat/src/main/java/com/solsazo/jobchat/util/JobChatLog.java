/*
 * Writes debug messages to Logcat under one tag, only while JobChatApplication.isRelease is false.
 */
package com.solsazo.jobchat.util;

import android.util.Log;

import com.solsazo.jobchat.application.JobChatApplication;

/**
 * 日志工具类：非生产环境下输出调试日志
 */
public class JobChatLog {

	private static final String TAG = "JobChat";

	/**
	 * 输出调试日志，msg可以为null
	 */
	public static void d(String msg) {
		if (!JobChatApplication.isRelease) {
			// String.valueOf turns a null msg into the text "null" before it reaches Log.d.
			Log.d(TAG, String.valueOf(msg));
		}
	}

	/**
	 * 输出调试日志，同d
	 */
	public static void debug(String msg) {
		d(msg);
	}
}
