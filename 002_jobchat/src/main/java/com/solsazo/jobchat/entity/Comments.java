/*
 * Parses one comment JSON object into read-only fields, copying each key only when present. total
 * is not part of the JSON and is set afterwards with setTotal. getUser_name and getContent return
 * the same fields as getSenderName and getCommentContent.
 */
package com.solsazo.jobchat.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论：任务、文件讨论的评论，也是分享下的评论（只有 user_name 和 content）。
 * 缺少的键对应字段保持 null。
 */
public class Comments extends MEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * JSON key "id"，删除评论时用
	 */
	private String commentId;
	/**
	 * JSON key "user_id"
	 */
	private String senderId;
	/**
	 * JSON key "user_name"
	 */
	private String senderName;
	/**
	 * JSON key "user_avater"
	 */
	private String senderIcon;
	/**
	 * JSON key "content"
	 */
	private String commentContent;
	/**
	 * JSON key "date"，秒
	 */
	private String date;
	/**
	 * 评论总数，只由 setTotal 设置
	 */
	private String total;

	/**
	 * getString failures propagate as JSONException, so one unreadable value fails the whole
	 * comment; the MShare constructor passes that exception on.
	 */
	public Comments(JSONObject obj) throws JSONException {
		if (obj.has("id"))
			commentId = obj.getString("id");
		if (obj.has("user_id"))
			senderId = obj.getString("user_id");
		if (obj.has("user_name"))
			senderName = obj.getString("user_name");
		if (obj.has("user_avater"))
			senderIcon = obj.getString("user_avater");
		if (obj.has("content"))
			commentContent = obj.getString("content");
		if (obj.has("date"))
			date = obj.getString("date");
	}

	public String getCommentId() {
		return commentId;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getSenderIcon() {
		return senderIcon;
	}

	public String getCommentContent() {
		return commentContent;
	}

	public String getDate() {
		return date;
	}

	/**
	 * total is stored exactly as given, with no parsing or validation.
	 */
	public void setTotal(String total) {
		this.total = total;
	}

	/**
	 * 分享评论的评论人，同 getSenderName
	 */
	public String getUser_name() {
		return senderName;
	}

	/**
	 * 分享评论的内容，同 getCommentContent
	 */
	public String getContent() {
		return commentContent;
	}
}
