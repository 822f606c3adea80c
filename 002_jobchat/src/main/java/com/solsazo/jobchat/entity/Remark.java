/*
 * Passes its JSON object unchanged to the MEntity constructor and adds nothing besides a
 * serialVersionUID.
 */
package com.solsazo.jobchat.entity;

import org.json.JSONObject;

/**
 * 项目的一条备注（项目 "remark" 数组的一项）；代码里没有读取它的内容，构造时不读任何键。
 */
public class Remark extends MEntity {

	private static final long serialVersionUID = 1L;

	public Remark(JSONObject obj) {
		super(obj);
	}
}
