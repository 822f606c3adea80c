/*
 * Stores and sends one-to-one chat messages, using a local content provider for chat rows and an
 * XMPP connection for the network. Every private conversation row is keyed by a group name of the
 * form "<peer id>#<own user id>", so sent and received messages land in the same conversation.
 * Sending runs on a pool thread: the row is inserted with send status "0", the packet goes out,
 * then the same row (matched by group name and packet ID) is set to "1", and the outcome is posted
 * to a caller's Handler. History fetch and server-side deletion use a custom IQ with a JSON
 * payload, and a few roster helpers manage friends.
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
import com.solsazo.jobchat.dao.GroupChatMessageDao;
import com.solsazo.jobchat.dao.GroupChatMessageDao.Properties;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.NetWorkUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.solsazo.jobchat.dao.GroupChatMessageContentProvider.CONTENT_URI;

public class PrivateChatBiz {

    private Context context;
    /**
     * Static, so one MatterBiz is shared by every PrivateChatBiz instance; it is built with the
     * context of whichever instance calls getMatterBiz first.
     */
    private static MatterBiz matterBiz;

    public PrivateChatBiz(Context context) {
        this.context = context;
    }

    /**
     * Creates the shared MatterBiz on first use and returns the same object on later calls, even
     * from other instances.
     */
    public MatterBiz getMatterBiz() {
        if (matterBiz == null) {
            matterBiz = Factory.newMatterBiz(context);
        }
        return matterBiz;
    }

    //接收到私聊消息
    public void insertPriavteChatMessage(Message message) {
        // Keeps only the part of the JID before "@"; a value without "@" is used whole.
        String from = message.getFrom().split("@")[0];
        String from_conference = from + "#" + Account.getUserID(context);
        User user = Factory.newUserBiz(context).getUserById(from);
        String from_leaguer = user.getRealName();
        String to = message.getTo().split("@")[0];
        // Defaults to the local receive time, but a delayed-delivery extension replaces it with
        // the original stamp so offline messages keep their real order.
        long date = System.currentTimeMillis();
        DelayInformation delay = (DelayInformation) message.getExtension("x", "jabber:x:delay");
        if (delay != null) {
            date = delay.getStamp().getTime();
        }
        // 将聊天记录插入本地数据库
        ContentValues values = new ContentValues();
        values.put(Properties.Packet_id.columnName, message.getPacketID());
        values.put(Properties.Group_name.columnName, from_conference);
        values.put(Properties.Body.columnName, message.getBody());
        values.put(Properties.From_conference.columnName, from_conference);
        values.put(Properties.From_leaguer.columnName, from_leaguer);
        values.put(Properties.To.columnName, to);
        values.put(Properties.Date.columnName, date);
        values.put(Properties.Subject.columnName, message.getSubject());
        values
                .put(Properties.Type.columnName, message.getType().toString());
        values.put(Properties.Is_read.columnName, "0");
        values.put(Properties.Send_statu.columnName, "1");
        context.getContentResolver().insert(CONTENT_URI, values);

        // A conversation entry is created only when none exists for this user yet; Begin_time is
        // stored in seconds, not milliseconds.
        if (getMatterBiz().queryPrivateMatter(user) == null) {
            Matter matter = new Matter();
            matter.setBegin_time(String.valueOf(System.currentTimeMillis() / 1000L));
            matter.setMember_list(user.getUserId());
            matter.setUser_id(Account.getUserID(context));
            matter.setLogo(user.getUserAvatar());
            // The room ID uses the same "<peer>#<own id>" form as the group name of the stored
            // rows.
            matter.setRoom_id(user.getUserId() + "#" + Account.getUserID(context));
            matter.setStatus("1");
            matter.setTitle(user.getRealName());
            matter.setType("chat");
            getMatterBiz().insertMatter(matter);
        }
        // Listeners on this action get the conversation key in "from" and the message text in
        // "cmb".
        Intent intent = new Intent("com.solsazo.notify");
        intent.putExtra("type", "message");
        intent.putExtra("from", from_conference);
        intent.putExtra("cmb", message.getBody());
        JobChatApplication.getInstance().sendBroadcast(intent);
    }

    //发送私聊消息时进行数据库操作
    public void insertPrivateChatMessageSending(Message message, String from_string) {
        String to = message.getTo().split("@")[0];
        String from_conference = from_string + "#" + Account.getUserID(context);
        String from_leaguer = Account.getRealName(context);
        long date = System.currentTimeMillis();
        // 将聊天记录插入本地数据库
        ContentValues values = new ContentValues();
        values.put(Properties.Packet_id.columnName, message.getPacketID());
        values.put(Properties.Group_name.columnName, from_conference);
        values.put(Properties.Body.columnName, message.getBody());
        values.put(Properties.From_conference.columnName, from_conference);
        values.put(Properties.From_leaguer.columnName, from_leaguer);
        values.put(Properties.To.columnName, to);
        values.put(Properties.Date.columnName, date);
        values.put(Properties.Subject.columnName, message.getSubject());
        values
                .put(Properties.Type.columnName, message.getType().toString());
        values.put(Properties.Is_read.columnName, "1");
        //状态为正在发送
        values.put(Properties.Send_statu.columnName, "0");
        context.getContentResolver().insert(CONTENT_URI, values);
    }

    //发送私聊消息成功后对数据库进行操作
    public void updataPrivateChatMessageSendSuccess(Message message) {
        String to = message.getTo().split("@")[0];
        String from_conference = to + "#" + Account.getUserID(context);
        String from_leaguer = Account.getRealName(context);
        long date = System.currentTimeMillis();
        // 更新稍后发送为已经发送
        ContentValues values = new ContentValues();
        values.put(Properties.Body.columnName, message.getBody());
        values.put(Properties.From_conference.columnName, from_conference);
        values.put(Properties.From_leaguer.columnName, from_leaguer);
        values.put(Properties.To.columnName, to);
        values.put(Properties.Date.columnName, date);
        values.put(Properties.Subject.columnName, message.getSubject());
        values
                .put(Properties.Type.columnName, message.getType().toString());
        values.put(Properties.Is_read.columnName, "1");
        //发送状态 0 待发送，1已经发送
        values.put(Properties.Send_statu.columnName, "1");
        // Packet ID alone is not used as the key; it is paired with the conversation name.
        String whereClause = Properties.Group_name.columnName + "=?" + " and " + Properties.Packet_id.columnName + "=?";
        String whereArgs[] = new String[]{from_conference, message.getPacketID()};
        context.getContentResolver().update(CONTENT_URI, values, whereClause, whereArgs);
    }

    //发送私聊信息未成功后更新数据库
    public void updataPrivateChatMessageSendFail(GroupChatMessage groupChatMessage) {
        // Writes the entity through the shared DAO rather than the content provider, so the DAO's
        // own key for the entity decides which row changes.
        JobChatService.groupChatDao.update(groupChatMessage);
    }

    /**
     * Builds an in-memory copy of the row that insertPrivateChatMessageSending stores, so the UI
     * can show the message through the Handler. Its Date is taken separately, so it can differ
     * slightly from the stored one, and no send status is set on it.
     */
    public GroupChatMessage getPrivateChatMessageFromMessage(Message message, String from_string) {
        GroupChatMessage groupChatMessage = new GroupChatMessage();
        String from_conference = from_string + "#" + Account.getUserID(context);
        String from_leaguer = Account.getRealName(context);
        String to = message.getTo().split("@")[0];
        long date = System.currentTimeMillis();
        groupChatMessage.setGroup_name(from_conference);
        groupChatMessage.setPacket_id(message.getPacketID());
        groupChatMessage.setBody(message.getBody());
        groupChatMessage.setFrom_conference(from_conference);
        groupChatMessage.setFrom_leaguer(from_leaguer);
        groupChatMessage.setTo(to);
        groupChatMessage.setDate(date);
        groupChatMessage.setSubject(message.getSubject());
        groupChatMessage
                .setType(message.getType().toString());
        groupChatMessage.setIs_read("1");
        return groupChatMessage;
    }

    //接受离线消息
    public void handleOfflineMessage(Message message) {
        String from = message.getFrom().split("@")[0];
        String from_conference = from + "#" + Account.getUserID(context);
        boolean exist = false;
        // 将聊天记录插入本地数据库
        // 根据会话名和消息ID判断是否已经存在相同消息
        String selection = Properties.Group_name.columnName + "=?" + " and " + Properties.Packet_id.columnName + "=?";
        String selectionArgs[] = new String[]{from_conference, message.getPacketID()};
        String[] projection = null;
        String sortOrder = Properties.Id.columnName + " asc ";
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        // Any matching row counts as a duplicate; the cursor is closed whether or not a row was
        // found.
        if (cursor != null && cursor.moveToNext()) {
            exist = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        if (!exist) {
            insertPriavteChatMessage(message);
        }
    }

    /**
     * Runs on JobChatService.netWorkServices and always reports through the handler in the finally
     * block, including on the early returns. The row is inserted before the network checks, so a
     * failed send still leaves a pending row with Send_statu "0". Results: what OK, or FAIL with
     * arg1 1 for no network, 2 for not authenticated, or 4 for an exception.
     */
    public void sendPrivateChatMessage(final Handler handler, final String from_string, final String cmb) {
        JobChatService.netWorkServices.execute(new Runnable() {
            @Override
            public void run() {
                android.os.Message msg = new android.os.Message();
                Bundle bundle = new Bundle();
                // 聊天数据库信息
                try {
                    Message message = new Message();
                    message.setType(Message.Type.chat);
                    message.setTo(from_string + "@" + XMPP.getConnection().getServiceName());
                    message.setFrom(XMPP.getConnection().getUser());
                    message.setBody(cmb);
                    insertPrivateChatMessageSending(message, from_string);
                    // The bundle is attached before the checks, so the no-network and
                    // unauthenticated failures still carry the message under "key_data"; an
                    // exception thrown before this point sends a message without data.
                    bundle.putSerializable("key_data", getPrivateChatMessageFromMessage(message, from_string));
                    msg.setData(bundle);
                    // A network state of 0 is treated as offline, and the packet is not attempted.
                    if (NetWorkUtil.getNetworkState(context) == 0) {
                        msg.what = CodeConstans.SEND_GROUPCHAT_MESSAGE_FAIL;
                        msg.arg1 = 1;
                        return;
                    }
                    if (!XMPP.getConnection().isAuthenticated()) {
                        msg.what = CodeConstans.SEND_GROUPCHAT_MESSAGE_FAIL;
                        msg.arg1 = 2;
                        return;
                    }
                    // The row is marked sent only when sendPacket returns without throwing; any
                    // exception leaves it pending and reports arg1 4.
                    XMPP.getConnection().sendPacket(message);
                    updataPrivateChatMessageSendSuccess(message);
                    msg.what = CodeConstans.SEND_GROUPCHAT_MESSAGE_OK;
                } catch (Exception e) {
                    msg.arg1 = 4;
                    msg.what = CodeConstans.SEND_GROUPCHAT_MESSAGE_FAIL;
                    ExceptionUtil.handleException(e);
                    return;
                } finally {
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 清空聊天会话
     */
    public void clearPrivateChatByGroupName(String group_name) {
        // Deletes every local row of the conversation through the content provider; it does not
        // contact the server.
        String whereClause = Properties.Group_name.columnName + "=?";
        String whereArgs[] = new String[]{group_name};
        context.getContentResolver().delete(CONTENT_URI, whereClause, whereArgs);
    }

    /**
     * Runs on the caller's thread and blocks while the IQ round trip completes, so it should not
     * be called from the UI thread. The request JSON carries the peer IDs ("uids"), the session
     * key ("sekey") and, only when date is non-empty, "btime" as the time to page back from. The
     * handler always receives a message from the finally block.
     */
    public void getPrivateHistoryMessage(Handler handler, String from_string, String date) {
        android.os.Message msg = android.os.Message.obtain();
        try {
            //数据查询
            JobchatIQ jobchatIQ = new JobchatIQ();
            jobchatIQ.setAct("658");
            Map<String, String> packetMap = new HashMap<String, String>();
            packetMap.put("uids", from_string);
            packetMap.put("sekey", Account.getSekey(context));
            if (!TextUtils.isEmpty(date)) {
                packetMap.put("btime", date);
            }
            Gson gson = new Gson();
            String json = gson.toJson(packetMap);
            jobchatIQ.setJson(json);
            XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
            JobchatIQ resultIq = xmppBiz.sendPacket(jobchatIQ);
            // A null reply is reported as a history failure with no data.
            if (resultIq == null) {
                msg.what = CodeConstans.GROUPCHAT_MESSAGE_HISTORY_FAIL;
                return;
            }
            if (resultIq.getType() == IQ.Type.RESULT) {
                Bundle bundle = new Bundle();
                ArrayList<GroupChatMessage> list = new ArrayList<GroupChatMessage>();
                JSONObject jsonObject = new JSONObject(resultIq.getJson());
                // When the reply lacks "is_ok", msg.what keeps its default value, and an empty
                // list is still sorted and put in the bundle.
                if (jsonObject.has("is_ok")) {
                    String is_ok = jsonObject.getString("is_ok");
                    if (is_ok.equals("1")) {
                        msg.what = CodeConstans.GROUPCHAT_MESSAGE_HISTORY_OK;
                        JSONArray jsonArray = jsonObject.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            GroupChatMessage gmc = new GroupChatMessage();
                            if (object.has("message")) {
                                gmc.setBody(object.getString("message"));
                            }
                            if (object.has("messagetime")) {
                                // The server time is in seconds and is stored in milliseconds,
                                // e.g. "12" becomes 12000.
                                gmc.setDate(Long.valueOf(object.getString("messagetime")) * 1000);
                            }
                            // History rows are tagged with from_string itself as the group name,
                            // and this group name is what insertGroupChatMessage uses to look up
                            // local rows.
                            gmc.setGroup_name(from_string);
                            list.add(gmc);
                        }
                    } else {
                        msg.what = CodeConstans.GROUPCHAT_MESSAGE_HISTORY_FAIL;
                    }
                }
                // The list is sorted oldest first, because insertGroupChatMessage works out the
                // overlap with local rows by position in this order.
                Collections.sort(list, new Comparator<GroupChatMessage>() {
                    @Override
                    public int compare(GroupChatMessage lhs, GroupChatMessage rhs) {
                        return Long.compare(lhs.getDate(), rhs.getDate());
                    }
                });
                // Only the rows that were actually inserted are returned under "gcms", not the
                // whole fetched list.
                bundle.putSerializable("gcms", insertGroupChatMessage(list));
                msg.setData(bundle);
            } else {
                // An IQ error reply is a failure in every case; the conflict check changes
                // nothing, since both branches log the same text.
                msg.what = CodeConstans.GROUPCHAT_MESSAGE_HISTORY_FAIL;
                if (resultIq.getError().toString().equalsIgnoreCase("conflict(409)")) {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + resultIq.getError().toString());
                } else {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + resultIq.getError().toString());
                }
            }
        } catch (Exception e) {
            msg.what = CodeConstans.GROUPCHAT_MESSAGE_HISTORY_FAIL;
            ExceptionUtil.handleException(e);
            return;
        } finally {
            handler.sendMessage(msg);
        }
    }

    /**
     * 插入历史记录到本地数据库中
     */
    public ArrayList<GroupChatMessage> insertGroupChatMessage(ArrayList<GroupChatMessage> ary_gcm) {
        ArrayList<GroupChatMessage> insertedMessages = new ArrayList<GroupChatMessage>();
        try {
            if (ary_gcm.size() > 0) {
                GroupChatMessage gcm = queryGroupChatMessageFirstOne(ary_gcm.get(0).getGroup_name());
                if (gcm != null) {
                    int count = ary_gcm.size();
                    for (int i = ary_gcm.size() - 1; i >= 0; i--) {
                        if (ary_gcm.get(i).getBody().equals(gcm.getBody())) {
                            count = i;
                            break;
                        }
                    }
                    for (int k = 0; k < count; k++) {
                        GroupChatMessage gcm_insert = ary_gcm.get(k);
                        JobChatService.groupChatDao.insert(gcm_insert);
                        insertedMessages.add(gcm_insert);
                    }
                } else {
                    for (int i = 0; i < ary_gcm.size(); i++) {
                        JobChatService.groupChatDao.insert(ary_gcm.get(i));
                    }
                    insertedMessages.addAll(ary_gcm);
                }
            }
        } catch (Exception e) {
            ExceptionUtil.handleException(e);
            return insertedMessages;
        }
        return insertedMessages;
    }

    /**
     * Returns the oldest row of the conversation, or null if it has none. The "LIMIT 1" is
     * appended to the ORDER BY text because the provider query has no separate limit argument.
     * readEntity at offset 0 expects the null projection to return the columns in the DAO's own
     * order.
     */
    public GroupChatMessage queryGroupChatMessageFirstOne(String group_name) {
        final String[] projection = null;
        String selection = Properties.Group_name.columnName + "=?";
        String selectionArgs[] = new String[]{group_name};
        String sortOrder = Properties.Date.columnName + " ASC LIMIT 1";
        GroupChatMessage groupChatMessage = null;
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        GroupChatMessageDao groupChatDao = JobChatService.groupChatDao;
        if (cursor.moveToFirst()) {
            groupChatMessage = groupChatDao.readEntity(cursor, 0);
        }
        cursor.close();
        return groupChatMessage;
    }

    /**
     * Asks the server to delete the history for the given peer IDs and reports through the handler
     * from the finally block. On a RESULT reply the server's "info" text, or null, goes under
     * "key_data", and is_ok "1" means success. A reply without "is_ok" leaves msg.what at its
     * default value. Local rows are not touched here; clearPrivateChatByGroupName does that.
     */
    public void deletePrivateChatHistory(Handler handler, String from_string) {
        android.os.Message msg = android.os.Message.obtain();
        try {
            JobchatIQ jobchatIQ = new JobchatIQ();
            jobchatIQ.setAct("671");
            Map<String, String> packetMap = new HashMap<String, String>();
            packetMap.put("sekey", Account.getSekey(context));
            packetMap.put("uids", from_string);
            Gson gson = new Gson();
            String json = gson.toJson(packetMap);
            jobchatIQ.setJson(json);
            XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
            JobchatIQ resultIq = xmppBiz.sendPacket(jobchatIQ);
            if (resultIq == null) {
                msg.what = CodeConstans.DELETE_CHAT_HISTORY_FAIL;
                return;
            }
            if (resultIq.getType() == IQ.Type.RESULT) {
                Bundle bundle = new Bundle();
                JSONObject jsonObject = new JSONObject(resultIq.getJson());
                if (jsonObject.has("is_ok")) {
                    String is_ok = jsonObject.getString("is_ok");
                    bundle.putString("key_data", jsonObject.has("info") ? jsonObject.getString("info") : null);
                    if (is_ok.equals("1")) {
                        msg.what = CodeConstans.DELETE_CHAT_HISTORY_OK;
                    } else {
                        msg.what = CodeConstans.DELETE_CHAT_HISTORY_FAIL;
                    }
                }
                msg.setData(bundle);
            } else {
                msg.what = CodeConstans.DELETE_CHAT_HISTORY_FAIL;
                if (resultIq.getError().toString().equalsIgnoreCase("conflict(409)")) {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + resultIq.getError().toString());
                } else {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: " + resultIq.getError().toString());
                }
            }
        } catch (Exception e) {
            msg.what = CodeConstans.DELETE_CHAT_HISTORY_FAIL;
            ExceptionUtil.handleException(e);
            return;
        } finally {
            handler.sendMessage(msg);
        }
    }

    /**
     * 添加好友
     */
    public boolean addUser(Roster roster, String userName, String name) {
        // Adds userName at the connection's service domain to the roster with no groups; any
        // exception is logged and reported as false.
        try {
            roster.createEntry(userName + "@"
                    + XMPP.getConnection().getServiceName(), name, null);
            return true;
        } catch (Exception e) {
            ExceptionUtil.handleException(e);
            return false;
        }
    }

    /**
     * 得到所有好友
     */
    public ConcurrentHashMap<String, RosterEntry> getAllEntries(Roster roster) {
        // Keys each roster entry by the part of its JID before "@", so entries with the same local
        // part on different domains overwrite each other. A null roster gives an empty map.
        ConcurrentHashMap<String, RosterEntry> map = new ConcurrentHashMap<String, RosterEntry>();
        if (roster != null) {
            Collection<RosterEntry> rosterEntry = roster.getEntries();
            Iterator<RosterEntry> i = rosterEntry.iterator();
            RosterEntry entry;
            while (i.hasNext()) {
                entry = i.next();
                String user = entry.getUser().split("@")[0];
                map.put(user, entry);
            }
        }
        return map;
    }

    // 接受添加好友请求
    public void agreePresence(Packet packet) {
        // Accepts a subscription request by answering the sender with a "subscribed" presence over
        // the current connection.
        Presence presencePacket = new Presence(Presence.Type.subscribed);
        presencePacket.setTo(packet.getFrom());
        XMPP.getConnection().sendPacket(presencePacket);
    }
}
