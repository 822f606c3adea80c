/*
 * Static helpers for local files: cache folders, MIME type by extension, view intents, and
 * launching the system pickers, the camera and the crop screen. The launchers use fixed private
 * request codes, so the calling Activity or Fragment must check those same numbers in
 * onActivityResult. Photo flows write to a path the caller gives; after a gallery pick, checkImage
 * copies the chosen image to that path when the picker did not. getType drives both openFile's
 * MIME type and the checkFileFormat list.
 */
package com.solsazo.jobchat.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.constans.CodeConstans;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 本地文件工具类：缓存目录(有存储卡时在应用的外部缓存目录，否则在应用缓存目录)、
 * 文件类型、打开文件、选图、拍照、裁剪、选文件
 * 
 * 请求码：拍照 10，选图 11，选文件 12，裁剪 3
 */
public class FileFromLocalUtil {

	/** 拍照 */
	private static final int REQUEST_CAMERA = 10;
	/** 相册选图 */
	private static final int REQUEST_IMAGE = 11;
	/** 选择文件 */
	private static final int REQUEST_FILE = 12;
	/** 裁剪 */
	private static final int REQUEST_ZOOM = 3;

	/** 录音文件后缀 */
	private static final String AUDIO_SUFFIX = ".amr";

	// ---------------------------------------------------------------- 缓存目录

	public static File getImageCachePath() {
		return getCachePath("image", CodeConstans.LOCAL_IMAGE_PATH);
	}

	public static File getTextCachePath() {
		return getCachePath("text", CodeConstans.LOCAL_TEXT_PATH);
	}

	public static File getFileCachePath() {
		return getCachePath("file", CodeConstans.LOCAL_FILE_PATH);
	}

	public static File getAudioCachePath() {
		return getCachePath("audio", CodeConstans.LOCAL_AUDIO_PATH);
	}

	public static File getApkCachePath() {
		return getCachePath("apk", CodeConstans.LOCAL_APK_PATH);
	}

	/**
	 * 有存储卡时为 应用外部缓存目录/JobChat/name，否则为 localPath；目录不存在时创建
	 */
	private static File getCachePath(String name, String localPath) {
		// The external cache directory is used only when a card is reported and
		// getExternalCacheDir returns non-null; otherwise localPath is used.
		File dir = null;
		if (ImageUtil.isHasSdcard()) {
			File external = JobChatApplication.getInstance()
					.getExternalCacheDir();
			if (external != null) {
				dir = new File(external, "JobChat/" + name);
			}
		}
		if (dir == null) {
			dir = new File(localPath);
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	// ---------------------------------------------------------------- 缓存中是否存在

	public static boolean checkImageExist(String name) {
		// The name is resolved in the current cache directory, which switches between external and
		// local storage as card availability changes.
		return new File(getImageCachePath(), name).exists();
	}

	public static boolean checkTextExist(String name) {
		return new File(getTextCachePath(), name).exists();
	}

	public static boolean checkAudioExist(String name) {
		return new File(getAudioCachePath(), name).exists();
	}

	public static boolean checkFileExist(String name) {
		return new File(getFileCachePath(), name).exists();
	}

	/**
	 * 把数据写入 dir/name
	 */
	public static void write(Context context, String dir, String name,
			byte[] data) throws IOException {
		// Creates the directory and any missing parents; an existing file with this name is
		// overwritten.
		File path = new File(dir);
		if (!path.exists()) {
			path.mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(new File(path, name));
		try {
			fos.write(data);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * 新的录音文件：音频缓存目录下以时间命名的.amr文件(文件未创建)
	 */
	public static File createAudioPath() {
		// Seconds since the epoch go to TimeHelper, and spaces and colons in its text become
		// dashes; two recordings started in the same second get the same name.
		String name = TimeHelper
				.getStandardTimeWithYeayAndDate(
						System.currentTimeMillis() / 1000).replace(" ", "-")
				.replace(":", "-");
		return new File(getAudioCachePath(), name + AUDIO_SUFFIX);
	}

	// ---------------------------------------------------------------- 文件类型

	/**
	 * 根据文件名(或路径、url)的后缀取MIME类型：
	 * "image/*"、"audio/*"、"text/plain"、"application/pdf"、"application/msword"、
	 * "application/vnd.ms-excel"、"application/vnd.ms-powerpoint"、
	 * "application/vnd.android.package-archive"、"application/x-chm"，
	 * 其他后缀为任意类型
	 */
	public static String getType(String fileName) {
		String end = fileName.substring(fileName.lastIndexOf(".") + 1)
				.toLowerCase(Locale.US);
		if (end.equals("jpg") || end.equals("jpeg") || end.equals("png")
				|| end.equals("gif") || end.equals("bmp")
				|| end.equals("webp")) {
			return "image/*";
		} else if (end.equals("amr") || end.equals("mp3")
				|| end.equals("wav") || end.equals("m4a") || end.equals("aac")
				|| end.equals("ogg") || end.equals("mid")
				|| end.equals("midi") || end.equals("wma")) {
			return "audio/*";
		} else if (end.equals("txt")) {
			return "text/plain";
		} else if (end.equals("pdf")) {
			return "application/pdf";
		} else if (end.equals("doc") || end.equals("docx")) {
			// Old and new Office formats share one type each, e.g. "docx" also returns
			// "application/msword".
			return "application/msword";
		} else if (end.equals("xls") || end.equals("xlsx")) {
			return "application/vnd.ms-excel";
		} else if (end.equals("ppt") || end.equals("pptx")) {
			return "application/vnd.ms-powerpoint";
		} else if (end.equals("apk")) {
			return "application/vnd.android.package-archive";
		} else if (end.equals("chm")) {
			return "application/x-chm";
		}
		return "*/*";
	}

	/**
	 * 是否是可发送的文件格式：图片、音频、txt、pdf、word、excel、ppt
	 */
	public static boolean checkFileFormat(String filePath) {
		// apk, chm and unknown extensions fail this check, e.g. "setup.apk" returns false.
		String type = getType(filePath);
		return type.equals("image/*") || type.equals("audio/*")
				|| type.equals("text/plain") || type.equals("application/pdf")
				|| type.equals("application/msword")
				|| type.equals("application/vnd.ms-excel")
				|| type.equals("application/vnd.ms-powerpoint");
	}

	// ---------------------------------------------------------------- 打开文件

	/**
	 * 用其他应用打开本地文件
	 */
	public static Intent openFile(String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the intent be started from a non-Activity context such as a service or the
		// application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				getType(filePath));
		return intent;
	}

	/**
	 * 安装apk
	 */
	public static Intent getApkFileIntent(String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		return intent;
	}

	/**
	 * 用其他应用查看网络图片
	 */
	public static Intent getImageURLIntent(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse(url), "image/*");
		return intent;
	}

	/**
	 * content:// 或 file:// 的Uri转为本地文件路径，取不到时为null
	 */
	public static String getPath(Context context, Uri uri) {
		// A file Uri already holds the path; a content Uri is looked up through its DATA column;
		// any other scheme returns null.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { MediaStore.MediaColumns.DATA };
			Cursor cursor = context.getContentResolver().query(uri,
					projection, null, null, null);
			if (cursor != null) {
				try {
					// An empty result also gives null; the cursor is closed on every path.
					if (cursor.moveToFirst()) {
						return cursor.getString(cursor
								.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
					}
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- 选图、拍照、裁剪、选文件

	/**
	 * 从相册选图，请求码 11
	 */
	public static void locationImage(Fragment fragment) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		// Started from the fragment, so the result goes to that fragment's onActivityResult with
		// request code 11.
		fragment.startActivityForResult(
				Intent.createChooser(intent, "选择照片"), REQUEST_IMAGE);
	}

	/**
	 * 从相册选图(之后裁剪)，输出到path，请求码 11
	 */
	public static void locationImageForClip(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		// A picker may ignore EXTRA_OUTPUT; checkImage then copies the chosen image to path.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		activity.startActivityForResult(
				Intent.createChooser(intent, "选择照片"), REQUEST_IMAGE);
	}

	/**
	 * 拍照，照片存到path，请求码 10
	 */
	public static void cameraImage(Fragment fragment, String path) {
		fragment.startActivityForResult(getCameraIntent(path), REQUEST_CAMERA);
	}

	/**
	 * 拍照，照片存到path，请求码 10
	 */
	public static void cameraImage(Activity activity, String path) {
		activity.startActivityForResult(getCameraIntent(path), REQUEST_CAMERA);
	}

	private static Intent getCameraIntent(String path) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes the full-size photo to path.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		return intent;
	}

	/**
	 * 选择文件，请求码 12
	 */
	public static void locationFile(Fragment fragment) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		fragment.startActivityForResult(
				Intent.createChooser(intent, "选择文件"), REQUEST_FILE);
	}

	/**
	 * 裁剪图片(1:1，300x300)，结果写入path并带回"data"，请求码 3
	 */
	public static void startPhotoZoom(Activity activity, Uri uri, String path) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, REQUEST_ZOOM);
	}

	/**
	 * 检查相册选的图：相册没有把图写到path时，把所选的图复制到path
	 */
	public static void checkImage(Intent data, String path) {
		File file = new File(path);
		// A non-empty file at path means the picker already wrote there, so nothing is copied.
		if (file.exists() && file.length() > 0) {
			return;
		}
		// Without a Uri in the result there is nothing to copy, and path stays as it was.
		if (data.getData() == null) {
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = JobChatApplication.getInstance().getContentResolver()
					.openInputStream(data.getData());
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			// A read or write error goes to ExceptionUtil and is not rethrown, so the caller must
			// check path itself; a partly written file may remain.
			ExceptionUtil.handleException(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				ExceptionUtil.handleException(e);
			}
		}
	}
}
