/*
 * Reads a department's id and name from JSON, each only if its key is present.
 */
package com.solsazo.jobchat.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 部门，由 act 311 返回的 list 项构成（键 "id"、"name"）。
 */
public class Department extends MEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public Department(JSONObject obj) throws JSONException {
		if (obj.has("id"))
			id = obj.getString("id");
		if (obj.has("name"))
			name = obj.getString("name");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * 列表和对话框里直接显示部门名称
	 */
	@Override
	public String toString() {
		// Returns null when the JSON had no "name" key.
		return name;
	}
}
