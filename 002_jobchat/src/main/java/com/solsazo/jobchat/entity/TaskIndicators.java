/*
 * Holds one task indicator read from a JSON object and can write itself back as a small JSON
 * string. The JSON constructor maps server keys to differently named fields: "id" to indicatorId,
 * "on_check" and "status" to isfinish, and "can_del_benchmark" to isdelete. taskId and
 * indicatorContent are never read from JSON and change only through their setters.
 */
package com.solsazo.jobchat.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description :任务指标实体
 * 
 */
public class TaskIndicators extends MEntity {

	private static final long serialVersionUID = 1L;
	private String indicatorId;
	private String taskId;
	/**
	 * Read with getInt from "can_del_benchmark"; stays 0 when that key is absent.
	 */
	private int isdelete;
	/**
	 * Field title : 标题
	 */
	private String title;
	
	/**
	 * Field isfinish : 是否已完成
	 */
	private String isfinish;
	
	/**
	 * Field indicatorContent : 指标内容
	 */
	private String indicatorContent;

	public TaskIndicators() {
		super();
	}

	public TaskIndicators(JSONObject jsonObject) throws JSONException {

		if (jsonObject.has("id"))
			setIndicatorId(jsonObject.getString("id"));
		if (jsonObject.has("title"))
			setTitle(jsonObject.getString("title"));
		if (jsonObject.has("on_check"))
			setIsfinish(jsonObject.getString("on_check"));
		// When both keys are present, "status" wins because it is assigned after "on_check".
		if (jsonObject.has("status"))
			setIsfinish(jsonObject.getString("status"));
		if (jsonObject.has("can_del_benchmark"))
			setIsdelete(jsonObject.getInt("can_del_benchmark"));
	}

	/**
	 * @return the indicator as JSON, with id only when it is set
	 */
	public String toJsonString() {

		// Only id and title are written; isfinish, isdelete, taskId and indicatorContent are left
		// out.
		String json = "";
		if (indicatorId != null) {
			// JSONObject.quote adds the quotes and escapes, e.g. id "5" and title "Done" give
			// {"id":"5","title":"Done"}; a null title becomes the text "null" through
			// String.valueOf.
			json = "{\"id\":" + JSONObject.quote(indicatorId) + ",\"title\":" + JSONObject.quote(String.valueOf(title)) + "}";
		} else {
			// Without an id only the title is sent, e.g. {"title":"Done"}.
			json = "{\"title\":" + JSONObject.quote(String.valueOf(title)) + "}";
		}
		return json;
	}

	/**
	 * @return the isfinish
	 */
	public String getIsfinish() {
		return isfinish;
	}

	/**
	 * @param isfinish the isfinish to set
	 */
	public void setIsfinish(String isfinish) {
		this.isfinish = isfinish;
	}

	public String getIndicatorContent() {
		return indicatorContent;
	}

	public void setIndicatorContent(String indicatorContent) {
		this.indicatorContent = indicatorContent;
	}

	public String getIndicatorId() {
		return indicatorId;
	}

	public void setIndicatorId(String indicatorId) {
		this.indicatorId = indicatorId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/**
	 * @return the isdelete
	 */
	public int getIsdelete() {
		return isdelete;
	}

	/**
	 * @param isdelete the isdelete to set
	 */
	public void setIsdelete(int isdelete) {
		this.isdelete = isdelete;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
