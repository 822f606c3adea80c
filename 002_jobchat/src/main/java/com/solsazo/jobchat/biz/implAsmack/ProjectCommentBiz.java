/*
 * Wraps four comment operations for project tasks and files as request/reply exchanges over XMPP:
 * the two list fetches share act "633", posting uses "634" and deleting uses "635". Each method
 * puts the session key from Account and its arguments into a string map, serialises it with Gson
 * into a JobchatIQ, sends it through an XMPPBiz from Factory and reads the reply's JSON, where
 * "is_ok" equal to "1" means success. The outcome reaches the caller only as a Message posted to
 * its Handler from a finally block, so each call posts one message, even after an exception. The
 * only shared state is the Context.
 */
package com.solsazo.jobchat.biz.implAsmack;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.entity.Comments;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 项目讨论
 */
public class ProjectCommentBiz {
	/**
	 * Used on every call to look up the session key and to create a fresh XMPPBiz.
	 */
	private Context context;

	public ProjectCommentBiz(Context context) {
		this.context = context;
	}
	
	/**
	 * 获取项目任务讨论列表
	 */
	public void getTaskCommentList(Handler handler, String taskId, String logId,
			String matter_speak) {
		// Message.obtain hands out a message whose what is 0, so a RESULT reply without an "is_ok"
		// key leaves what at 0, which is neither the OK code nor the FAIL code.
		Message msg = Message.obtain();
		try {
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("633");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("sekey", Account.getSekey(context));
			map.put("matter_id", taskId);
			// The task list sends this id under "dp_id", while getFileCommentList sends the same
			// argument under "log_id"; the two requests are otherwise identical.
			map.put("dp_id", logId);
			map.put("dp_type", matter_speak);
			Gson gson = new Gson();
			String mapStr = gson.toJson(map);
			packet.setJson(mapStr);
			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			// The return value is used as the server's reply; a null reply counts as a failure.
			JobchatIQ prjectProgressBizIQ = xmppBiz.sendPacket(packet);
			if (prjectProgressBizIQ == null) {
				msg.what = CodeConstans.COMMENT_LIST_FAIL;
			} else {
				if (prjectProgressBizIQ.getType() == IQ.Type.RESULT) {

					Bundle bundle = new Bundle();

					ArrayList<Comments> commentsList = new ArrayList<Comments>();
					JSONObject body = new JSONObject(
							prjectProgressBizIQ.getJson());
					if (body.has("is_ok")) {
						String is_ok = body.getString("is_ok");
						if (is_ok.equals("1")) {
							msg.what = CodeConstans.COMMENT_LIST_OK;
							// 成功
							JSONArray array = body.getJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								// 循环取出 获取数组中的每个对象
								JSONObject jsonObject = array.getJSONObject(i);

								// Each array element becomes one Comments object, kept in server
								// order.
								Comments comments = new Comments(jsonObject);

								commentsList.add(comments);

							}
						} else {
							msg.what = CodeConstans.COMMENT_LIST_FAIL;
						}
					}
					// The "comments" list is attached for every RESULT reply, so a reply with
					// is_ok "0" still delivers an empty list and the receiver must check what
					// first.
					bundle.putSerializable("comments", commentsList);
					msg.setData(bundle);
				} else {
					msg.what = CodeConstans.COMMENT_LIST_FAIL;
					// Both branches log the same error text; the handler only ever sees the fail
					// code.
					if (prjectProgressBizIQ.getError().toString()
							.equalsIgnoreCase("conflict(409)")) {
						JobChatLog.d(
								"prjectProgressBizIQ.Type.ERROR: "
										+ prjectProgressBizIQ.getError()
												.toString());
					} else {
						JobChatLog.d(
								"prjectProgressBizIQ.Type.ERROR: "
										+ prjectProgressBizIQ.getError()
												.toString());
					}
				}
			}
		} catch (Exception e) {
			// If is_ok is "1" but "list" is absent, getJSONArray throws after what was set to OK;
			// this resets it to FAIL, and no bundle is attached because setData was never reached.
			msg.what = CodeConstans.COMMENT_LIST_FAIL;
			ExceptionUtil.handleException(e);
		} finally {
			// Posting in finally guarantees the handler hears back on the null, error and
			// exception paths too.
			handler.sendMessage(msg);
		}

	}
	
	/**
	 * 获取文件讨论列表
	 */
	public void getFileCommentList(Handler handler, String taskId, String logId,
			String matter_speak) {
		Message msg = Message.obtain();
		try {
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("633");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("sekey", Account.getSekey(context));
			map.put("matter_id", taskId);
			// Here the id goes under "log_id" rather than "dp_id", which is the only difference
			// from the task list request.
			map.put("log_id", logId);
			map.put("dp_type", matter_speak);
			Gson gson = new Gson();
			String mapStr = gson.toJson(map);
			packet.setJson(mapStr);
			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
			JobchatIQ prjectProgressBizIQ = xmppBiz.sendPacket(packet);
			if (prjectProgressBizIQ == null) {
				msg.what = CodeConstans.COMMENT_LIST_FAIL;
			} else {
				if (prjectProgressBizIQ.getType() == IQ.Type.RESULT) {

					Bundle bundle = new Bundle();

					ArrayList<Comments> commentsList = new ArrayList<Comments>();
					JSONObject body = new JSONObject(
							prjectProgressBizIQ.getJson());
					if (body.has("is_ok")) {
						String is_ok = body.getString("is_ok");
						if (is_ok.equals("1")) {
							msg.what = CodeConstans.COMMENT_LIST_OK;
							// 成功
							JSONArray array = body.getJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								// 循环取出 获取数组中的每个对象
								JSONObject jsonObject = array.getJSONObject(i);

								Comments comments = new Comments(jsonObject);

								commentsList.add(comments);

							}
						} else {
							msg.what = CodeConstans.COMMENT_LIST_FAIL;
						}
					}
					// As in the task list, an empty list accompanies any RESULT reply that is not
					// a success.
					bundle.putSerializable("comments", commentsList);
					msg.setData(bundle);
				} else {
					msg.what = CodeConstans.COMMENT_LIST_FAIL;
					if (prjectProgressBizIQ.getError().toString()
							.equalsIgnoreCase("conflict(409)")) {
						JobChatLog.d(
								"prjectProgressBizIQ.Type.ERROR: "
										+ prjectProgressBizIQ.getError()
												.toString());
					} else {
						JobChatLog.d(
								"prjectProgressBizIQ.Type.ERROR: "
										+ prjectProgressBizIQ.getError()
												.toString());
					}
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.COMMENT_LIST_FAIL;
			ExceptionUtil.handleException(e);
		} finally {
			handler.sendMessage(msg);
		}

	}

	/**
	 * 评论任务
	 */
	public void commitTaskComment(Handler handler, String taskId,
			String logId, 	String commentcontent, String matter_speak) {

		Message msg = Message.obtain();
		try {

			JobchatIQ packet = new JobchatIQ();// 创建IQ
			// Act "634" posts a new comment, and the reply is checked only for is_ok.
			packet.setAct("634");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("sekey", Account.getSekey(context));
			map.put("matter_id", taskId);
			map.put("dp_type", matter_speak);
			// "matter_speak" 类型用 log_id，其余用 dp_id
			if("matter_speak".equals(matter_speak)){
				map.put("log_id", logId);
			}else{
				// Any other type, including a null one, sends the id as "dp_id"; for example
				// "matter_speak" yields log_id while "file" yields dp_id.
				map.put("dp_id", logId);
			}
			map.put("content", commentcontent);// 评论内容
			Gson gson = new Gson();
			String mapStr = gson.toJson(map);
			packet.setJson(mapStr);

			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);// 创建biz
			JobchatIQ prjectProgressBizIQ = xmppBiz.sendPacket(packet);// 发送请求
			if (prjectProgressBizIQ == null) {
				msg.what = CodeConstans.COMMENT_COMMIT_FAIL;
			} else {

				if (prjectProgressBizIQ.getType() == IQ.Type.RESULT) {
					// 有返回值信息
					Bundle bundle = new Bundle();
					JSONObject body = new JSONObject(
							prjectProgressBizIQ.getJson());

					if (body.has("is_ok")) {

						String is_ok = body.getString("is_ok");
						if (is_ok.equals("1")) {
							msg.what = CodeConstans.COMMENT_COMMIT_OK;
						} else {
							msg.what = CodeConstans.COMMENT_COMMIT_FAIL;
						}
					}
					// The bundle stays empty, so the handler learns only the OK or FAIL code from
					// a commit.
					msg.setData(bundle);

				} else {
					msg.what = CodeConstans.COMMENT_COMMIT_FAIL;

					if (prjectProgressBizIQ.getError().toString()
							.equalsIgnoreCase("conflict(409)")) {
						JobChatLog.d(
								"prjectProgressBizIQ.Type.ERROR: "
										+ prjectProgressBizIQ.getError()
												.toString());
					} else {
						JobChatLog.d(
								"prjectProgressBizIQ.Type.ERROR: "
										+ prjectProgressBizIQ.getError()
												.toString());
					}
				}

			}

		} catch (Exception e) {
			msg.what = CodeConstans.COMMENT_COMMIT_FAIL;
			ExceptionUtil.handleException(e);
		} finally {

			handler.sendMessage(msg);
		}

	}
	
	/**
	 * 删除评论
	 */
	public void deleteTaskComment(Handler handler, String taskId,String commentId, int position) {

		// The position argument is never sent to the server; it only comes back in the reply
		// bundle on success.
		Message msg = Message.obtain();
		try {

			JobchatIQ packet = new JobchatIQ();// 创建IQ
			// Act "635" with operatype "del" names the comment by "id" and its task by
			// "matter_id".
			packet.setAct("635");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("sekey", Account.getSekey(context));
			map.put("matter_id", taskId);
			map.put("id",commentId);
			map.put("operatype", "del");
			Gson gson = new Gson();
			String mapStr = gson.toJson(map);
			packet.setJson(mapStr);

			XMPPBiz xmppBiz = Factory.newXMPPBiz(context);// 创建biz
			JobchatIQ prjectProgressBizIQ = xmppBiz.sendPacket(packet);// 发送请求
			if (prjectProgressBizIQ == null) {
				msg.what = CodeConstans.COMMENT_DELETE_FAIL;
			} else {

				if (prjectProgressBizIQ.getType() == IQ.Type.RESULT) {
					// 有返回值信息
					Bundle bundle = new Bundle();
					JSONObject body = new JSONObject(
							prjectProgressBizIQ.getJson());

					if (body.has("is_ok")) {

						String is_ok = body.getString("is_ok");
						// Read before the is_ok check; a reply without "info" leaves it null.
						String info = body.has("info") ? body.getString("info") : null;
						bundle.putString("key_data", info);
						if (is_ok.equals("1")) {
							msg.what = CodeConstans.COMMENT_DELETE_OK;
							// Bundle keys overwrite each other, so on success "key_data" holds the
							// int position (position 3 gives getInt of 3) and the info string is
							// gone; on failure it holds the info string, or null.
							bundle.putInt("key_data", position);
						} else {
							msg.what = CodeConstans.COMMENT_DELETE_FAIL;
						}
					}
					// When "is_ok" is missing, the bundle is attached empty and what stays 0.
					msg.setData(bundle);

				} else {
					msg.what = CodeConstans.COMMENT_DELETE_FAIL;

					if (prjectProgressBizIQ.getError().toString()
							.equalsIgnoreCase("conflict(409)")) {
						JobChatLog.d(
								"prjectProgressBizIQ.Type.ERROR: "
										+ prjectProgressBizIQ.getError()
												.toString());
					} else {
						JobChatLog.d(
								"prjectProgressBizIQ.Type.ERROR: "
										+ prjectProgressBizIQ.getError()
												.toString());
					}
				}

			}

		} catch (Exception e) {
			// Parsing failures, such as a reply body that is not JSON, end here with the delete
			// fail code.
			msg.what = CodeConstans.COMMENT_DELETE_FAIL;
			ExceptionUtil.handleException(e);
		} finally {

			// One message reaches the handler per delete call, whatever path was taken.
			handler.sendMessage(msg);
		}

	}

}
