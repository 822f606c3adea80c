package com.solsazo.jobchat.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.ImageLoaderUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class JobChatApplication extends Application {
	public static Context mContext;
	private static JobChatApplication instance;
	public static ArrayList<Activity> allActivity = new ArrayList<Activity>();
	public static int lastActivityId;
	public static int currentApiVersion;
	private static JobChatService mJobChatService;
	public static boolean isRelease = false; //是否是生产环境
	public static ImageLoader imageLoader; // imageload图片缓存加载类
	
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
		    // This is called when the connection with the service has been
		    // established, giving us the service object we can use to
		    // interact with the service.  Because we have bound to a explicit
		    // service that we know is running in our own process, we can
		    // cast its IBinder to a concrete class and directly access it.
		    mJobChatService = ((JobChatService.JobChatBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
		    // This is called when the connection with the service has been
		    // unexpectedly disconnected -- that is, its process crashed.
		    // Because it is running in our same process, we should never
		    // see this happen.
		   	mJobChatService = null;
		}
	};
	
	public static synchronized JobChatApplication getInstance() {
		return instance;
	}
	
	public static synchronized JobChatService getServiceInstance() {
		return mJobChatService;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		instance = this;
		currentApiVersion = getCurrentApiVersion();
		
		initImageLoader();
		MobclickAgent.openActivityDurationTrack(false);//禁止默认的页面统计方式
		bindXMPPService();
	}
	/**
	 * 初始化imageloader
	 */
	// 配置ImageLoader
	public void initImageLoader() {

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderUtil.getConfiguration(this));
		
	}
	
	
	/**
	 * 退出应用，杀死进程
	 */
	public static void exitApp() {
		// 关闭xmpp连接
		XMPP.closeConnection();

		ArrayList<Activity> activitys = JobChatApplication.getAllActivity();

		for (Activity activity : activitys) {
			System.out.println("activityName" + activity.getClass().getName());
			activity.finish();

		}
		System.exit(0);
	}

	/**
	 * 退出登录，关闭当前XMPP连接，并且关闭所有Activity
	 */
	public static void logout() {
		if (XMPP.getConnection().isConnected()) {
			// 关闭XMPP连接，清除应用数据
			XMPP.getConnection().disconnect();
		}
		Account.clear(mContext);
		JobChatService.matterDao.deleteAll();
		// 退出所有activity
		ArrayList<Activity> activitys = getAllActivity();
		
		for (Activity activity : activitys) {
			System.out.println("activityName" + activity.getClass().getName());
			activity.finish();
		}

	}

	public static ArrayList<Activity> getAllActivity() {
		return allActivity;
	}

	public static void setAllActivity(ArrayList<Activity> allActivity) {
		JobChatApplication.allActivity = allActivity;
	}

	private RequestQueue mRequestQueue; // volley网络请求

	private String TAG;

	/**
	 * 得到 volley 网络请求队列
	 */
	public RequestQueue getmRequestQueue() {
		if (mRequestQueue == null) {
			synchronized (JobChatApplication.class) {
				if (mRequestQueue == null) {
					mRequestQueue = Volley
							.newRequestQueue(getApplicationContext());
				}
			}
		}
		return mRequestQueue;
	}

	/**
	 * 将volley的请求加到请求队列中
	 */
	public <t> void addToRequestQueue(Request<t> req, String tag) {
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		VolleyLog.d("Adding request to queue: %s", req.getUrl());
		getmRequestQueue().add(req);
	}
	public <t> void addToRequestQueue(Request<t> req) {
		req.setTag(TAG);
		getmRequestQueue().add(req);
	}

	/**
	 * 取消未执行完的Volley 请求
	 */
	public void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	public int getCurrentApiVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}
	

	@Override
	public void onTerminate() {
		super.onTerminate();
		unbindXMPPService();
	}

	private void unbindXMPPService() {
		try {
	            unbindService(mServiceConnection);
	            JobChatLog.d("[SERVICE] Unbind");
	        } catch (IllegalArgumentException e) {
	        	JobChatLog.d("Service wasn't bound!");
	        }
	}
	 private void bindXMPPService() {
        JobChatLog.d("[SERVICE] Unbind");
        Intent mServiceIntent = new Intent(this, JobChatService.class);
        bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
}

}
