/*
 * Builds one share entry from JSON. Scalar keys are copied when present, the img array becomes a
 * list of URL strings, and each comments element is parsed by the Comments constructor. Absent
 * keys leave strings and lists null and the int flags 0. A few setters let callers change content,
 * images and the fav and zan flags on the instance after parsing.
 */
package com.solsazo.jobchat.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享（唱活）的一条信息，由 act 221/206 返回的 msglist 项构成；缺少的键对应字段保持默认值。
 */
public class MShare extends MEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	private String userId; // "user_id"
	private String userName; // "user_name"
	private String userIcon; // "user_icon"
	private String user_department_name;
	private String content;
	private String creatTime; // "create_time"，显示用的时间文字
	private List<String> images; // "img"，图片地址数组
	private List<Comments> shareComments; // "comments"，[{user_name, content}]
	private String zan_count;
	private String dp_count;
	private int is_fav;
	private int is_zan;

	/**
	 * Leaves every field at its default: strings and lists null, is_fav and is_zan 0.
	 */
	public MShare() {
	}

	public MShare(JSONObject obj) throws JSONException {
		if (obj.has("id"))
			id = obj.getString("id");
		if (obj.has("user_id"))
			userId = obj.getString("user_id");
		if (obj.has("user_name"))
			userName = obj.getString("user_name");
		if (obj.has("user_icon"))
			userIcon = obj.getString("user_icon");
		if (obj.has("user_department_name"))
			user_department_name = obj.getString("user_department_name");
		if (obj.has("content"))
			content = obj.getString("content");
		if (obj.has("create_time"))
			creatTime = obj.getString("create_time");
		// Without an img key, images stays null rather than an empty list, so callers must check
		// for null; an empty array gives an empty list.
		if (obj.has("img")) {
			JSONArray array = obj.getJSONArray("img");
			images = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				images.add(array.getString(i));
			}
		}
		if (obj.has("comments")) {
			JSONArray array = obj.getJSONArray("comments");
			shareComments = new ArrayList<Comments>();
			for (int i = 0; i < array.length(); i++) {
				// A JSONException from any one comment aborts the whole MShare constructor.
				shareComments.add(new Comments(array.getJSONObject(i)));
			}
		}
		if (obj.has("zan_count"))
			zan_count = obj.getString("zan_count");
		if (obj.has("dp_count"))
			dp_count = obj.getString("dp_count");
		// getInt throws JSONException if the value cannot be read as an int; absent keys leave 0.
		if (obj.has("is_fav"))
			is_fav = obj.getInt("is_fav");
		if (obj.has("is_zan"))
			is_zan = obj.getInt("is_zan");
	}

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public String getUser_department_name() {
		return user_department_name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatTime() {
		return creatTime;
	}

	public List<String> getImages() {
		return images;
	}

	/**
	 * Replaces the list reference; the list passed in is stored, not copied.
	 */
	public void setImages(List<String> images) {
		this.images = images;
	}

	public List<Comments> getShareComments() {
		return shareComments;
	}

	public String getZan_count() {
		return zan_count;
	}

	public String getDp_count() {
		return dp_count;
	}

	public int getIs_fav() {
		return is_fav;
	}

	public void setIs_fav(int is_fav) {
		this.is_fav = is_fav;
	}

	public int getIs_zan() {
		return is_zan;
	}

	public void setIs_zan(int is_zan) {
		this.is_zan = is_zan;
	}
}
