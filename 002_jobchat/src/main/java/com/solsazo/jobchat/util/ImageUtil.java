/*
 * Shows an image in an ImageView by URL through ImageLoaderUtil, and reports whether external
 * storage is mounted.
 */
package com.solsazo.jobchat.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

/**
 * 图片工具类
 */
public class ImageUtil {

	/**
	 * 加载网络图片：以url最后一段为文件名，本地图片缓存中有则从本地加载，
	 * 否则从网络下载并写入本地；url为空时显示默认头像
	 */
	public static void loadImage(String url, ImageView imageView,
			Context context) {
		if (TextUtils.isEmpty(url)) {
			ImageLoaderUtil.disPlayCustomIcon(context, url, imageView);
			return;
		}
		// With no slash in the url, lastIndexOf gives -1 and the +1 makes it 0, so "a.png" is used
		// whole as the name.
		String imageName = url.substring(url.lastIndexOf("/") + 1);
		ImageLoaderUtil.disPlayImage(context, url, imageName, imageView);
	}

	/**
	 * 是否有可用的存储卡
	 */
	public static boolean isHasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
}
