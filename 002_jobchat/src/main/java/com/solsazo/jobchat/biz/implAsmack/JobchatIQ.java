/*
 * A Smack IQ packet that carries an action code, a device name and a JSON string. The constructor
 * addresses every instance to the fixed server and marks it GET. When serialized as GET, the JSON
 * is wrapped in a query element that carries the act and device attributes. Any other type
 * serializes only the raw JSON.
 */
package com.solsazo.jobchat.biz.implAsmack;

import org.jivesoftware.smack.packet.IQ;

public class JobchatIQ extends IQ {
	public final static String ELEMENT_NAME = "query"; //标签名
	public final static String NAMESPACE = "jabber:client"; //命名空间

	private String device;
	private String act;
	private String json; //json字符串
	
	
	
	public JobchatIQ() {
		setTo("xmpp.jobchat.cn");
		setType(Type.GET);
	}
	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getAct() {
		return act;
	}

	public void setAct(String act) {
		this.act = act;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		// For example, act "401" with no device gives <query xmlns="jabber:client" act="401"
		// device="android"> followed by the JSON and </query>.
		if(getType() == Type.GET) {
			buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\"");
			if(act != null) {
				 buf.append(" act=\"" + act + "\"");
			}
			// The default is written into the field, so later calls keep "android".
			if(device == null){
				device = "android";
			}
			buf.append(" device=\"" + device + "\"");
			buf.append(">");
			buf.append(json);
			buf.append("</query>");
		}else {
			buf.append(json);
		}
		return buf.toString();
	}

}
