/*
 * Hashes a string's UTF-8 bytes with MD5 into 32 lowercase hex characters, and compares a plain
 * password with a stored hash.
 */
package com.solsazo.jobchat.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具类：32位小写十六进制
 */
public class MD5Util {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * 计算字符串(UTF-8)的MD5值
	 */
	public static String getMD5String(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(s.getBytes("UTF-8"));
			char[] chars = new char[bytes.length * 2];
			for (int i = 0; i < bytes.length; i++) {
				// The mask drops the sign bits kept by a right shift of a negative byte: 0xAB is
				// -85, -85 >> 4 is -6, and -6 & 0x0f is 10, giving 'a'.
				chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
				chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
			}
			return new String(chars);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8, so these checked exceptions are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 校验明文的MD5值是否与给定的MD5值一致
	 */
	public static boolean checkPassword(String password, String md5PwdStr) {
		// Ignoring case lets a stored hash written in uppercase hex still match.
		return getMD5String(password).equalsIgnoreCase(md5PwdStr);
	}
}
