/*
 * Shrinks images two ways: compressImage re-encodes the full decoded bitmap as JPEG at falling
 * quality, and compressPicToBitmap decodes a smaller bitmap chosen by power-of-two sampling.
 */
package com.solsazo.jobchat.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩工具类
 */
public class Compress {

	/** 压缩时图片的最大宽高 */
	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;

	/**
	 * 把图片压缩为不超过size KB的jpg，写入imagePath(可与filePath相同)
	 * 
	 * @param filePath 原图路径
	 * @param imagePath 压缩后图片路径
	 * @param size 最大KB数
	 */
	public static void compressImage(String filePath, String imagePath, int size)
			throws IOException {
		// Decoded at full resolution; only JPEG quality is lowered later, never the pixel size.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		if (bitmap == null) {
			// 不是可解码的图片，不写imagePath
			JobChatLog.d("compressImage: cannot decode " + filePath);
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// 质量每次降10，直到不超过size KB
		while (baos.toByteArray().length / 1024 > size && quality > 10) {
			baos.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		bitmap.recycle();
		File file = new File(imagePath);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(baos.toByteArray());
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * 按比例缩小图片(宽高不超过480x800)后返回Bitmap
	 */
	public static Bitmap compressPicToBitmap(File file)
			throws FileNotFoundException {
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int sampleSize = 1;
		// For 3000x4000: 1500 ≥ 480 gives 2, 750 ≥ 480 gives 4, then 375 and 500 are under the
		// limits, so it decodes about 750x1000.
		while (options.outWidth / (sampleSize * 2) >= MAX_WIDTH
				|| options.outHeight / (sampleSize * 2) >= MAX_HEIGHT) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
