package com.solsazo.jobchat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.application.JobChatApplication;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**  图片加载工具类：
 * 如果sd卡有该名称的图片，则读取本地路径加载；
 * 没有图片则从网络加载，成功回调写入本地
 * */
public class ImageLoaderUtil {

	/*
	 * 默认图片显示选项
	 */
	static DisplayImageOptions options = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.showImageOnFail(R.drawable.iamge_load_fail)
	.showStubImage(R.drawable.image_loading)
	.delayBeforeLoading(100)
	.cacheOnDisc(true)
	.resetViewBeforeLoading(true).build();

	/*
	 * 控制自定义头像图片显示
	 */
	static DisplayImageOptions iconOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.showImageOnFail(R.drawable.icon_custom_default)
	.showImageForEmptyUri(R.drawable.icon_custom_default)
	.showStubImage(R.drawable.image_loading)
	.delayBeforeLoading(100)
	.cacheOnDisc(true)
	.resetViewBeforeLoading(true).build();

	/**
	 * Built lazily by getConfiguration and then returned as is, so contexts passed on later calls
	 * are ignored.
	 */
	private static ImageLoaderConfiguration configuration;


	/**
	 * 显示图片，本地有缓存则从本地加载，否则从网络下载
	 */
	public static void disPlayImage(Context context, String imageUrl,
			String imageName, final ImageView imageView) {
		if(FileFromLocalUtil.checkImageExist(imageName)){//有图片  把文件路径读取出来
			String path = FileFromLocalUtil.getImageCachePath().getAbsolutePath() + "/" + imageName;
			displaySdcardImage(context, path, imageView);
		}else{//没有 直接从网络获取
			String imagePath = FileFromLocalUtil.getImageCachePath().getAbsolutePath();
			// Only the folder is passed here; the name travels separately so the completion
			// callback can save under it.
			displayNetworkImage(context, imageUrl, imagePath, imageName, imageView);
		}
	}

	/**
	 * 显示自定义头像 
	 */
	public static void disPlayCustomIcon(Context context, String imageUrl,
			ImageView imageView) {
		// iconOptions shows the default avatar for empty URIs and failures.
		JobChatApplication.imageLoader.displayImage(imageUrl, imageView, iconOptions);	
	}
	
	/**
	 * 使用默认选项显示网络图片
	 */
	public static void disPlayImage(Context context, String imageUrl,
			ImageView imageView) {
		// Uses the default options with the loading and fail placeholders; nothing is written to
		// the named image cache.
		JobChatApplication.imageLoader.displayImage(imageUrl, imageView,
				options);
	}
	
	/**初始化配置*/
	public static ImageLoaderConfiguration getConfiguration(Context context){
		// Memory holds at most 2 MB (2*1024*1024 bytes) with decoded images capped at 480x800; the
		// disc limits are 100 MB and 100 files; 3 threads run at priority NORM_PRIORITY-2, which
		// is 3; the timeouts are 5 s to connect and 30 s to read.
		if(configuration == null){
			configuration = new ImageLoaderConfiguration.Builder(context)
			.memoryCacheExtraOptions(480, 800)
			.threadPoolSize(3)
			.threadPriority(Thread.NORM_PRIORITY-2)
			.denyCacheImageMultipleSizesInMemory()
			.memoryCacheSize(2*1024*1024)
			.discCacheSize(100*1024*1024)
			.discCacheFileCount(100)
			.discCache(new UnlimitedDiscCache(FileFromLocalUtil.getImageCachePath()))
			.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
			.imageDownloader(new BaseImageDownloader(context, 5*1000, 30*1000))
			.writeDebugLogs()
			.build();
		}

		return configuration;
	}

	//从网络加载显示图片
	public static void displayNetworkImage(final Context context,String imageUrl, 
			final String imagePath, final String imageName, ImageView imageView){
		// Start, failure and cancel do nothing here, so a failed load shows only the fail
		// placeholder and writes no file.
		JobChatApplication.imageLoader.displayImage(imageUrl, imageView,
				options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				try{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 30 is ignored; any error while writing
					// goes to ExceptionUtil instead of reaching the loader.
					loadedImage.compress(Bitmap.CompressFormat.PNG, 30, baos);
					FileFromLocalUtil.write(context,imagePath, imageName, baos.toByteArray());
				}catch(Exception e){
					ExceptionUtil.handleException(e);
				}
			}

		});
	}

	//从本地加载显示图片
	public static void displaySdcardImage(Context context,String filePath, ImageView imageView){
		try{
			String uri = "file://" + filePath;
			JobChatApplication.imageLoader.displayImage(uri, imageView, options);	
		}catch(Exception e){

		}
	}

	/**
	 * Fades an image in over 500 ms the first time its URI finishes loading, and records each
	 * shown URI in a synchronized list so repeats appear without the fade. As an inner class it
	 * needs an ImageLoaderUtil instance to be created.
	 */
	public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// contains walks the whole linked list, so the cost of this check grows with the
				// number of images shown.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}

		public List<String> getDisplayedImages() {
			return this.displayedImages;
		}
	}
}
