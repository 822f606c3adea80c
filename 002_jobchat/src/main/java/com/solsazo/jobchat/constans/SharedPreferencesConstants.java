/*
 * Names the keys under which login state, the cached user profile, the app version data, a session
 * key and per-category notification switches are stored in shared preferences. Stored data stays
 * tied to these strings, so changing a value leaves anything saved under the old string
 * unreachable.
 */
package com.solsazo.jobchat.constans;

public class SharedPreferencesConstants {
	public static final String ISNOT_FIRST_TIME = "isNotFirstTime";
	public static final String LOGIN_EMAIL = "loginEmail";// 第一次，第二次登陆程序取值
	public static final String LOGIN_PASSWORD = "loginPassword";// 第一次，第二次登陆程序取值
	/**
	 * Stored under "apkVersion", while APK_VERSION uses "apkVersionURL", so each reader must use
	 * the same constant as the writer.
	 */
	public static final String APK_VERSION_URL = "apkVersion";
	public static final String APK_VERSION = "apkVersionURL";
	public static final String SEKEY = "sekey";
	public static final String USER_ICON = "userIcon";
	public static final String USER_NAME = "userName";
	public static final String USER_LEVEL = "userLevel";
	public static final String USER_ID = "userId";
	public static final String IS_RECEIVER_MATTER_NOTICE = "isReceiverMatterNotice";
	public static final String IS_RECEIVER_TASK_SHARE_COMMENT = "isReceiverTaskShareComment";
	public static final String IS_RECEIVER_SHARE_UPDATE_NOTICE = "isReceiverShareUpdateNotice";
	public static final String IS_RECEIVER_SHENPI_NOTICE = "isReceiverShenpiNotice";
	public static final String IS_RECEIVER_SYSTEM_INFORM = "isReceiverSystemInform";
	public static final String IS_RECEIVER_UPDATE_APP = "isReceiverUpdtaeApp";
	public static final String USER_POSITON = "userPosition";
}
