/*
 * Holds one group chat message, the entity that DaoSession registers with GroupChatMessageDao. Its
 * fields are the room name, packet id, addressee, sending room and member, type, timestamp, body,
 * subject, sender avatar, and flags for read, deleted and send status. It has no logic. Instances
 * are filled either field by field through setters or all at once by the full constructor, whose
 * parameters follow the field order.
 */
package com.solsazo.jobchat.dao;

import com.solsazo.jobchat.entity.MEntity;

/**
 * 项目群聊信息
 * 
 */
public class GroupChatMessage extends MEntity {

	/**
	 * Boxed so it can stay null, as it does after the no-argument constructor.
	 */
	private Long id;
	private String group_name; // 房间jid名字
	private String packet_id;
	private String to; // 接收的jid
	private String from_conference; // 发送消息的群jid
	private String from_leaguer; // 发送的人
	private String type;
	/**
	 * Boxed, so a message built with the no-argument constructor has a null date, and unboxing it
	 * would throw.
	 */
	private Long date;
	private String body; // 收到消息
	private String subject;
	/**
	 * The read, delete and send-status flags are strings, so comparisons must use equals against
	 * whatever values the writers store.
	 */
	private String is_read;
	private String from_avater;
	private String is_delete;
	private String send_statu;

	public GroupChatMessage() {
	}

	/**
	 * Sets only the key; every other field stays null until a setter runs.
	 */
	public GroupChatMessage(Long id) {
		this.id = id;
	}

	public GroupChatMessage(Long id, String group_name, String packet_id,
			String to, String from_conference, String from_leaguer,
			String type, Long date, String body, String subject,
			String is_read, String from_avater, String is_delete,
			String send_statu) {
		this.id = id;
		this.group_name = group_name;
		this.packet_id = packet_id;
		this.to = to;
		this.from_conference = from_conference;
		this.from_leaguer = from_leaguer;
		this.type = type;
		this.date = date;
		this.body = body;
		this.subject = subject;
		this.is_read = is_read;
		this.from_avater = from_avater;
		this.is_delete = is_delete;
		this.send_statu = send_statu;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public String getPacket_id() {
		return packet_id;
	}

	public void setPacket_id(String packet_id) {
		this.packet_id = packet_id;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom_conference() {
		return from_conference;
	}

	public void setFrom_conference(String from_conference) {
		this.from_conference = from_conference;
	}

	public String getFrom_leaguer() {
		return from_leaguer;
	}

	public void setFrom_leaguer(String from_leaguer) {
		this.from_leaguer = from_leaguer;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getIs_read() {
		return is_read;
	}

	public void setIs_read(String is_read) {
		this.is_read = is_read;
	}

	public String getFrom_avater() {
		return from_avater;
	}

	public void setFrom_avater(String from_avater) {
		this.from_avater = from_avater;
	}

	public String getIs_delete() {
		return is_delete;
	}

	public void setIs_delete(String is_delete) {
		this.is_delete = is_delete;
	}

	public String getSend_statu() {
		return send_statu;
	}

	public void setSend_statu(String send_statu) {
		this.send_statu = send_statu;
	}

}
