/*
 * Holds one project file record, filled either from a full argument list or from a JSON object
 * whose keys match the field names. The JSON constructor copies each key it finds with getString,
 * so counts and flags such as zan_count, is_top or can_del stay as the text received and callers
 * must parse them. The one field that is not a plain string, cmb, is built from the JSON "content"
 * key instead. log_id is reachable through two getter/setter pairs that share the same field.
 */
package com.solsazo.jobchat.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description : 项目文件
 * 
 */
public class ProjectFile extends MEntity {

	/**
	 * Fixed serialization version; instances serialized under a different value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * id and file_id are separate fields read from separate JSON keys, so one can be set while the
	 * other stays null.
	 */
	private String id;
	private String file_id;
	/**
	 * Backing field for both getLogId/setLogId and getLog_id/setLog_id; a write through either
	 * pair is seen by both getters.
	 */
	private String log_id;
	private String title;
	private String file_path;
	private String type;
	private String size;
	private String create_time;
	private String upload_user_id;
	private String upload_user_avater;
	private String upload_user_name;
	private String can_del;
	private String is_fav;
	private String is_zan;
	private String is_fav_extra_title;
	private String matter_id;
	private String user_id;
	/**
	 * Filled from the JSON "content" key, not a key named cmb; stays null when that key is absent.
	 */
	private ChatMessageBody cmb;
	/**
	 * These five values are kept as raw strings, e.g. zan_count "12", and are never converted to
	 * numbers here.
	 */
	private String is_hot;
	private String is_top;
	private String zan_count;
	private String up_count;
	private String sort;

	/**
	 * Leaves every field null.
	 */
	public ProjectFile() {
		super();
	}

	/**
	 * Assigns arguments in declaration order without checks; since nearly all parameters are
	 * String, swapping two adjacent arguments still compiles and silently stores values in the
	 * wrong fields.
	 */
	public ProjectFile(String id, String file_id, String log_id, String title, String file_path, String type,
			String size, String create_time, String upload_user_id, String upload_user_avater,
			String upload_user_name, String can_del, String is_fav, String is_zan, String is_fav_extra_title,
			String matter_id, String user_id, ChatMessageBody cmb, String is_hot, String is_top, String zan_count,
			String up_count, String sort) {
		super();
		this.id = id;
		this.file_id = file_id;
		this.log_id = log_id;
		this.title = title;
		this.file_path = file_path;
		this.type = type;
		this.size = size;
		this.create_time = create_time;
		this.upload_user_id = upload_user_id;
		this.upload_user_avater = upload_user_avater;
		this.upload_user_name = upload_user_name;
		this.can_del = can_del;
		this.is_fav = is_fav;
		this.is_zan = is_zan;
		this.is_fav_extra_title = is_fav_extra_title;
		this.matter_id = matter_id;
		this.user_id = user_id;
		this.cmb = cmb;
		this.is_hot = is_hot;
		this.is_top = is_top;
		this.zan_count = zan_count;
		this.up_count = up_count;
		this.sort = sort;
	}

	/**
	 * Each key is optional, and a missing key leaves its field null. Every key maps to a different
	 * field, so the order of the checks does not change the result. A JSONException from getString
	 * is not caught and propagates out, so no object is returned.
	 */
	public ProjectFile(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has("is_fav_extra_title"))
			this.setIs_fav_extra_title(jsonObject.getString("is_fav_extra_title"));
		if (jsonObject.has("id"))
			this.setId(jsonObject.getString("id"));
		if (jsonObject.has("file_id"))
			this.setFile_id(jsonObject.getString("file_id"));
		if (jsonObject.has("matter_id"))
			this.setMatter_id(jsonObject.getString("matter_id"));
		if (jsonObject.has("user_id"))
			this.setUser_id(jsonObject.getString("user_id"));
		// The raw content string goes to ChatMessageBody's own constructor, so what cmb holds
		// depends on how that class reads the string.
		if (jsonObject.has("content"))
			this.setCmb(new ChatMessageBody(jsonObject.getString("content")));
		if (jsonObject.has("is_top"))
			this.setIs_top(jsonObject.getString("is_top"));
		if (jsonObject.has("is_hot"))
			this.setIs_hot(jsonObject.getString("is_hot"));
		if (jsonObject.has("zan_count"))
			this.setZan_count(jsonObject.getString("zan_count"));
		if (jsonObject.has("up_count"))
			this.setUp_count(jsonObject.getString("up_count"));
		if (jsonObject.has("sort"))
			this.setSort(jsonObject.getString("sort"));
		// Both setters assign log_id, so after this block getLogId and getLog_id return the same
		// value.
		if (jsonObject.has("log_id")) {
			this.setLogId(jsonObject.getString("log_id"));
			this.setLog_id(jsonObject.getString("log_id"));
		}
		if (jsonObject.has("upload_user_id"))
			this.setUpload_user_id(jsonObject.getString("upload_user_id"));
		if (jsonObject.has("title"))
			this.setTitle(jsonObject.getString("title"));
		if (jsonObject.has("is_fav"))
			this.setIs_fav(jsonObject.getString("is_fav"));
		if (jsonObject.has("is_zan"))
			this.setIs_zan(jsonObject.getString("is_zan"));
		if (jsonObject.has("upload_user_name"))
			this.setUpload_user_name(jsonObject.getString("upload_user_name"));
		if (jsonObject.has("upload_user_avater"))
			this.setUpload_user_avater(jsonObject.getString("upload_user_avater"));
		if (jsonObject.has("type"))
			this.setType(jsonObject.getString("type"));
		if (jsonObject.has("file_path"))
			this.setFile_path(jsonObject.getString("file_path"));
		if (jsonObject.has("size"))
			this.setSize(jsonObject.getString("size"));
		if (jsonObject.has("create_time"))
			this.setCreate_time(jsonObject.getString("create_time"));
		// can_del is stored as received; no boolean conversion is applied.
		if (jsonObject.has("can_del"))
			this.setCan_del(jsonObject.getString("can_del"));
	}

	/**
	 * Returns the text from the JSON "can_del" key, or null if it was never set.
	 */
	public String getCan_del() {
		return can_del;
	}

	public void setCan_del(String can_del) {
		this.can_del = can_del;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFile_id() {
		return file_id;
	}

	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}

	/**
	 * Same value as getLog_id.
	 */
	public String getLogId() {
		return log_id;
	}

	public void setLogId(String logId) {
		this.log_id = logId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getUpload_user_id() {
		return upload_user_id;
	}

	public void setUpload_user_id(String upload_user_id) {
		this.upload_user_id = upload_user_id;
	}

	public String getUpload_user_avater() {
		return upload_user_avater;
	}

	public void setUpload_user_avater(String upload_user_avater) {
		this.upload_user_avater = upload_user_avater;
	}

	public String getUpload_user_name() {
		return upload_user_name;
	}

	public void setUpload_user_name(String upload_user_name) {
		this.upload_user_name = upload_user_name;
	}

	public String getIs_fav() {
		return is_fav;
	}

	public void setIs_fav(String is_fav) {
		this.is_fav = is_fav;
	}

	public String getIs_zan() {
		return is_zan;
	}

	public void setIs_zan(String is_zan) {
		this.is_zan = is_zan;
	}

	public String getIs_fav_extra_title() {
		return is_fav_extra_title;
	}

	public void setIs_fav_extra_title(String is_fav_extra_title) {
		this.is_fav_extra_title = is_fav_extra_title;
	}

	/**
	 * Same value as getLogId.
	 */
	public String getLog_id() {
		return log_id;
	}

	public void setLog_id(String log_id) {
		this.log_id = log_id;
	}

	public String getMatter_id() {
		return matter_id;
	}

	public void setMatter_id(String matter_id) {
		this.matter_id = matter_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public ChatMessageBody getCmb() {
		return cmb;
	}

	public void setCmb(ChatMessageBody cmb) {
		this.cmb = cmb;
	}

	public String getIs_hot() {
		return is_hot;
	}

	public void setIs_hot(String is_hot) {
		this.is_hot = is_hot;
	}

	public String getIs_top() {
		return is_top;
	}

	public void setIs_top(String is_top) {
		this.is_top = is_top;
	}

	public String getZan_count() {
		return zan_count;
	}

	public void setZan_count(String zan_count) {
		this.zan_count = zan_count;
	}

	public String getUp_count() {
		return up_count;
	}

	public void setUp_count(String up_count) {
		this.up_count = up_count;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

}
