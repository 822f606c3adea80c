/*
 * Reads the active network from ConnectivityManager and maps it to a small state code;
 * openNetworkDialog hands the prompt to DialogUtil.
 */
package com.solsazo.jobchat.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类
 */
public class NetWorkUtil {

	/**
	 * 获取当前网络状态
	 * 
	 * @return 0 没有网络，1 wifi，2 移动网络及其他
	 */
	public static int getNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active; a network that exists but
		// is not connected also gives 0.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		return 2;
	}

	/**
	 * 弹出打开网络的对话框
	 */
	public static void openNetworkDialog(Context context) {
		DialogUtil.showNetWorkAlertDialog(context);
	}
}
