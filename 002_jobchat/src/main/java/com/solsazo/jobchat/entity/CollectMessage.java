/*
 * Holds one collected item as built from a server JSON object, with the nested "content" object
 * parsed into a ChatMessageBody. Each key is read only if it is present, so an absent key leaves
 * its field null. Several keys differ from the field names: fav_time fills collectTime,
 * matter_title fills matterName, user_avatar fills userIcon and real_name fills userRealName. The
 * no-argument constructor plus the setters build an instance by hand.
 */
package com.solsazo.jobchat.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectMessage extends MEntity{

	private static final long serialVersionUID = 1L;
	
	private String id;//收藏ID	
	private String matterId;
	private String collectTime;//收藏时间
	private String matterName; //收藏事件名称
	private String matterLogo;
	private String type;
	private String userId;
	private String userIcon;
	private String userRealName;
	private String log_id;
	private ChatMessageBody chatMessageBody;

	public CollectMessage() {
	}

	/**
	 * has() only guards against an absent key. A key that is present but cannot be read as the
	 * requested type throws JSONException, and no instance is created.
	 */
	public CollectMessage(JSONObject obj) throws JSONException {
		if (obj.has("id"))
			setId(obj.getString("id"));
		if (obj.has("matter_id"))
			setMatterId(obj.getString("matter_id"));
		if (obj.has("user_id"))
			setUserId(obj.getString("user_id"));
		if(obj.has("log_id"))
			setLog_id(obj.getString("log_id"));
		if (obj.has("type"))
			setType(obj.getString("type"));
		// "content" must hold a JSON object, otherwise getJSONObject throws and the whole parse
		// fails.
		if(obj.has("content"))
			setChatMessageBody(new ChatMessageBody(obj.getJSONObject("content")));
		if (obj.has("fav_time"))
			setCollectTime(obj.getString("fav_time"));
		if (obj.has("matter_logo"))
			setMatterLogo(obj.getString("matter_logo"));
		if (obj.has("user_avatar"))
			setUserIcon(obj.getString("user_avatar"));
		if (obj.has("real_name"))
			setUserRealName(obj.getString("real_name"));
		if (obj.has("matter_title"))
			setMatterName(obj.getString("matter_title"));
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCollectTime() {
		return collectTime;
	}
	public void setCollectTime(String collectTime) {
		this.collectTime = collectTime;
	}
	public String getMatterName() {
		return matterName;
	}
	public void setMatterName(String matterName) {
		this.matterName = matterName;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getMatterLogo() {
		return matterLogo;
	}
	public void setMatterLogo(String matterLogo) {
		this.matterLogo = matterLogo;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public String getUserRealName() {
		return userRealName;
	}

	public void setUserRealName(String userRealName) {
		this.userRealName = userRealName;
	}

	public String getMatterId() {
		return matterId;
	}

	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}
	
	public String getLog_id() {
		return log_id;
	}

	public void setLog_id(String log_id) {
		this.log_id = log_id;
	}

	public ChatMessageBody getChatMessageBody() {
		return chatMessageBody;
	}

	public void setChatMessageBody(ChatMessageBody chatMessageBody) {
		this.chatMessageBody = chatMessageBody;
	}

}
