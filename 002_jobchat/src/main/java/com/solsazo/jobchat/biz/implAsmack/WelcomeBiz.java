/*
 * Asks the server for the newest client version over XMPP and reports the answer to a Handler as a
 * Message. getApkInfoFromServer sends a JSON request with act "104", the given version and
 * mobiletype "android" through XMPPBiz.sendPacket, then maps the reply to a what code and a Bundle
 * of update fields. builderString turns the server's "<br>"-separated text into lines.
 */
package com.solsazo.jobchat.biz.implAsmack;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;

import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public class WelcomeBiz {

	private Context context;

	public WelcomeBiz(Context context) {
		super();
		this.context = context;
	}

	public void getApkInfoFromServer(Handler handler, String version) {
		Message msg = Message.obtain();
		try {
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("104");
			HashMap<String, String> objmap = new HashMap<String, String>();
			objmap.put("version", version);
			objmap.put("mobiletype", "android");
			Gson gson = new Gson();
			String json = gson.toJson(objmap);
			packet.setJson(json);
			XMPPBiz biz = Factory.newXMPPBiz(context);
			JobchatIQ result = biz.sendPacket(packet);

			// sendPacket gives null when the network, connection or login check fails, or when no
			// reply arrives within its wait.
			if (result == null) {
				msg.what = CodeConstans.UPDATA_GET_UPDATAINFO_ERROR;

			} else if (result.getType() == IQ.Type.RESULT) {
				Bundle bundle = new Bundle();
				JSONObject json2 = new JSONObject(result.getJson());
				// Only "is_ok" equal to "1" yields UPDATA_CLIENT; each of maxVersion, content and
				// android_url is copied into the Bundle only if the reply carries it.
				if (json2.has("is_ok")) {
					if (json2.getString("is_ok").equals("1")) {
						// 从服务器获取apk版本信息成功
						msg.what = CodeConstans.UPDATA_CLIENT;
						if(json2.has("maxVersion")) {
							bundle.putString("maxVersion", json2.getString("maxVersion"));
						}
						if(json2.has("content")) {
							bundle.putString("content", builderString(json2
									.getString("content")));
						}
						if(json2.has("android_url")) {
							bundle.putString("android_url", json2.getString("android_url"));
						}
						
					} else {
						// 从服务器获取apk版本信息失败
						msg.what = CodeConstans.UPDATA_GET_UPDATAINFO_ERROR;
					}
				}
				msg.setData(bundle);
			} else {
				// 服务器返回错误

				msg.what = CodeConstans.UPDATA_GET_UPDATAINFO_ERROR;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());

				} else {

					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());

				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.UPDATA_GET_UPDATAINFO_ERROR;
			ExceptionUtil.handleException(e);
			// The return does not skip the finally block, so the handler gets exactly one message
			// on every path, including this error path.
			return;
		} finally {
			handler.sendMessage(msg);
		}

	}

	/**
	 * Splits on "<br>" and ends every piece with a newline, e.g. "a<br>b" becomes "a\nb\n";
	 * String.split drops trailing empty pieces, so "a<br>" gives just "a\n".
	 */
	public String builderString(String content) {
		String[] strs = content.split("<br>");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < strs.length; i++) {
			sb.append(strs[i] + "\n");
		}
		return sb.toString();
	}

}
