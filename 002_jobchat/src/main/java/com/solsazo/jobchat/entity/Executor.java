/*
 * Copies a task executor's id, name and avatar strings from JSON, leaving a field null when its
 * key is absent.
 */
package com.solsazo.jobchat.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务的执行人，由任务的 "execute_user" 数组项构成（键 user_id、user_name、user_avater）。
 */
public class Executor extends MEntity {

	private static final long serialVersionUID = 1L;

	private String user_id;
	private String user_name;
	private String user_avater;

	/**
	 * A value that getString cannot read throws JSONException to the caller.
	 */
	public Executor(JSONObject obj) throws JSONException {
		if (obj.has("user_id"))
			user_id = obj.getString("user_id");
		if (obj.has("user_name"))
			user_name = obj.getString("user_name");
		if (obj.has("user_avater"))
			user_avater = obj.getString("user_avater");
	}
}
