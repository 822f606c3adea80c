/*
 * Keeps at most one progress dialog and one network alert in static fields shared by all callers.
 * Each show method reuses the stored dialog while it is on screen and builds a new one for the
 * given context otherwise. Each dismiss method closes the stored dialog and clears the field, so
 * the next show builds afresh. When the context is a Service, the window gets the system alert
 * type because there is no activity window to attach to.
 */
package com.solsazo.jobchat.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.solsazo.jobchat.R;

public class DialogUtil {

	/**
	 * The progress dialog last built by showProgressDialog; null after dissmissDialog.
	 */
	private static ProgressDialog dialog;
	/**
	 * The network alert last built by showNetWorkAlertDialog; null after dismissNetWorkDialog.
	 */
	public static AlertDialog ad;

	/**
	 * A call made while a dialog is showing changes nothing: the new message is dropped and the
	 * shown one stays.
	 */
	public static void showProgressDialog(Context context, String message) {
		// A dialog that is not on screen is built anew for this context, so a dialog left behind
		// by a closed screen is never shown on that screen's dead window.
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ProgressDialog(context,
					ProgressDialog.THEME_HOLO_LIGHT);
			dialog.setTitle(R.string.login_hint);
			dialog.setMessage(message);
			if (context instanceof Service) {//在service中显示dialog需使用系统窗口类型
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			// Only outside touches are blocked; if the back key cancels it, the field keeps the
			// hidden dialog and the next show replaces it.
			dialog.setCanceledOnTouchOutside(false);
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * Does nothing when no dialog is stored; otherwise it dismisses it and drops the reference.
	 */
	public static void dissmissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public static void showNetWorkAlertDialog(final Context context) {
		// As with the progress dialog, an alert that is not on screen is built anew for this
		// context.
		if (ad == null || !ad.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context,
					ProgressDialog.THEME_HOLO_LIGHT);
			builder.setTitle("提示");
			builder.setMessage("亲，请检查你的网络");
			builder.setPositiveButton("打开网络",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both branches open the wireless settings screen. Below API 10 the
							// settings activity is named directly, and later the public settings
							// action is used; any failure to start it is only printed.
							try {
								Intent intent;
								int sdkVersion = Build.VERSION.SDK_INT;
								if (sdkVersion < Build.VERSION_CODES.GINGERBREAD_MR1) {
									intent = new Intent();
									ComponentName comp = new ComponentName(
											"com.android.settings",
											"com.android.settings.WirelessSettings");
									intent.setComponent(comp);
									intent.setAction("android.intent.action.VIEW");
								} else {
									intent = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
									// NEW_TASK lets the activity start from a context that is not
									// an activity, such as a Service.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								}
								context.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
			ad = builder.create();
			if (context instanceof Service) {
				ad.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			ad.setCanceledOnTouchOutside(false);
		}
		if (!ad.isShowing()) {
			ad.show();
		}
	}

	public static void dismissNetWorkDialog() {
		if (ad != null) {
			ad.dismiss();
			ad = null;
		}
	}
}
