/*
 * Copies a notification's fields from JSON, each only if its key is present. isRead is the one
 * mutable field, so a caller can mark the notification read locally after the JSON was parsed.
 */
package com.solsazo.jobchat.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知，由 act 401 返回的 list 项构成；缺少的键对应字段保持默认值。
 */
public class JobInform extends MEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String content;
	private String create_time;
	/**
	 * JSON key "is_read"，1 为已读
	 */
	private int isRead;
	/**
	 * 来源类型：share、matter、matter_file、user
	 */
	private String orgin_type;
	/**
	 * 来源id，事项通知时为事项的 room_id
	 */
	private String orgin_id;

	public JobInform(JSONObject obj) throws JSONException {
		if (obj.has("id"))
			id = obj.getString("id");
		if (obj.has("title"))
			title = obj.getString("title");
		if (obj.has("content"))
			content = obj.getString("content");
		if (obj.has("create_time"))
			create_time = obj.getString("create_time");
		// getInt throws JSONException if is_read cannot be read as an int; when the key is absent
		// isRead stays 0, which is not the read value 1.
		if (obj.has("is_read"))
			isRead = obj.getInt("is_read");
		if (obj.has("orgin_type"))
			orgin_type = obj.getString("orgin_type");
		if (obj.has("orgin_id"))
			orgin_id = obj.getString("orgin_id");
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCreate_time() {
		return create_time;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String getOrgin_type() {
		return orgin_type;
	}

	public String getOrgin_id() {
		return orgin_id;
	}
}
