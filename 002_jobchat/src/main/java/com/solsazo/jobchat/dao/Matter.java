/*
 * Holds one matter, either a project or a private chat, as kept in the local MATTER table and as
 * received from the server, with all times stored as second counts in strings. Objects come from
 * several paths: the no-argument and id constructors, the creation constructor for a new matter,
 * the JSON constructor that copies server fields by name, and the full constructor that
 * MatterDao.readEntity calls with columns in table order. MatterDao reads and writes every field
 * through the getters and setters.
 */
package com.solsazo.jobchat.dao;

import com.solsazo.jobchat.entity.MEntity;
import com.solsazo.jobchat.util.ExceptionUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事项(项目或私聊)，时间均为秒
 * 
 */
public class Matter extends MEntity {

	/**
	 * Local row key in the MATTER table's _id column. The JSON and creation constructors never set
	 * it, so it stays null until MatterDao's insert stores the assigned rowid.
	 */
	private Long id;
	private String room_id; // 房间名(服务器的事项id)
	private String title; // 标题
	private String change_time; // 最后发消息时间(秒)
	private String create_time; // 创建时间(秒)
	private String begin_time; // 开始时间(秒)
	private String end_time; // 结束时间(秒)
	private String finish_time; // 完成时间(秒)
	private String user_id; // 创建人
	private String type; // 类型：chat为私聊，其他为项目
	private String status; // 状态：1进行中，0已结束，2延期，3暂停
	private String is_star; // 是否重点：1是，0否
	private String logo; // 图标url
	private String member_list; // 成员
	private String speak;
	private String speakcount;

	public Matter() {
	}

	/**
	 * Only the local key is set; every other field is null.
	 */
	public Matter(Long id) {
		this.id = id;
	}

	/**
	 * 新建的事项：time同时作为创建时间和开始时间
	 */
	public Matter(String user_id, String room_id, String title, String status,
			String time) {
		// id, type and the change, end and finish times stay null. For example, Matter(u, r, t,
		// "1", "1400000000") gives create_time and begin_time both "1400000000".
		this.user_id = user_id;
		this.room_id = room_id;
		this.title = title;
		this.status = status;
		this.create_time = time;
		this.begin_time = time;
	}

	/**
	 * 服务器返回的事项：id(或room_id)为房间名，其他字段同名
	 */
	public Matter(JSONObject jsonObject) {
		// Each key is optional, and a key missing from jsonObject leaves its field null. The JSON
		// key id fills room_id, never the local id.
		try {
			if (jsonObject.has("id")) {
				setRoom_id(jsonObject.getString("id"));
			}
			// This check comes after the one for "id", so when both keys are present room_id wins;
			// {"id":"5","room_id":"r9"} leaves room_id as "r9".
			if (jsonObject.has("room_id")) {
				setRoom_id(jsonObject.getString("room_id"));
			}
			if (jsonObject.has("title")) {
				setTitle(jsonObject.getString("title"));
			}
			if (jsonObject.has("change_time")) {
				setChange_time(jsonObject.getString("change_time"));
			}
			if (jsonObject.has("create_time")) {
				setCreate_time(jsonObject.getString("create_time"));
			}
			if (jsonObject.has("begin_time")) {
				setBegin_time(jsonObject.getString("begin_time"));
			}
			if (jsonObject.has("end_time")) {
				setEnd_time(jsonObject.getString("end_time"));
			}
			if (jsonObject.has("finish_time")) {
				setFinish_time(jsonObject.getString("finish_time"));
			}
			if (jsonObject.has("user_id")) {
				setUser_id(jsonObject.getString("user_id"));
			}
			if (jsonObject.has("type")) {
				setType(jsonObject.getString("type"));
			}
			if (jsonObject.has("status")) {
				setStatus(jsonObject.getString("status"));
			}
			if (jsonObject.has("is_star")) {
				setIs_star(jsonObject.getString("is_star"));
			}
			if (jsonObject.has("logo")) {
				setLogo(jsonObject.getString("logo"));
			}
			if (jsonObject.has("member_list")) {
				setMember_list(jsonObject.getString("member_list"));
			}
			if (jsonObject.has("speak")) {
				setSpeak(jsonObject.getString("speak"));
			}
			if (jsonObject.has("speakcount")) {
				setSpeakcount(jsonObject.getString("speakcount"));
			}
		} catch (JSONException e) {
			// A JSONException stops the copying at the failing key: fields set before it keep
			// their values, later ones stay null, and the object is still constructed.
			ExceptionUtil.handleException(e);
		}
	}

	/**
	 * Parameter order equals the MATTER column order used by MatterDao.readEntity, so adding or
	 * moving a field means changing both together.
	 */
	public Matter(Long id, String room_id, String title, String change_time,
			String create_time, String begin_time, String end_time, String finish_time,
			String user_id, String type, String status, String is_star, String logo,
			String member_list, String speak, String speakcount) {
		this.id = id;
		this.room_id = room_id;
		this.title = title;
		this.change_time = change_time;
		this.create_time = create_time;
		this.begin_time = begin_time;
		this.end_time = end_time;
		this.finish_time = finish_time;
		this.user_id = user_id;
		this.type = type;
		this.status = status;
		this.is_star = is_star;
		this.logo = logo;
		this.member_list = member_list;
		this.speak = speak;
		this.speakcount = speakcount;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getRoom_id() {
		return room_id;
	}

	public void setRoom_id(String room_id) {
		this.room_id = room_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getChange_time() {
		return change_time;
	}

	public void setChange_time(String change_time) {
		this.change_time = change_time;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getBegin_time() {
		return begin_time;
	}

	public void setBegin_time(String begin_time) {
		this.begin_time = begin_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getFinish_time() {
		return finish_time;
	}

	public void setFinish_time(String finish_time) {
		this.finish_time = finish_time;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getIs_star() {
		return is_star;
	}

	public void setIs_star(String is_star) {
		this.is_star = is_star;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getMember_list() {
		return member_list;
	}

	public void setMember_list(String member_list) {
		this.member_list = member_list;
	}

	public String getSpeak() {
		return speak;
	}

	public void setSpeak(String speak) {
		this.speak = speak;
	}

	public String getSpeakcount() {
		return speakcount;
	}

	public void setSpeakcount(String speakcount) {
		this.speakcount = speakcount;
	}

}
