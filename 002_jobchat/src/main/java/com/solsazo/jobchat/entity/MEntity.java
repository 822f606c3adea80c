/*
 * Serializable base for entity classes; the JSONObject constructor ignores its argument.
 */
package com.solsazo.jobchat.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class MEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	public MEntity() {

	}

	public MEntity(JSONObject obj) {
	}
}
