/*
 * Holds the string keys used to read and write fields of server JSON, such as user profile fields,
 * the result flag and message of a call, and file or content lists. Several values match the
 * literal keys that User(JSONObject) reads, for example "uname", "pwd", "brithday" and
 * "department_id", but that parser does not use these constants, so changing a value here does not
 * change it.
 */
package com.solsazo.jobchat.constans;

/**
 * json返回数据 信息
 * 
 */
public class JsonConstans {

	public static final String USER_ID = "id";
	public static final String USER_NAME = "uname";
	public static final String PASSWORD = "pwd";
	public static final String LEVEL = "level";
	public static final String DEPARTMENT_ID = "department_id";
	public static final String POSITION = "position";
	public static final String REAL_NAME = "real_name";
	public static final String ENGLISH_NAME = "english_name";
	public static final String SEX = "sex";
	public static final String BRITHDAY = "brithday";
	public static final String QQ = "qq";
	public static final String MAXVERSION = "maxVersion";
	public static final String ANDROID_URL = "android_url";
	public static final String USER_AVATAR = "user_avatar";
	public static final String MOBILE_PHONE = "mobile";
	public static final String COMPANY_ID = "company_id";
	public static final String RESULT = "is_ok"; // 接口返回结果
	public static final String INFO = "info"; // 接口返回信息
	public static final String FILE_LIST = "file_list";
	public static final String CONTENT = "content";
	public static final String CONTENTS = "contents";
	public static final String EMAIL = "email";

}
