/*
 * Settings screen that shows the logged-in email, with entries for changing the password, checking
 * the app version and logging out. The base class sees each click before onClick handles it. The
 * version entry compares the installed version name with the version stored by Account, then
 * either offers a download or reports the current version. Logout asks for confirmation, then
 * clears the session through JobChatApplication and opens LoginActivity.
 */
package com.solsazo.jobchat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.UpDataApkUtils;

/** 设置界面 */
public class SettingActivity extends AbsActionBarActivity {
	private TextView tv_changePwd, tv_loginout, tv_settingInfo, tv_email,
			tv_apkVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setCenterTitle("设置");
		getActionBar()
				.setTitle(getResources().getString(R.string.all_back));
		initViews();
	}

	private void initViews() {
		tv_changePwd = (TextView) findViewById(R.id.setting_changeps);// 更改密码
		tv_loginout = (TextView) findViewById(R.id.setting_loginout);// 注销
		tv_settingInfo = (TextView) findViewById(R.id.setting_info);// 设置用户的其他信息
		tv_email = (TextView) findViewById(R.id.setting_email);// 用户的email
		tv_apkVersion = (TextView) findViewById(R.id.setting_versionCode);
		// The email is read from Account once at creation, so it is not refreshed while the screen
		// stays open.
		tv_email.setText(Account.getLoginEmail(this));
		tv_changePwd.setOnClickListener(this);
		tv_loginout.setOnClickListener(this);
		tv_settingInfo.setOnClickListener(this);
		tv_apkVersion.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Base-class handling runs before this screen's own cases.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.setting_changeps:
			Intent intent = new Intent(this, ChangePasswrodActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_versionCode:
			if (hasUpdata()) {
				showUpdataDialog();
			} else {
				ToastUtils.showToast(this, "当前已是最新版本 "+UpDataApkUtils.getVersionName(this));
			}
			break;
		case R.id.setting_loginout:
			showDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Reached only through the positive button of the confirmation dialog built in showDialog.
	 */
	private void loginout() {
		// 注销账号
		JobChatApplication.logout();
		// 跳转至登录界面
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	// 检查更新
	private boolean hasUpdata() {
		boolean hasUpdata = false;
		String cVesion;
		String sVesion;
		try {
			// 当前使用的版本
		    cVesion = UpDataApkUtils.getVersionName(this);
			// 从服务器获取的最新的版本
			sVesion = Account.getApkVersion(this);
			try {
				// 如果服务器获取的版本号比客户端的版本号大，则有更新
				if (cVesion != null && sVesion != null && UpDataApkUtils.isNewerVersion(cVesion, sVesion)) {
					hasUpdata = true;
				}
			} catch (Exception e) {
				ExceptionUtil.handleException(e);
				e.printStackTrace();
			}

		} catch (Exception e) {
			ExceptionUtil.handleException(e);
			e.printStackTrace();
		}
		return hasUpdata;
	}

	/** 提示dialog */
	protected void showDialog() {
		// The negative button has an empty listener because AlertDialog closes itself after either
		// button, so cancelling just dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				SettingActivity.this);
		builder.setTitle("提示");
		builder.setMessage("是否确认注销？");
		// 设置positive button文本和点击侦听器.
		builder.setPositiveButton(R.string.version_Positive,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loginout();
					}
				});
		// 设置negativen button文本和点击侦听器.
		builder.setNegativeButton(R.string.version_cancle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/** 提示下载apk */
	protected void showUpdataDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
		builder.setTitle(R.string.version_hint);
		builder.setMessage("是否确认下载更新");
		// Not cancelable, so the back key or a tap outside cannot dismiss it; only one of the two
		// buttons closes it.
		builder.setCancelable(false);
		// 设置positive button文本和点击侦听器.
		builder.setPositiveButton(R.string.version_Positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 下载更新
				UpDataApkUtils.downLoad(SettingActivity.this,
						Account.getApkVersionURL(SettingActivity.this));

			}
		});
		// 设置negativen button文本和点击侦听器.
			builder.setNegativeButton(R.string.version_cancle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}
}
