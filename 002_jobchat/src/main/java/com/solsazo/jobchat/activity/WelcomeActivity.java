/*
 * Runs the app's launch screen: on one path it shows a five-page swipe guide whose last page
 * reveals an enter button leading to login, and on the other it shows one splash page while it
 * connects and logs in to the XMPP server. Login results arrive as messages on the shared handler.
 * A successful login, whether with saved credentials or anonymous, triggers a server version
 * check, which can offer an APK download and install. Every other outcome ends in goLogin, goMain
 * or the goWhere decision, each of which finishes this activity.
 */
package com.solsazo.jobchat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.biz.implAsmack.LoginBiz;
import com.solsazo.jobchat.biz.implAsmack.WelcomeBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.FileFromLocalUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.UpDataApkUtils;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The fields are filled by initView and one of the two init methods; the adapter and listener
 * classes below read pageViews and imageViews directly.
 */
public class WelcomeActivity extends Activity {
	private ImageView iv_comeIn;
	private LinearLayout linearLayout;
	private ViewPager viewPager;
	private ArrayList<View> pageViews;
	private ImageView imageView;
	private ImageView[] imageViews;
	private String android_url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 隐藏状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_welcome);
		MobclickAgent.updateOnlineConfig(this);
		AnalyticsConfig.enableEncrypt(true);

		initView();
		// When the stored flag reads false, the guide pages are built and the flag is stored as
		// true, so later launches take the login path instead.
		boolean isFirst = Account.isFirstTime(WelcomeActivity.this);
		if (!isFirst) {
			initValues();
			Account.setIsFirstTime(WelcomeActivity.this, true);
		} else {
			initSecondValues();
		}
	}

	/**
	 * Only binds views; the enter button is hidden or shown later by the page listener according
	 * to the selected page.
	 */
	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.guidePages);
		linearLayout = (LinearLayout) findViewById(R.id.viewGroup);

		iv_comeIn = (ImageView) findViewById(R.id.welcome_in);
		iv_comeIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goLogin();
			}
		});

	}

	/**
	 * Builds five full-screen image pages plus one 30x30 indicator dot per page, and adds each dot
	 * to the viewGroup row so that dot i matches page i.
	 */
	private void initValues() {
		pageViews = new ArrayList<View>();
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		imageView = new ImageView(this);
		imageView.setBackgroundResource(R.drawable.welcom_1);
		imageView.setLayoutParams(mParams);
		pageViews.add(imageView);

		imageView = new ImageView(this);
		imageView.setBackgroundResource(R.drawable.welcom_2);
		imageView.setLayoutParams(mParams);
		pageViews.add(imageView);

		imageView = new ImageView(this);
		imageView.setBackgroundResource(R.drawable.welcom_3);
		imageView.setLayoutParams(mParams);
		pageViews.add(imageView);

		imageView = new ImageView(this);
		imageView.setBackgroundResource(R.drawable.welcom_4);
		imageView.setLayoutParams(mParams);
		pageViews.add(imageView);

		imageView = new ImageView(this);
		imageView.setBackgroundResource(R.drawable.welcom_5);
		imageView.setLayoutParams(mParams);
		pageViews.add(imageView);

		// Sized from pageViews so the dot array and the pages always have the same count, which
		// onPageSelected relies on when it indexes both.
		imageViews = new ImageView[pageViews.size()];

		// 添加点点点
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(30, 30));
			imageView.setPadding(20, 0, 20, 0);
			imageViews[i] = imageView;
			// Page 0 is shown first, so its dot starts in the focused style.
			if (i == 0) {
				imageViews[i]
						.setBackgroundResource(R.drawable.ts_page_indicator_focused);
			} else {
				imageViews[i]
						.setBackgroundResource(R.drawable.ts_page_indicator);
			}

			linearLayout.addView(imageViews[i]);

		}
		// 设置适配器
		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}

	/**
	 * Shows one splash page and picks a login route from the connection state and the stored
	 * credentials. Routes that log in report back through the handler, and the others schedule
	 * navigation directly.
	 */
	private void initSecondValues() {
		pageViews = new ArrayList<View>();
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(mParams);
		imageView.setBackgroundResource(R.drawable.welcom_1);
		pageViews.add(imageView);
		viewPager.setAdapter(new GuidePageAdapter());
		final String account = Account.getLoginEmail(this);
		final String password = Account.getLoginPassWord(this);
		final String userId = Account.getUserID(this);

		final LoginBiz biz = Factory.newLoginBiz(this);
		// Connecting is network work, so it runs on the service's executor thread; the anonymous
		// login is queued after connectServer in the same runnable so it only starts once that
		// call returns.
		if (!XMPP.getConnection().isConnected()) {
			JobChatService.netWorkServices.execute(new Runnable() {
				@Override
				public void run() {
					XMPP.connectServer();
					biz.loginAnonymous(handler);
				}
			});

		} else {
			// 如果已经登陆，直接进入主界面
			if (XMPP.getConnection().isAuthenticated()) {
				postGoMain();
			} else {
				// The saved credentials are used only when all three values are non-empty and
				// remember-password is set, and the login call sends userId rather than the email
				// as the account.
				if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)
						&& !TextUtils.isEmpty(userId)) {
					if (Account.getIsRememberPassWord(WelcomeActivity.this)) {
						biz.login(handler, userId, password);
					} else {
						postGoLogin();
					}
				} else {
					biz.loginAnonymous(handler);
				}
			}
		}
	}

	/**
	 * 指引页面改变时调用
	 */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

			// Logs on every scroll callback, which fires many times during a single swipe.
			JobChatLog.d("home page ");
		}

		/**
		 * With five pages, selecting page 4 makes the enter button visible; any other index hides
		 * it again.
		 */
		@Override
		public void onPageSelected(int arg0) {
			
			
			if(arg0 == pageViews.size()-1){
				iv_comeIn.setVisibility(View.VISIBLE);
			}else{
				iv_comeIn.setVisibility(View.INVISIBLE);
			}
			
			// Each dot is first set to focused, then reset to plain unless its index matches the
			// page. Selecting page 2, for example, leaves only dot 2 focused.
			for (int i = 0; i < imageViews.length; i++) {

				imageViews[i]
						.setBackgroundResource(R.drawable.ts_page_indicator_focused);

				if (arg0 != i) {
					imageViews[i]
							.setBackgroundResource(R.drawable.ts_page_indicator);
				}
			}

		}

	}

	/**
	 * 指引页面Adapter
	 */
	class GuidePageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are their own keys: instantiateItem returns the page view itself, so identity
			// comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * Removes the stored view for that position instead of the passed object; both are the
		 * same view because instantiateItem returned pageViews.get(position).
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageViews.get(arg1));
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {

			((ViewPager) arg0).addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public void finishUpdate(View arg0) {
		}

	}

	private void goLogin() {

		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void goMain() {
		Intent mainIntent = new Intent(this, MainActivity.class);
		startActivity(mainIntent);
		finish();
	}

	/**
	 * Decides the destination synchronously: anonymous goes to login and authenticated goes to
	 * main. If all three saved credentials exist it goes to login; otherwise a connected session
	 * with remember-password goes to main, and anything else goes to login.
	 */
	public void goWhere() {
		// 如果匿名登陆，跳转登陆界面
		if (XMPP.getConnection().isAnonymous()) {
			goLogin();
		} else {
			// 如果已经登陆，直接进入主界面
			if (XMPP.getConnection().isAuthenticated()) {
				goMain();
			} else {
				if (!TextUtils.isEmpty(Account.getLoginEmail(this))
						&& !TextUtils.isEmpty(Account.getLoginPassWord(this))
						&& !TextUtils.isEmpty(Account.getUserID(this))) {

					goLogin();
				} else {
					if (XMPP.getConnection().isConnected()) {
						if (Account.getIsRememberPassWord(WelcomeActivity.this)) {
							goMain();
						} else {
							goLogin();
						}
					} else {
						goLogin();
					}
				}
			}

		}

	}

	/**
	 * 延时调用goLogin方法
	 */
	public void postGoLogin() {
		// The delay of 1000 ms leaves the splash and any toast visible briefly before leaving; it
		// runs on the main-thread handler.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				goLogin();
			}
		}, 1000);
	}

	/**
	 * 延时调用goWhere方法
	 */
	public void postGoWhere() {
		// It uses a longer delay of 1500 ms than the other two post methods, and it is used on
		// error and no-update paths.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				goWhere();
			}
		}, 1500);
	}

	public void postGoMain() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				goMain();
			}
		}, 1000);
	}

	/**
	 * 获取版本号
	 * 
	 * @return 当前应用的版本号
	 */
	private String getVersionName() {
		// 获取packagemanager的实例
		PackageInfo packInfo = null;
		try {
			PackageManager manager = this.getPackageManager();
			// getPackageName()是当前应用的包名
			packInfo = manager.getPackageInfo(this.getPackageName(), 0);

		} catch (Exception e) {
			ExceptionUtil.handleException(e);
		}
		// If getPackageInfo throws, packInfo stays null and this dereference fails, so the method
		// assumes the app's own package is always found.
		return packInfo.versionName;
	}

	/**
	 * 从服务器获取版本信息
	 */

	private void getUpdataInfo() {
		// The version request runs off the main thread; the biz is expected to answer on the
		// handler with an UPDATA_ code.
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				WelcomeBiz biz = Factory.newWelcomeBiz(WelcomeActivity.this);
				biz.getApkInfoFromServer(handler, getVersionName());

			}
		});
	}

	/*
	 * 版本更新提示
	 * 
	 * 
	 * @param str 提示信息
	 */

	protected void showUpdataDialog(String str) {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle(R.string.version_hint);
		builer.setMessage(str);
		// The dialog is not cancelable, so the user has to pick a button, and each button
		// continues the flow.
		builer.setCancelable(false);
		// 当点确定按钮时从服务器上下载 新的apk 然后安装
		builer.setPositiveButton(R.string.version_Positive,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {

						// Reads the android_url field, which the UPDATA_CLIENT case sets before it
						// shows this dialog.
						downLoadApk(android_url);

					}
				});

		builer.setNegativeButton(R.string.version_cancle,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						postGoWhere();
					}
				});
		builer.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				postGoWhere();
			}
		});
		builer.show();

	}

	/**
	 * 从服务器中下载APK
	 */
	protected void downLoadApk(final String url) {
		// The progress dialog is shown on the main thread; the download thread only updates it and
		// dismisses it.
		final ProgressDialog pd; // 进度条对话框
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(getResources().getString(
				R.string.version_download_ing));
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		new Thread() {

			@Override
			public void run() {
				// The message is sent in the finally block, so the handler receives a result code
				// whether the install intent was started or an exception occurred.
				Message msg = new Message();
				try {
					File file = getFileFromServer(url, pd);
					// A file whose package name or signatures differ from the running app is
					// deleted and rejected before any install intent is built.
					if (!hasSameSignature(file)) {
						file.delete();
						throw new SecurityException("apk signature mismatch");
					}
					sleep(2000);
					// 安装apk
					Intent intent = FileFromLocalUtil.getApkFileIntent(file
							.getAbsolutePath());
					startActivity(intent);
					pd.dismiss(); // 结束掉进度条对话框
					msg.what = 11;
				} catch (Exception e) {
					msg.what = 10;
					ExceptionUtil.handleException(e);
				} finally {
					handler.sendMessage(msg);
				}
			}

		}.start();
	}

	private boolean hasSameSignature(File file) {
		PackageManager manager = getPackageManager();
		PackageInfo archive = manager.getPackageArchiveInfo(
				file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// Returns false when the archive can't be parsed, carries no signatures, or declares a
		// different package name, so only an archive of this same app reaches the comparison.
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = manager.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element and in order, so both
			// lists must match in count and sequence.
			return Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 从服务器获取Apk文件
	 * 
	 * @param path
	 *            服务器地址
	 * @param pd
	 *            ProgressDialog
	 * @return 下载的文件，sdcard不可用时为null
	 */
	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Downloads only while external storage is mounted and otherwise returns null. The
			// file is always written as work.apk in the APK cache path, so each download replaces
			// the previous one.
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength());
			// The progress maximum is the server's Content-Length, which may be -1 when the length
			// is unknown.
			InputStream is = conn.getInputStream();
			File file = new File(FileFromLocalUtil.getApkCachePath()
					.getAbsolutePath(), "work.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			// Reads in 1024-byte chunks and reports the running total; after three full reads the
			// progress is 3072.
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				// 获取当前下载量
				pd.setProgress(total);
			}
			fos.close();
			bis.close();
			is.close();
			return file;
		} else {
			return null;
		}
	}

	/**
	 * 统计
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 处理登录与版本检查的结果
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			
			switch (msg.what) {
			// On a normal login: starts the update check, sends message 0 to the service's
			// handler, and shows the success toast.
			case CodeConstans.OK:
				getUpdataInfo();

				JobChatApplication.getServiceInstance().handler
						.sendEmptyMessage(0);

				ToastUtils.showToast(WelcomeActivity.this,
						R.string.login_success);
				break;
			case CodeConstans.OK_ANONYMOUS:
				// 匿名登录成功
				getUpdataInfo();

				break;
			case CodeConstans.CONNECT_FAILD:
				// 链接服务器失败
				postGoWhere();

				ToastUtils.showToast(WelcomeActivity.this,
						R.string.login_connect_fail);
				break;
			case CodeConstans.LOGIN_FAILD:
				// 登陆失败
				postGoWhere();
				ToastUtils.showToast(WelcomeActivity.this,
						R.string.login_fail);
				break;
			// After a failed anonymous login it goes straight to the login screen instead of the
			// goWhere decision.
			case CodeConstans.LOGIN_FAILD_ANONYMOUS:
				postGoLogin();
				
				break;

			// 密码错误
			case CodeConstans.PASSWORD_ERROR:
				postGoLogin();
				ToastUtils.showToast(WelcomeActivity.this,
						R.string.login_password_fail);
				break;
			case CodeConstans.UPDATA_CLIENT:
				// 版本信息：有新版本时提示更新
				if (data.getString("maxVersion") != null) {
					Account.setApkVersion(WelcomeActivity.this,
							data.getString("maxVersion"));
					
					Account.setApkVersionURL(WelcomeActivity.this,
							data.getString("android_url"));
					// The version names are compared part by part, so "1.10" is newer than "1.9".
					if (UpDataApkUtils.isNewerVersion(getVersionName(), data
							.getString("maxVersion"))) {
						android_url = data.getString("android_url");
						// Falls back to a fixed download address when the server gives none.
						if (android_url == null) {
							android_url = "https://downloads.example/tools/work.apk";
						}
						if (data.getString("content") != null) {
							showUpdataDialog(data.getString("content"));
						} else {
							showUpdataDialog(getResources().getString(
									R.string.version_new_client));
						}

					} else {
						postGoWhere();
					}
				} else {
					postGoWhere();
				}
				break;
			case CodeConstans.UPDATA_CANCLE:
				postGoWhere();
				break;
			// Unlike the other error cases, this one navigates at once without the posted delay.
			case CodeConstans.UPDATA_GET_UPDATAINFO_ERROR:
				goWhere();
				break;

			case CodeConstans.UPDATA_DOWNLOAD_ERROR:
				postGoWhere();
				break;
			// After the install intent has started, this closes the activity and exits the whole
			// app.
			case CodeConstans.UPDATA_DOWNLOAD_SUCCESS:
				finish();
				JobChatApplication.exitApp();
				break;
			}
		};
	};

}
