package com.solsazo.jobchat.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * @ClassName: SharedPreferencesHelper
 * @Description: (SharedPreferences存储基本数据类型的封装类)
 * 
 */
public class SharedPreferencesHelper {

	private static SharedPreferencesHelper preferencesHelper;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/** 基本共享属性 */
	private static final String PRES_NAME = "jobchat";
	/**
	 * Missing int and long keys read as 1, not 0, so callers cannot tell "absent" from a stored 1.
	 */
	private static final int DEFUALT_INTEGER_VALUES = 1;
	private static final long DEFUALT_LONG_VALUES = 1;

	public SharedPreferencesHelper(Context context) {
		this.preferences = context.getSharedPreferences(PRES_NAME, Context.MODE_PRIVATE);
		this.editor = preferences.edit();
	}

	/**
	 * Lazy singleton with no locking. The first context passed is kept for the process lifetime.
	 */
	public static SharedPreferencesHelper getInstance(Context context) {
		if (preferencesHelper == null) {
			preferencesHelper = new SharedPreferencesHelper(context);
		}
		return preferencesHelper;
	}

	/**
	 * 清除所有存储的值
	 * 
	 * @Description: 清除所有存储的值并提交
	 */
	public void clear() {
		// clear() uses the editor last assigned by a put call, or the one from the constructor.
		editor.clear();
		editor.commit();
	}

	/**
	 * @Description: 存储String
	 * @Title: putValue
	 * @param key
	 * @param value
	 */
	public void putValue(String key, String value) {
		// Each put opens a new editor and commits synchronously, so it blocks until written to
		// disk.
		editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * @Description: 存储int
	 * @Title: putValue
	 * @param key
	 * @param value
	 */
	public void putValue(String key, int value) {
		editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/*
	 * @Description: 存储long
	 * 
	 * @Title: putValue
	 * 
	 * @param key
	 * 
	 * @param value
	 */
	public void putValue(String key, long value) {
		editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/*
	 * @Description: 存储float
	 * 
	 * @Title: putValue
	 * 
	 * @param key
	 * 
	 * @param value
	 */
	public void putValue(String key, Float value) {
		// A null Float throws when it is unboxed.
		editor = preferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * @Description: 存储boolean值
	 * @Title: putValue
	 * @param key
	 * @param value
	 */
	public void putValue(String key, boolean value) {
		editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/*
	 * @Description: 获取Int值
	 * 
	 * @Title: getIntValue
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public int getIntValue(String key) {
		return preferences.getInt(key, DEFUALT_INTEGER_VALUES);
	}

	/*
	 * @Description: String值
	 * 
	 * @Title: getStringValue
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public String getStringValue(String key) {
		// Missing string keys return null.
		return preferences.getString(key, null);
	}

	/*
	 * @Description: 获取Long值
	 * 
	 * @Title: getLongValue
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public long getLongValue(String key) {
		return preferences.getLong(key, DEFUALT_LONG_VALUES);
	}

	/*
	 * @Description: 获取boolean值
	 * 
	 * @Title: getBooleanValue
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public boolean getBooleanValue(String key) {
		return preferences.getBoolean(key, false);
	}

	public boolean getBooleanValue(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	/*
	 * @Description: 获取Float类型的值
	 * 
	 * @Title: getFloatValue
	 * 
	 * @param key
	 * 
	 * @return
	 */
	public float getFloatValue(String key) {
		// Missing float keys also read as 1.
		return preferences.getFloat(key, 1);
	}
}
