/*
 * Mutable holder for one tag's text; the text stays null until setTagText is called.
 */
package com.solsazo.jobchat.entity;

/**
 * 编辑标签界面的一个标签
 */
public class Tag {

	private String tagText;

	public String getTagText() {
		return tagText;
	}

	public void setTagText(String tagText) {
		this.tagText = tagText;
	}
}
