/*
 * Passes its JSON object straight to the MEntity(JSONObject) constructor and adds no fields.
 */
package com.solsazo.jobchat.entity;

import org.json.JSONObject;

/**
 * 项目关联的讨论组（项目的 "relate_discuss" 对象）；代码里没有读取它的内容，构造时不读任何键。
 */
public class Group extends MEntity {

	private static final long serialVersionUID = 1L;

	public Group(JSONObject obj) {
		super(obj);
	}
}
