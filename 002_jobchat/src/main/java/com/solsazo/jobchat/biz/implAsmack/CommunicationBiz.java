/*
 * Stores and retrieves group chat messages for the chat screen, and carries out the related server
 * calls. Reads and writes go through GroupChatMessageContentProvider, with rows decoded or saved
 * by the shared JobChatService.groupChatDao. Smack Message packets are turned into rows by parsing
 * their room and sender JIDs. An outgoing message is first saved with send status "0" by
 * insertGroupChatMessageSending. When the room echoes a packet with the same group and packet id,
 * insertGroupChatMessage finds the existing row and calls updataGroupChatMessageSendSuccess to set
 * status "1". Each network method posts one android.os.Message to the caller's Handler from a
 * finally block, with the outcome in what and details in arg1 or a Bundle.
 */
package com.solsazo.jobchat.biz.implAsmack;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.dao.GroupChatMessageContentProvider;
import com.solsazo.jobchat.dao.GroupChatMessageDao;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.http.HttpCreater;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.NetWorkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 即聊主界面 Biz_Impl
 *
 */
public class CommunicationBiz{

	/**
	 * Room used by the current sendMessage run; each run reassigns it from
	 * JobChatService.multiUserChats or from a fresh join, so it holds whichever room was used
	 * last.
	 */
	MultiUserChat groupChat = null;
	/**
	 * Source of the content resolver, the Account lookups and the XMPPBiz instances used by every
	 * method.
	 */
	private Context context;

	public CommunicationBiz(Context context)
	{
		this.context = context;
	}

	/**
	 * 查询当前项目的前N条数据
	 * @param roomJid
	 * @return
	 */
	public  LinkedList<GroupChatMessage> queryGroupChatMessageLast100(String roomJid)
	{
		// Builds the list oldest-first: the query returns the 100 newest rows newest-first, and
		// addFirst reverses them. For example, rows dated 30, 20, 10 are read in that order and
		// end up as [10, 20, 30].
		LinkedList<GroupChatMessage> data = new LinkedList<GroupChatMessage>();
		String[] columns = null;
		String selection = GroupChatMessageDao.Properties.Group_name.columnName+"=?";
		String[] selectionArgs = new String[]{roomJid};
		// The LIMIT is appended to the sort string, so it only takes effect because the provider
		// places this text at the end of its ORDER BY clause.
		String sortOrder = GroupChatMessageDao.Properties.Date.columnName+" DESC LIMIT 100";
		Cursor cursor = context.getContentResolver().query(GroupChatMessageContentProvider.CONTENT_URI,columns,selection,selectionArgs,sortOrder);
		GroupChatMessageDao groupChatDao = JobChatService.groupChatDao;
		if(cursor!=null){

			while(cursor.moveToNext())
			{
				// readEntity with offset 0 expects the DAO's column layout from index 0 onward,
				// which the null projection (all columns) supplies.
				GroupChatMessage groupChatMessage = groupChatDao.readEntity(cursor, 0);
				data.addFirst(groupChatMessage);
			}
			cursor.close();
		}else{
			// A null cursor yields an empty list rather than null, so callers can iterate without
			// a check.
			data = new LinkedList<GroupChatMessage>();
		}
		return data;
	}


	/**
	 *
	 * @param roomJid
	 * @param dateLast
	 * @param limit 当limit为0的时候，查询大于dateLast之后的数据
	 * @return
	 */
	public  LinkedList<GroupChatMessage> queryGroupChatMessageLastByDate(String roomJid, long dateLast,int limit)
	{
		// The two limit cases return opposite orders. With limit 0 and dateLast 10, rows 11, 12,
		// 13 are read ascending and addFirst gives [13, 12, 11]. With limit 2 and rows 7, 8, 9,
		// the rows are read as 9, 8 and the result is [8, 9], the two nearest older rows in
		// ascending order.
		LinkedList<GroupChatMessage> data = new LinkedList<GroupChatMessage>();
		String[] columns = null;
		Cursor cursor = null;
		try {

			String selection = "";
			String sortOrder = "";
			// A limit of 0 switches from paging backward (strictly older than dateLast) to
			// fetching everything strictly newer than dateLast, with no row cap.
			if(limit == 0)
			{
				selection = GroupChatMessageDao.Properties.Group_name.columnName+"=?"+" and "+GroupChatMessageDao.Properties.Date.columnName+">?";
				sortOrder = GroupChatMessageDao.Properties.Date.columnName+" ASC ";
			}else
			{
				selection = GroupChatMessageDao.Properties.Group_name.columnName+"=?"+" and "+GroupChatMessageDao.Properties.Date.columnName+"<?";
				sortOrder = GroupChatMessageDao.Properties.Date.columnName+" DESC LIMIT "+limit;
			}
			String[] selectionArgs = new String[]{roomJid,String.valueOf(dateLast)};
			cursor = context.getContentResolver().query(GroupChatMessageContentProvider.CONTENT_URI,columns,selection,selectionArgs,sortOrder);
			GroupChatMessageDao groupChatDao = JobChatService.groupChatDao;
			// Any exception here, including a null cursor, is logged and handled below, and the
			// rows collected so far are returned.
			while(cursor.moveToNext())
			{
				GroupChatMessage groupChatMessage = groupChatDao.readEntity(cursor, 0);
				data.addFirst(groupChatMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionUtil.handleException(e);
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;
	}

	public  LinkedList<GroupChatMessage> queryGroupChatMessageLast(String roomJid,long dateLast)
	{
		// Returns rows strictly newer than dateLast in ascending order: they are read newest-first
		// and addFirst reverses them. For example, rows 13, 12, 11 after dateLast 10 become [11,
		// 12, 13].
		LinkedList<GroupChatMessage> data = new LinkedList<GroupChatMessage>();
		String[] columns = null;
		Cursor cursor = null;
		try {

			String selection = GroupChatMessageDao.Properties.Group_name.columnName+"=?"+" and "+GroupChatMessageDao.Properties.Date.columnName+">?";
			String[] selectionArgs = new String[]{roomJid,String.valueOf(dateLast)};
			String sortOrder = GroupChatMessageDao.Properties.Date.columnName+" DESC ";
			cursor = context.getContentResolver().query(GroupChatMessageContentProvider.CONTENT_URI,columns,selection,selectionArgs,sortOrder);
			GroupChatMessageDao groupChatDao = JobChatService.groupChatDao;

			while(cursor.moveToNext())
			{
				GroupChatMessage groupChatMessage = groupChatDao.readEntity(cursor, 0);
				data.addFirst(groupChatMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionUtil.handleException(e);
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * 根据Jid查询当前组内的最后一条消息
	 * @param roomJid
	 * @return
	 */
	public GroupChatMessage queryGroupChatMessageLastOne(String roomJid)
	{
		// Returns the single newest row of the room, or null when the room has no stored messages.
		String[] columns = null;
		String selection = GroupChatMessageDao.Properties.Group_name.columnName+"=?";
		String[] selectionArgs = new String[]{roomJid};
		String sortOrder = GroupChatMessageDao.Properties.Date.columnName+" DESC LIMIT 1";
		Cursor cursor = context.getContentResolver().query(GroupChatMessageContentProvider.CONTENT_URI,columns,selection,selectionArgs,sortOrder);
		GroupChatMessageDao groupChatDao = JobChatService.groupChatDao;
		GroupChatMessage groupChatMessage = null;
		if(cursor.moveToFirst())
		{
			groupChatMessage = groupChatDao.readEntity(cursor, 0);
		}
		cursor.close();
		return groupChatMessage;
	}

	public ConcurrentHashMap<String, GroupChatMessage>  queryAllGroupChatMessageLastOne()
	{

		// Maps each group name to its newest message for list screens that show a last-message
		// preview per room.
		ConcurrentHashMap<String, GroupChatMessage> map = new ConcurrentHashMap<String, GroupChatMessage>();


		// The correlated subquery keeps a row only when its date equals the maximum date within
		// its own group, using the alias T that the DAO's raw query gives the outer table.
		List<GroupChatMessage> list = JobChatService.groupChatDao.queryRaw(
				"WHERE "+GroupChatMessageDao.Properties.Date.columnName+"=(SELECT MAX("+GroupChatMessageDao.Properties.Date.columnName+") from "
						+ "GROUP_CHAT_MESSAGE"+" WHERE " + GroupChatMessageDao.Properties.Group_name.columnName +" = T."
						+ GroupChatMessageDao.Properties.Group_name.columnName + ")");


		for (GroupChatMessage msg : list) {

			// If two messages in one group share the maximum date, both are returned and the later
			// one in the list overwrites the earlier under that key.
			map.put(msg.getGroup_name(), msg);

		}

		queryGroupChatMessageLastOne("-1");

		return map;
	}

	/**
	 * 同步插入从消息接受接受到的消息
	 * @param message
	 */
	public void insertGroupChatMessage(Message message)
	{
		String[] froms = message.getFrom().split("/");
		String from_conference = froms[0].split("@")[0];
		String from_leaguer = froms[1];
		String to = message.getTo().split("@")[0];
		// The receive time is the default. A delayed-delivery extension, present on replayed room
		// history, replaces it with the original send time.
		long date = System.currentTimeMillis();
		DelayInformation info = (DelayInformation) message.getExtension("x", "jabber:x:delay");
		if(info!=null)
		{
			date = info.getStamp().getTime();
		}
		String[] columns = null;
		String selection = GroupChatMessageDao.Properties.Group_name.columnName+"=?"
				+ " and "+ GroupChatMessageDao.Properties.Packet_id.columnName+"=?";
		// Group name plus packet id identifies a message. A match means this packet is the room's
		// echo of a message already saved by insertGroupChatMessageSending.
		String[] selectionArgs = new String[]{from_conference,message.getPacketID()};
		String sortOrder = GroupChatMessageDao.Properties.Id.columnName+" asc ";
		Cursor cursor = context.getContentResolver().query(GroupChatMessageContentProvider.CONTENT_URI,columns,selection,selectionArgs,sortOrder);
		if(cursor!=null&&cursor.moveToNext())
		{
			cursor.close();
			// Instead of inserting a duplicate, the pending row is refreshed with the echoed
			// content and marked as sent.
			updataGroupChatMessageSendSuccess(message);
		}else{
			cursor.close();
			ContentValues values = new ContentValues();
			values.put(GroupChatMessageDao.Properties.Packet_id.columnName, message.getPacketID());
			values.put(GroupChatMessageDao.Properties.Group_name.columnName, from_conference);
			values.put(GroupChatMessageDao.Properties.Body.columnName, message.getBody());
			values.put(GroupChatMessageDao.Properties.From_conference.columnName, from_conference);
			values.put(GroupChatMessageDao.Properties.From_leaguer.columnName, from_leaguer);
			values.put(GroupChatMessageDao.Properties.To.columnName, to);
			values.put(GroupChatMessageDao.Properties.Date.columnName, date);
			values.put(GroupChatMessageDao.Properties.Subject.columnName, message.getSubject());
			values.put(GroupChatMessageDao.Properties.Type.columnName, message.getType().toString());
			// Messages from others arrive unread, and their send status is "1" because they have
			// already been delivered.
			values.put(GroupChatMessageDao.Properties.Is_read.columnName, "0");
			values.put(GroupChatMessageDao.Properties.Send_statu.columnName, "1");
			context.getContentResolver().insert(GroupChatMessageContentProvider.CONTENT_URI, values);
			//广播通知收到新消息
			Intent intent = new Intent("com.solsazo.notify");
			intent.putExtra("type", "message");
			intent.putExtra("from", from_conference);
			intent.putExtra("cmb", message.getBody());
			JobChatApplication.getInstance().sendBroadcast(intent);
		}
	}


	/**
	 * 先插入即将发送的消息，然后再做进一步的发送状态处理
	 * @param message
	 */
	public void insertGroupChatMessageSending(Message message)
	{
		// For an outgoing packet, the room comes from the recipient JID. From_leaguer stores
		// whatever sendMessage put in from, which is the account's real name. The To column holds
		// the connection's user rather than a room.
		String from = message.getFrom();
		String from_conference = message.getTo().split("@")[0];
		String from_leaguer = from;
		String to = XMPP.getConnection().getUser();
		// A freshly built outgoing message normally has no delay extension, so the local clock
		// time is used.
		long date = System.currentTimeMillis();
		DelayInformation info = (DelayInformation) message.getExtension("x", "jabber:x:delay");
		if(info!=null)
		{
			date = info.getStamp().getTime();
		}
		ContentValues values = new ContentValues();
		values.put(GroupChatMessageDao.Properties.Packet_id.columnName, message.getPacketID());
		values.put(GroupChatMessageDao.Properties.Group_name.columnName, from_conference);
		values.put(GroupChatMessageDao.Properties.Body.columnName, message.getBody());
		values.put(GroupChatMessageDao.Properties.From_conference.columnName, from_conference);
		values.put(GroupChatMessageDao.Properties.From_leaguer.columnName, from_leaguer);
		values.put(GroupChatMessageDao.Properties.To.columnName, to);
		values.put(GroupChatMessageDao.Properties.Date.columnName, date);
		values.put(GroupChatMessageDao.Properties.Subject.columnName, message.getSubject());
		values.put(GroupChatMessageDao.Properties.Type.columnName, message.getType().toString());
		// Own messages are stored as read with send status "0". They stay pending until the room
		// echo reaches insertGroupChatMessage.
		values.put(GroupChatMessageDao.Properties.Is_read.columnName, "1");
		values.put(GroupChatMessageDao.Properties.Send_statu.columnName, "0");
		context.getContentResolver().insert(GroupChatMessageContentProvider.CONTENT_URI, values);
	}

	public void updataGroupChatMessageSendSuccess(Message message)
	{
		// Parses the echoed packet the same way as insertGroupChatMessage, so from_leaguer becomes
		// the room nickname rather than the real name stored at send time.
		String[] froms = message.getFrom().split("/");
		String from_conference = froms[0].split("@")[0];
		String from_leaguer = froms[1];
		String to = message.getTo().split("@")[0];
		long date = System.currentTimeMillis();
		DelayInformation info = (DelayInformation) message.getExtension("x", "jabber:x:delay");
		if(info!=null)
		{
			date = info.getStamp().getTime();
		}
		ContentValues values = new ContentValues();
		values.put(GroupChatMessageDao.Properties.Body.columnName, message.getBody());
		values.put(GroupChatMessageDao.Properties.From_conference.columnName, from_conference);
		values.put(GroupChatMessageDao.Properties.From_leaguer.columnName, from_leaguer);
		values.put(GroupChatMessageDao.Properties.To.columnName, to);
		// The stored date is overwritten with the echo's time, or its delay stamp when present, so
		// the row is re-sorted to the server-side timing.
		values.put(GroupChatMessageDao.Properties.Date.columnName, date);
		values.put(GroupChatMessageDao.Properties.Subject.columnName, message.getSubject());
		values.put(GroupChatMessageDao.Properties.Type.columnName, message.getType().toString());
		values.put(GroupChatMessageDao.Properties.Is_read.columnName, "1");
		values.put(GroupChatMessageDao.Properties.Send_statu.columnName, "1");

		// Only the row with the same room and packet id is updated. If no such row exists, the
		// update changes nothing.
		String where = GroupChatMessageDao.Properties.Group_name.columnName+"=?"
				+ " and "+ GroupChatMessageDao.Properties.Packet_id.columnName+"=?";
		String[] selectionArgs = new String[]{from_conference,message.getPacketID()};
		context.getContentResolver().update(GroupChatMessageContentProvider.CONTENT_URI, values,where,selectionArgs);
	}

	public void updataGroupChatMessageSendFail(GroupChatMessage gcm)
	{
		// Persists the entity as the caller left it, matched by its primary key. Any failure
		// status must already be set on gcm.
		JobChatService.groupChatDao.update(gcm);
	}

	public GroupChatMessage getGroupChatMessageFromMessage(Message message)
	{
		// Mirrors the columns written by insertGroupChatMessageSending so the UI can show the
		// pending message at once. The entity has no database id and no send status set.
		GroupChatMessage gcm = new GroupChatMessage();
		String from = message.getFrom();
		String from_conference = message.getTo().split("@")[0];
		String from_leaguer = from;
		String to = XMPP.getConnection().getUser();
		long date = System.currentTimeMillis();
		DelayInformation info = (DelayInformation) message.getExtension("x", "jabber:x:delay");
		if(info!=null)
		{
			date = info.getStamp().getTime();
		}
		gcm.setGroup_name(from_conference);
		gcm.setPacket_id(message.getPacketID());
		gcm.setBody(message.getBody());
		gcm.setFrom_conference(from_conference);
		gcm.setFrom_leaguer(from_leaguer);
		gcm.setTo(to);
		gcm.setDate(date);
		gcm.setSubject(message.getSubject());
		gcm.setType(message.getType().toString());
		gcm.setIs_read("1");
		return gcm;
	}




	/**
	 * 发送群组内消息
	 * @param handler
	 */
	public void sendMessage(final Handler handler, final String roomJid, final String body)
	{
		// The work runs on the shared network executor. The finally block always posts msg,
		// including after the early return on a failed join. arg1 gives the failure reason: 1
		// means no network, 2 means not authenticated, 3 means the room could not be joined, and 4
		// means an exception.
		JobChatService.netWorkServices.execute(new Runnable() {
			@Override
			public void run() {
				android.os.Message msg = new android.os.Message();
				Bundle bundle = new Bundle();
				try {
					Message message = new Message();
					message.setType(Message.Type.groupchat);
					// The sender is the account's real name rather than a JID. This is the value
					// stored as From_leaguer for pending rows.
					message.setFrom(Account.getRealName(context));
					// The room JID is rebuilt from the bare room name and the connection's service
					// name, for example "room" becomes "room@conference.<service>".
					message.setTo(roomJid+"@conference."+XMPP.getConnection().getServiceName());
					message.setBody(body);
					//添加到本地数据库中
					insertGroupChatMessageSending(message);
					// The bundle carries the new entity whatever the outcome, so the handler can
					// show or mark the message.
					bundle.putSerializable("key_data", getGroupChatMessageFromMessage(message));
					msg.setData(bundle);
					// A network state of 0 is treated as offline.
					if (NetWorkUtil.getNetworkState(context) != 0) {
						if (XMPP.getConnection().isAuthenticated()) {
							// Reuses a room already joined and cached in the shared
							// JobChatService.multiUserChats map, which other code also reads and
							// writes.
							if(JobChatService.multiUserChats.containsKey(roomJid))
							{
								groupChat = JobChatService.multiUserChats.get(roomJid);
							}else{
								groupChat = null;
							}
							if(groupChat == null){
								if (!(JobChatService.multiUserChats.containsKey(roomJid))) {
									XMPPBiz xMPPBiz = Factory.newXMPPBiz(context);
									// Joins the room with the real name as nickname and no
									// password. A null return means the join failed.
									groupChat = xMPPBiz.joinMultiUserChat(Account.getRealName(context), null, roomJid, XMPP.getConnection());
									//加入群聊失败
									if(groupChat == null)
									{
										// Any cached entry for the room is dropped on join
										// failure, so the next send attempts a fresh join.
										if (JobChatService.multiUserChats.containsKey(roomJid)) {
											JobChatService.multiUserChats.remove(roomJid);
										}
										msg.what = CodeConstans.SEND_GROUPCHAT_MESSAGE_FAIL;
										msg.arg1 = 3;
										return;
									}else{
										// A successful join is cached so that later sends skip the
										// join.
										JobChatService.multiUserChats.put(roomJid, groupChat);
									}
								}else{
									groupChat = JobChatService.multiUserChats.get(roomJid);
								}
							}
							// If the send throws, the catch block reports code 4. The local row
							// remains pending.
							groupChat.sendMessage(message);

							// OK only means the packet was handed to the connection. The row turns
							// "sent" later, when the room echo is stored.
							msg.what = CodeConstans.SEND_GROUPCHAT_MESSAGE_OK;
						} else {
							// 验证失败
							msg.what = CodeConstans.SEND_GROUPCHAT_MESSAGE_FAIL;
							msg.arg1 = 2;
						}
					} else {
						// 网络错误
						msg.what = CodeConstans.SEND_GROUPCHAT_MESSAGE_FAIL;
						msg.arg1 = 1;
					}
				} catch (Exception e) {
					msg.arg1 = 4;
					msg.what = CodeConstans.SEND_GROUPCHAT_MESSAGE_FAIL;
					ExceptionUtil.handleException(e);
				} finally {
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * 处理离线消息
	 * 如果存在，那么不处理
	 * @param message
	 */
	public void handleOfflineMessage(Message message)
	{
		// Offline and history packets that are already stored are skipped entirely. Unlike
		// insertGroupChatMessage's own duplicate path, this never calls
		// updataGroupChatMessageSendSuccess.
		String[] froms = message.getFrom().split("/");
		String from_conference = froms[0].split("@")[0];
		String[] columns = null;
		String selection = GroupChatMessageDao.Properties.Group_name.columnName+"=?"
				+ " and "+ GroupChatMessageDao.Properties.Packet_id.columnName+"=?";
		String[] selectionArgs = new String[]{from_conference,message.getPacketID()};
		String sortOrder = GroupChatMessageDao.Properties.Id.columnName+" asc ";
		Cursor cursor = context.getContentResolver().query(GroupChatMessageContentProvider.CONTENT_URI,columns,selection,selectionArgs,sortOrder);
		if(cursor!=null&&cursor.moveToNext())
		{
			//存在就不管
		}else{
			// insertGroupChatMessage repeats the same lookup, so a row stored in between is still
			// not inserted twice.
			insertGroupChatMessage(message);
		}
		cursor.close();
	}

	/**
	 * 查询聊天消息数目
	 * @param roomJid
	 * @return
	 */
	public long queryGroupChatMessageCount(String roomJid)
	{
		// The COUNT(*) projection returns one row with one column. An unknown room counts as 0.
		String[] columns = new String[]{"COUNT(*)"};
		String selection = GroupChatMessageDao.Properties.Group_name.columnName+"=?";
		String[] selectionArgs = new String[]{roomJid};
		String sortOrder = null;
		Cursor cursor = context.getContentResolver().query(GroupChatMessageContentProvider.CONTENT_URI,columns,selection,selectionArgs,sortOrder);
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		cursor.close();
		return count;
	}

	public void deleteGroupChatMessageBefore(String roomJid,long dateStart)
	{
		// Removes only rows strictly older than dateStart. A row dated exactly dateStart is kept.
		String selection = GroupChatMessageDao.Properties.Group_name.columnName+"=?"
				+ " and "+ GroupChatMessageDao.Properties.Date.columnName+"<?";
		String[] selectionArgs = new String[]{roomJid,String.valueOf(dateStart)};
		context.getContentResolver().delete(GroupChatMessageContentProvider.CONTENT_URI, selection, selectionArgs);
	}

	public void deleteGroupChatMessageById(String roomId,long id)
	{
		// Both the room and the id must match, so an id belonging to another room deletes nothing.
		String selection = GroupChatMessageDao.Properties.Group_name.columnName+"=?"
				+ " and "+ GroupChatMessageDao.Properties.Id.columnName+"=?";
		String[] selectionArgs = new String[]{roomId,String.valueOf(id)};
		context.getContentResolver().delete(GroupChatMessageContentProvider.CONTENT_URI, selection, selectionArgs);
	}

	public void deleteGroupChatMessage(GroupChatMessage gcm)
	{
		// Deletes by the entity's key through the DAO, not through the content resolver used by
		// the deletes above.
		JobChatService.groupChatDao.delete(gcm);
	}

	/**
	 * 对于聊天消息 从后台删除聊天消息 每次删除一条
	 * @param handler
	 * @param log_id
	 */
	public void deleteGroupChatMessageFromServer(Handler handler,String log_id){//根据id删除对应的聊天
		// Runs on the calling thread and posts one message in finally. If the reply lacks "is_ok",
		// what keeps the default of 0 from obtain().
		android.os.Message msg = android.os.Message.obtain();
		try {
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("672");
			HashMap<String, String> parameters = new HashMap<String, String>();
			// The request body is a JSON object holding the session key and the server log id of
			// the message to remove.
			parameters.put("sekey", Account.getSekey(context));
			parameters.put("log_id", log_id);
			Gson gson = new Gson();
			String json = gson.toJson(parameters);
			packet.setJson(json);
			XMPPBiz xMPPBiz = Factory.newXMPPBiz(context);
			// A null result means no reply packet was returned, and it is reported as a failure.
			JobchatIQ result = xMPPBiz.sendPacket(packet);
			if (result == null) {
				msg.what = CodeConstans.DELETE_MSG_FROM_SERVER_FAIL;
			} else if (result.getType() == IQ.Type.RESULT) {
				Bundle bundle = new Bundle();
				JSONObject joReturnJO = new JSONObject(result.getJson());
				if (joReturnJO.has("is_ok")) {
					String is_ok = joReturnJO.getString("is_ok");
					// The server's "info" text goes to the handler for both success and refusal. A
					// reply without "info" throws and is reported as a failure.
					bundle.putString("key_data", joReturnJO.getString("info"));
					if (is_ok.equals("1")) {
						// 删除成功
						msg.what = CodeConstans.DELETE_MSG_FROM_SERVER_OK;
					} else {
						// 删除失败
						msg.what = CodeConstans.DELETE_MSG_FROM_SERVER_FAIL;
					}
				}
				msg.setData(bundle);
			} else {
				msg.what = CodeConstans.DELETE_MSG_FROM_SERVER_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				}

			}
		} catch (Exception e) {
			msg.what = CodeConstans.DELETE_MSG_FROM_SERVER_FAIL;
			ExceptionUtil.handleException(e);
		} finally {
			handler.sendMessage(msg);
		}
	}

	/**
	 * 更新消息已读状态 0 是未读 1 是已读
	 * @param msg
	 */
	public void updataMessageIsRead(GroupChatMessage msg){
		// Mutates the caller's entity as well as the stored row, so an in-memory list stays
		// consistent without reloading.
		msg.setIs_read("1");
		JobChatService.groupChatDao.update(msg);
		// 事项列表据此更新未读标记
		context.getContentResolver().notifyChange(GroupChatMessageContentProvider.CONTENT_URI, null);
	}

	/**
	 * 更新聊天界面中 @我 的标志位
	 * @param msg
	 */
	public void updataMessageForAt(GroupChatMessage msg) {
		// Saves whatever @-mention flag the caller has already set on msg. Unlike
		// updataMessageIsRead, no change notification is sent.
		JobChatService.groupChatDao.update(msg);
	}

	/**
	 * 讨论组文件上传
	 * @param handler
	 */
	public void uploadFile(Handler handler,File file ,String type,String matter_id,String log_id,String act_type) {
		// Uploads over HTTP multipart on the calling thread, with credentials in the request
		// parameters. If the JSON lacks "is_ok", what stays 0.
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", Account.getLoginEmail(context));
		params.put("pwd", Account.getLoginPassWord(context));
		params.put("type", type);
		// matter_id is sent under one of two keys depending on type: "matter_id" for matter files
		// and "to_user_id" for private files. Any other type sends neither key.
		if("matter_file".equals(type))
		{
			params.put("matter_id", matter_id);
		}else if("private_file".equals(type))
		{
			params.put("to_user_id", matter_id);
		}
		params.put("act_type", act_type);
		params.put("log_id", log_id);



		Map<String, File> fileMap = new HashMap<String, File>();

		// The file is sent as the form part named "FileData".
		fileMap.put("FileData", file);
		android.os.Message msg = android.os.Message.obtain();
		try {
			JobChatLog.d("*---开始上传--");
			JSONObject jb = HttpCreater.post2Json(HttpCreater.requestWithoutSecretUrl("100", params), new HashMap<String, String>(),fileMap);
			JobChatLog.d("*---上传结束--"+jb.toString());
			if(jb!=null){
				if(jb.has("is_ok")){
					String is_ok = jb.getString("is_ok");
					Bundle bundle = new Bundle();
					if(is_ok.equals("1")){
						//上传成功
						msg.what = CodeConstans.UPLOAD_OK;
						bundle.putString("info", jb.getString("info"));
						bundle.putString("filePath", jb.getString("file_path"));
						bundle.putString("fileName", jb.getString("file_name"));
						// The bundle echoes log_id, act_type and the local path so the handler can
						// match the upload result to the message that triggered it.
						bundle.putString("msgId", log_id);
						bundle.putString("actType", act_type);
						bundle.putString("file", file.getAbsolutePath());
						msg.setData(bundle);
					}else{
						msg.what = CodeConstans.UPLOAD_FAIL;
					}
				}
			}
		} catch (Exception e) {
			msg.what = CodeConstans.UPLOAD_FAIL;
			ExceptionUtil.handleException(e);
		}finally{
			handler.sendMessage(msg);
		}
	}

	/**
	 * 收藏消息
	 * @param handler
	 */
	public void collectMessage(Handler handler,String matter_id,String id) {
		// Shares request code "220" with deleteCollect. The "opertype" value decides between
		// collecting and removing a collected message.
		android.os.Message msg = android.os.Message.obtain();
		try {
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("220");
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("matter_id", matter_id);
			parameters.put("sekey", Account.getSekey(context));
			parameters.put("id", id);
			parameters.put("opertype", "matter_speak");
			Gson gson = new Gson();
			String json = gson.toJson(parameters);
			packet.setJson(json);
			JobchatIQ result;
			XMPPBiz xMPPBiz = Factory.newXMPPBiz(context);
			result = xMPPBiz.sendPacket(packet);
			if (result == null) {
				msg.what = CodeConstans.COLLECT_GROUPCHAT_MESSAGE_FAIL;
			} else if (result.getType() == IQ.Type.RESULT) {
				Bundle bundle = new Bundle();
				JSONObject joReturnJO = new JSONObject(result.getJson());
				// "info" is read before "is_ok" is checked, so a reply without "info" throws and
				// is reported as a collect failure.
				bundle.putSerializable("key_data", joReturnJO.getString("info"));
				if (joReturnJO.has("is_ok")) {
					if (joReturnJO.getString("is_ok").equals("1")) {
						//收藏成功
						msg.what = CodeConstans.COLLECT_GROUPCHAT_MESSAGE_OK;
					} else {
						//收藏失败
						msg.what = CodeConstans.COLLECT_GROUPCHAT_MESSAGE_FAIL;
					}
				}
				msg.setData(bundle);
			} else {
				msg.what = CodeConstans.COLLECT_GROUPCHAT_MESSAGE_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				}

			}

		} catch (Exception e) {
			msg.what = CodeConstans.COLLECT_GROUPCHAT_MESSAGE_FAIL;
			ExceptionUtil.handleException(e);
		}finally {
			handler.sendMessage(msg);
		}
	}

	/**
	 * 取消收藏
	 * @param handler
	 */
	public void deleteCollect(Handler handler,String matter_id,String id) {
		// Same request as collectMessage but with opertype "del". It runs on the calling thread
		// and posts one message in finally.
		android.os.Message msg = android.os.Message.obtain();
		try {
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("220");
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("matter_id", matter_id);
			parameters.put("sekey", Account.getSekey(context));
			parameters.put("id", id);
			parameters.put("opertype", "del");
			Gson gson = new Gson();
			String json = gson.toJson(parameters);
			packet.setJson(json);
			JobchatIQ result;
			XMPPBiz xMPPBiz = Factory.newXMPPBiz(context);
			result = xMPPBiz.sendPacket(packet);
			if (result == null) {
				msg.what = CodeConstans.DELETE_COLLECT_FAIL;
			} else if (result.getType() == IQ.Type.RESULT) {
				Bundle bundle = new Bundle();
				ArrayList<User> list_friend = new ArrayList<User>();
				JSONObject joReturnJO = new JSONObject(result.getJson());
				if (joReturnJO.has("is_ok")) {
					if (joReturnJO.getString("is_ok").equals("1")) {
						//取消收藏成功
						msg.what = CodeConstans.DELETE_COLLECT_OK;
					} else {
						//取消收藏失败
						msg.what = CodeConstans.DELETE_COLLECT_FAIL;
					}
				}
				// The bundle always carries an empty User list under "key_data". The server reply
				// only sets the outcome code.
				bundle.putSerializable("key_data", list_friend);
				msg.setData(bundle);
			} else {
				msg.what = CodeConstans.DELETE_COLLECT_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				}

			}

		} catch (Exception e) {
			msg.what = CodeConstans.DELETE_COLLECT_FAIL;
			ExceptionUtil.handleException(e);
		}finally {
			handler.sendMessage(msg);
		}
	}

	/**
	 * 获取历史聊天记录
	 * @param handler
	 */
	public void getHistoryMessage(Handler handler,String id,String date) {
		// Fetches server history for a matter. "btime" is sent only when date is non-empty, so an
		// empty date requests without a time bound.
		android.os.Message msg = android.os.Message.obtain();
		try {
			JobchatIQ packet = new JobchatIQ();
			packet.setAct("643");
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("matter_id", id);
			parameters.put("sekey", Account.getSekey(context));
			if(!TextUtils.isEmpty(date)){
				parameters.put("btime", date);
			}
			Gson gson = new Gson();
			String json = gson.toJson(parameters);
			packet.setJson(json);
			XMPPBiz xMPPBiz = Factory.newXMPPBiz(context);
			JobchatIQ result = xMPPBiz.sendPacket(packet);
			if (result == null) {
				msg.what = CodeConstans.GROUPCHAT_MESSAGE_HISTORY_FAIL;
			} else if (result.getType() == IQ.Type.RESULT) {
				Bundle bundle = new Bundle();
				ArrayList<GroupChatMessage> messages = new ArrayList<GroupChatMessage>();
				JSONObject joReturnJO = new JSONObject(result.getJson());
				if (joReturnJO.has("is_ok")) {
					String is_ok = joReturnJO.getString("is_ok");
					if (is_ok.equals("1")) {
						msg.what = CodeConstans.GROUPCHAT_MESSAGE_HISTORY_OK;

						JSONArray list_messageJA = joReturnJO.getJSONArray("list");
						for (int i = 0; i < list_messageJA.length(); i++) {
							JSONObject messageJson = list_messageJA.getJSONObject(i);
							// Built entities hold only the body, date and group name. They have no
							// packet id or sender, so later duplicate checks rely on the id inside
							// the body.
							GroupChatMessage gcm = new GroupChatMessage();
							if(messageJson.has("message"))
							{
								gcm.setBody(messageJson.getString("message"));
							}
							if(messageJson.has("messagetime"))
							{
								// messagetime is in seconds and is stored in milliseconds. For
								// example, "12" becomes 12000. A non-numeric value throws and the
								// whole call fails.
								gcm.setDate(Long.valueOf(messageJson.getString("messagetime"))*1000);
							}
							//设置项目id
							gcm.setGroup_name(id);
							messages.add(gcm);
						}
					} else {
						// 获取失败
						msg.what = CodeConstans.GROUPCHAT_MESSAGE_HISTORY_FAIL;
					}
				}
				// Sorting ascending by date is required: insertGroupChatMessage(ArrayList) assumes
				// oldest-first order when it cuts the list at the locally stored oldest message.
				Collections.sort(messages, new Comparator<GroupChatMessage>() {
					@Override
					public int compare(GroupChatMessage lhs, GroupChatMessage rhs) {
						return Long.compare(lhs.getDate(), rhs.getDate());
					}
				});

				//存入本地数据库，返回新插入的消息
				ArrayList<GroupChatMessage> list = insertGroupChatMessage(messages);

				bundle.putSerializable("gcms", list);

				msg.setData(bundle);

			} else {
				msg.what = CodeConstans.GROUPCHAT_MESSAGE_HISTORY_FAIL;
				if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				} else {
					JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + result.getError().toString());
				}

			}

		} catch (Exception e) {
			msg.what = CodeConstans.GROUPCHAT_MESSAGE_HISTORY_FAIL;
			ExceptionUtil.handleException(e);
		}finally {
			handler.sendMessage(msg);
		}
	}

	/**
	 * 插入历史消息，返回实际插入的消息
	 * @param groupChatMessages
	 */
	public ArrayList<GroupChatMessage> insertGroupChatMessage(ArrayList<GroupChatMessage> groupChatMessages)
	{
		// Assumes every entry belongs to the room of the first entry and that the list is sorted
		// oldest-first. The result holds only the rows actually inserted.
		ArrayList<GroupChatMessage> list = new ArrayList<GroupChatMessage>();
		try {
			if(groupChatMessages.size()>0)
			{
				// The oldest locally stored message marks where server history overlaps local
				// data.
				GroupChatMessage gcm_first = queryGroupChatMessageFirstOne(groupChatMessages.get(0).getGroup_name());

				if(gcm_first!=null)
				{
					ChatMessageBody cmb_first = new ChatMessageBody(gcm_first.getBody());

					//逆向查询到相同的id
					int index = groupChatMessages.size();

					// Searches backward for the server message whose body id equals the local
					// oldest one's. For example, ids [a, b, c, d] with local oldest c give index
					// 2, so only a and b are inserted. With no match, index stays at size and all
					// entries are inserted.
					for (int i = groupChatMessages.size()-1; i >=0; i--) {
						ChatMessageBody cmb  = new ChatMessageBody(groupChatMessages.get(i).getBody());
						if(cmb_first.getId().equals(cmb.getId()))
						{
							index = i;
							break;
						}
					}

					for (int j = 0; j < index; j++) {
						GroupChatMessage gcm = groupChatMessages.get(j);
						// Entries are added to the result one by one, so after an exception the
						// result lists exactly those inserted before it.
						JobChatService.groupChatDao.insert(gcm);
						list.add(gcm);
					}
					return list;

				}else{
					// With no local rows, the whole list is inserted. Here the result is filled
					// only after the loop, so an exception returns an empty list even if some rows
					// were already written.
					for (int i = 0; i < groupChatMessages.size(); i++) {
						JobChatService.groupChatDao.insert(groupChatMessages.get(i));
					}
					list.addAll(groupChatMessages);
					return list;
				}
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(e);
		}
		return list;
	}

	/**
	 * 根据Jid查询当前组内的第一条消息
	 * @param roomJid
	 * @return
	 */
	public GroupChatMessage queryGroupChatMessageFirstOne(String roomJid)
	{
		// Returns the single oldest row of the room, or null when the room is empty.
		String[] columns = null;
		String selection = GroupChatMessageDao.Properties.Group_name.columnName+"=?";
		String[] selectionArgs = new String[]{roomJid};
		String sortOrder = GroupChatMessageDao.Properties.Date.columnName+" ASC LIMIT 1";
		Cursor cursor = context.getContentResolver().query(GroupChatMessageContentProvider.CONTENT_URI,columns,selection,selectionArgs,sortOrder);
		GroupChatMessageDao groupChatDao = JobChatService.groupChatDao;
		GroupChatMessage groupChatMessage = null;
		if(cursor.moveToFirst())
		{
			groupChatMessage = groupChatDao.readEntity(cursor, 0);
		}
		cursor.close();
		return groupChatMessage;
	}

	/**
	 * 根据 内容 模糊查询消息内容
	 * @param body
	 * @return
	 */
	public GroupChatMessage queryGroupChatMessageByBody(String body)
	{
		// Matches across all rooms, with the body wrapped in % wildcards. Any % or _ inside body
		// also acts as a wildcard. Without a sort order, which match is returned depends on the
		// provider's default order. The result is null when nothing matches.
		String[] columns = null;
		String selection = GroupChatMessageDao.Properties.Body.columnName+" like ?";
		String[] selectionArgs = new String[]{"%"+body+"%"};
		String sortOrder = null;
		Cursor cursor = context.getContentResolver().query(GroupChatMessageContentProvider.CONTENT_URI,columns,selection,selectionArgs,sortOrder);
		GroupChatMessageDao groupChatDao = JobChatService.groupChatDao;
		GroupChatMessage groupChatMessage = null;
		if(cursor.moveToFirst())
		{
			groupChatMessage = groupChatDao.readEntity(cursor, 0);
		}
		cursor.close();
		return groupChatMessage;
	}

}
