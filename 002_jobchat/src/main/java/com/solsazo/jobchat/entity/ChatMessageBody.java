/*
 * Holds one message payload as flat string fields and converts it to and from a JSON object whose
 * keys are the KEY_ constants, so read and toJsonString stay symmetric. The JSON constructors skip
 * the defaults of the no-argument one: id, userId and time stay null unless the JSON supplies
 * them. read overwrites only keys that are present, and toJsonString leaves out any field that is
 * null, so a body parsed and then rewritten keeps the same set of keys. getType is a static helper
 * that turns a file name into one of the type strings stored in type.
 */
package com.solsazo.jobchat.entity;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.FileFromLocalUtil;

/**
 * 聊天消息体：群聊和私聊消息的 body 以及本地 BODY 列都存它的 JSON 文本（toJsonString）。
 * new ChatMessageBody() 是一条要发出的新消息：随机 id，当前登录用户，当前时间（秒）。
 */
public class ChatMessageBody extends MEntity {

	private static final long serialVersionUID = 1L;

	/* JSON 键，读写都用这些 */
	private static final String KEY_ID = "id";
	/**
	 * These strings are the stored and transmitted format; changing one, including the spelling
	 * userAvater, stops older bodies from being read into that field.
	 */
	private static final String KEY_TYPE = "type";
	private static final String KEY_SUBJECT = "subject";
	private static final String KEY_BODY = "body";
	private static final String KEY_SIZE = "size";
	private static final String KEY_TIME = "time";
	private static final String KEY_USER_ID = "userId";
	private static final String KEY_USER_NAME = "userName";
	private static final String KEY_USER_AVATER = "userAvater";
	private static final String KEY_CALL = "call";
	private static final String KEY_TASK_ID = "taskId";
	private static final String KEY_FILE_ID = "fileId";
	private static final String KEY_FILE_ALL_ID = "fileAllId";
	private static final String KEY_ZAN_COUNT = "zanCount";
	private static final String KEY_COMMENT_COUNT = "commentCount";
	private static final String KEY_IS_ZAN = "isZan";

	private String id; // 消息id
	private String type; // word、text、file、img、voice、task
	private String subject; // 文件名或任务名
	private String body; // 文字、文件地址或任务内容
	private String size; // 文件字节数，语音为毫秒数
	private String time; // 发送时间（秒）
	private String userId; // 发送人
	private String userName;
	private String userAvater;
	private String call; // @的成员id，以#分隔
	private String taskId;
	private String fileId;
	private String fileAllId;
	/**
	 * zanCount, commentCount and isZan are kept as the strings received; commentCount and isZan
	 * have no setters and are filled only by read.
	 */
	private String zanCount;
	private String commentCount;
	private String isZan;

	public ChatMessageBody() {
		id = getRandomId();
		userId = Account.getUserID(JobChatApplication.getInstance());
		// Integer division truncates milliseconds to whole seconds before the string
		// concatenation, so 12345 ms becomes "12".
		time = System.currentTimeMillis() / 1000 + "";
	}

	/**
	 * 从消息的 body 文本解析；不是 JSON 的文本整段当作 body，null 时什么都不填。
	 */
	public ChatMessageBody(String json) {
		// A null argument leaves every field null, including id, userId and time, unlike the
		// no-argument constructor.
		if (json == null)
			return;
		try {
			read(new JSONObject(json));
		} catch (JSONException e) {
			// Any text that does not parse becomes the body: "hello" yields body "hello" with all
			// other fields null.
			body = json;
		}
	}

	/**
	 * Unlike the String constructor, a JSONException here propagates to the caller.
	 */
	public ChatMessageBody(JSONObject obj) throws JSONException {
		read(obj);
	}

	private void read(JSONObject obj) throws JSONException {
		// Each key is copied only if present, so fields absent from obj keep their current values;
		// getString failures propagate as JSONException.
		if (obj.has(KEY_ID))
			setId(obj.getString(KEY_ID));
		if (obj.has(KEY_TYPE))
			setType(obj.getString(KEY_TYPE));
		if (obj.has(KEY_SUBJECT))
			setSubject(obj.getString(KEY_SUBJECT));
		if (obj.has(KEY_BODY))
			setBody(obj.getString(KEY_BODY));
		if (obj.has(KEY_SIZE))
			setSize(obj.getString(KEY_SIZE));
		if (obj.has(KEY_TIME))
			setTime(obj.getString(KEY_TIME));
		if (obj.has(KEY_USER_ID))
			setUserId(obj.getString(KEY_USER_ID));
		if (obj.has(KEY_USER_NAME))
			setUserName(obj.getString(KEY_USER_NAME));
		if (obj.has(KEY_USER_AVATER))
			setUserAvater(obj.getString(KEY_USER_AVATER));
		if (obj.has(KEY_CALL))
			setCall(obj.getString(KEY_CALL));
		if (obj.has(KEY_TASK_ID))
			setTaskId(obj.getString(KEY_TASK_ID));
		if (obj.has(KEY_FILE_ID))
			setFileId(obj.getString(KEY_FILE_ID));
		if (obj.has(KEY_FILE_ALL_ID))
			setFileAllId(obj.getString(KEY_FILE_ALL_ID));
		if (obj.has(KEY_ZAN_COUNT))
			setZanCount(obj.getString(KEY_ZAN_COUNT));
		if (obj.has(KEY_COMMENT_COUNT))
			commentCount = obj.getString(KEY_COMMENT_COUNT);
		if (obj.has(KEY_IS_ZAN))
			isZan = obj.getString(KEY_IS_ZAN);
	}

	/**
	 * 消息的 JSON 文本；值为 null 的键不写。
	 */
	public String toJsonString() {
		JSONObject obj = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key instead of storing it, so null
			// fields do not appear in the output.
			obj.put(KEY_ID, id);
			obj.put(KEY_TYPE, type);
			obj.put(KEY_SUBJECT, subject);
			obj.put(KEY_BODY, body);
			obj.put(KEY_SIZE, size);
			obj.put(KEY_TIME, time);
			obj.put(KEY_USER_ID, userId);
			obj.put(KEY_USER_NAME, userName);
			obj.put(KEY_USER_AVATER, userAvater);
			obj.put(KEY_CALL, call);
			obj.put(KEY_TASK_ID, taskId);
			obj.put(KEY_FILE_ID, fileId);
			obj.put(KEY_FILE_ALL_ID, fileAllId);
			obj.put(KEY_ZAN_COUNT, zanCount);
			obj.put(KEY_COMMENT_COUNT, commentCount);
			obj.put(KEY_IS_ZAN, isZan);
		} catch (JSONException e) {
			// A failed put is only reported through ExceptionUtil; the keys added before it are
			// still returned.
			ExceptionUtil.handleException(e);
		}
		return obj.toString();
	}

	/**
	 * 新的随机消息id
	 */
	public String getRandomId() {
		// A random UUID with its dashes removed: 32 hexadecimal characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 按文件名（或".扩展名"）取消息类型：图片 img，音频 voice，txt 为 text，其它 file。
	 */
	public static String getType(String fileName) {
		String mimeType = FileFromLocalUtil.getType(fileName);
		if ("image/*".equals(mimeType)) {
			return "img";
		} else if ("audio/*".equals(mimeType)) {
			return "voice";
		} else if ("text/plain".equals(mimeType)) {
			return "text";
		}
		return "file";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserAvater() {
		return userAvater;
	}

	public void setUserAvater(String userAvater) {
		this.userAvater = userAvater;
	}

	public String getCall() {
		return call;
	}

	public void setCall(String call) {
		this.call = call;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileAllId() {
		return fileAllId;
	}

	public void setFileAllId(String fileAllId) {
		this.fileAllId = fileAllId;
	}

	public String getZanCount() {
		return zanCount;
	}

	public void setZanCount(String zanCount) {
		this.zanCount = zanCount;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public String getIsZan() {
		return isZan;
	}
}
