/*
 * Checks user input against fixed regular expressions; the check methods need the whole string to
 * match, while isChinese looks for any one CJK ideograph.
 */
package com.solsazo.jobchat.util;

import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * 文本校验工具类：邮箱、手机号、密码、姓名、中文
 */
public class JobChatTextUtils {

	/** 邮箱 */
	private static final Pattern EMAIL = Pattern
			.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");

	/** 手机号：1开头的11位数字 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	/** 密码：6-16位字母、数字或英文符号，不含空格 */
	private static final Pattern PASSWORD = Pattern
			.compile("^[\\x21-\\x7e]{6,16}$");

	/** 姓名：中文、英文字母、数字或下划线 */
	private static final Pattern NICK_NAME = Pattern
			.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9_]+$");

	/** 中文字符 */
	private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

	/**
	 * The argument must not be null. Example: "a.b@c-d.com" matches, but "a@b" fails because the
	 * domain needs a dotted part.
	 */
	public static boolean checkEmail(String email) {
		return EMAIL.matcher(email).matches();
	}

	public static boolean checkPhoneNumber(String phoneNumber) {
		return PHONE.matcher(phoneNumber).matches();
	}

	/**
	 * The range \x21-\x7e is printable ASCII without the space, so "abc 123" fails.
	 */
	public static boolean checkPassword(String password) {
		return PASSWORD.matcher(password).matches();
	}

	public static boolean checkNickName(String nickName) {
		return NICK_NAME.matcher(nickName).matches();
	}

	/**
	 * 输入框中是否含有中文
	 */
	public static boolean isChinese(EditText editText) {
		// find, not matches, so one ideograph anywhere is enough: "abc中" gives true.
		return CHINESE.matcher(editText.getText().toString()).find();
	}
}
