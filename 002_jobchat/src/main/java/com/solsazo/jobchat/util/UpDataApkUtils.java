package com.solsazo.jobchat.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class UpDataApkUtils {
	/**
	 * 获取当前版本号
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context){
		PackageInfo packInfo=null;
		try {
			PackageManager manager = context.getPackageManager();
			packInfo = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			ExceptionUtil.handleException(e);
		}
		// If the package lookup failed, packInfo stays null and this throws a
		// NullPointerException.
		return packInfo.versionName;
	}

	/**
	 * Whether the offered version name is newer than the current one, comparing the
	 * dot-separated parts as numbers; a missing part counts as 0 ("1.2" equals "1.2.0").
	 */
	public static boolean isNewerVersion(String current, String offered) {
		String[] c = current.split("\\.");
		String[] s = offered.split("\\.");
		for (int i = 0; i < Math.max(c.length, s.length); i++) {
			int cPart = i < c.length ? Integer.parseInt(c[i].trim()) : 0;
			int sPart = i < s.length ? Integer.parseInt(s[i].trim()) : 0;
			if (cPart != sPart) {
				return cPart < sPart;
			}
		}
		return false;
	}

	/**
	 * 利用系统下载功能更新apk
	 * */
	public static void downLoad(Context mContext,String httpurl){

		DownloadManager downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);  
		Uri uri = Uri.parse(httpurl);  
		DownloadManager.Request request = new DownloadManager.Request(uri);  
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// The MIME type comes from the URL's extension and is null for unknown or absent
		// extensions.
		String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(httpurl));//下载文件类型
		request.setMimeType(mimeString);
		// 设置允许使用的网络类型，这里是移动网络和wifi都可以  
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);  
		request.setShowRunningNotification(true);
		request.setVisibleInDownloadsUi(true);//在下载栏显示实时更新信息
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The file name is everything after the last slash. A URL ending in "/" gives an empty
		// name.
		String fname = httpurl.substring(httpurl.lastIndexOf("/")+1);
		try{
			// The file goes into the apk cache folder. If this throws, the download still goes to
			// the default location.
			request.setDestinationUri(Uri.fromFile(new File(FileFromLocalUtil.getApkCachePath(), fname)));
		}catch (Exception e){
			e.printStackTrace();
		}
		downloadManager.enqueue(request);  
		String s = "开始下载文件"+fname;
	}

}
