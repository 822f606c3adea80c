/*
 * Keeps the local store of matters in step with the server and carries out matter actions for the
 * UI. Local reads and some writes go through the ContentResolver at
 * MatterContentProvider.CONTENT_URI and turn rows back into Matter objects with the DAO's
 * readEntity, while other writes call the DAO held in JobChatService directly.
 * getMatterFromServerAndInsert fetches the server list and upserts each entry by room id, and
 * joinRooms opens a group chat for each matter not yet in JobChatService.multiUserChats. The other
 * network methods send a JSON request in a JobchatIQ or an HTTP post and report back by posting
 * one Message to the caller's Handler. The DAO calls need JobChatService's static matterDao and
 * daoSession to be set before any method here runs.
 */
package com.solsazo.jobchat.biz.implAsmack;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.dao.MatterContentProvider;
import com.solsazo.jobchat.dao.MatterDao;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.http.HttpCreater;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;

public class MatterBiz {
    /**
     * Used for every ContentResolver call and for reading the account's sekey, user id, real name
     * and login details.
     */
    private Context context;

    public MatterBiz(Context context) {
        this.context = context;
    }

    /**
     * Copies every column except the id into ContentValues and inserts through the provider, so
     * null fields are stored as null columns rather than skipped, unlike updateMatter.
     */
    public void insertMatter(Matter matter) {
        ContentValues values = new ContentValues();
        values.put(MatterDao.Properties.Room_id.columnName, matter.getRoom_id());
        values.put(MatterDao.Properties.Title.columnName, matter.getTitle());
        values.put(MatterDao.Properties.Change_time.columnName, matter.getChange_time());
        values.put(MatterDao.Properties.Create_time.columnName, matter.getCreate_time());
        values.put(MatterDao.Properties.Begin_time.columnName, matter.getBegin_time());
        values.put(MatterDao.Properties.End_time.columnName, matter.getEnd_time());
        values.put(MatterDao.Properties.Finish_time.columnName, matter.getFinish_time());
        values.put(MatterDao.Properties.User_id.columnName, matter.getUser_id());
        values.put(MatterDao.Properties.Type.columnName, matter.getType());
        values.put(MatterDao.Properties.Status.columnName, matter.getStatus());
        values.put(MatterDao.Properties.Is_star.columnName, matter.getIs_star());
        values.put(MatterDao.Properties.Logo.columnName, matter.getLogo());
        values.put(MatterDao.Properties.Member_list.columnName, matter.getMember_list());
        values.put(MatterDao.Properties.Speak.columnName, matter.getSpeak());
        values.put(MatterDao.Properties.Speakcount.columnName, matter.getSpeakcount());
        context.getContentResolver().insert(MatterContentProvider.CONTENT_URI, values);
    }

    /**
     * Writes through the DAO directly instead of the ContentResolver, so nothing the provider does
     * on insert happens here; getMatterFromServerAndInsert uses it for server entries with no
     * local row yet.
     */
    public void insertMatterNoNotify(Matter matter) {
        MatterDao matterDao = JobChatService.matterDao;
        matterDao.insert(matter);
    }

    /**
     * Clears the whole matter table through the DAO, the row with Room_id "-1" included, without
     * going through the provider.
     */
    public void deleteAllMatter() {
        JobChatService.matterDao.deleteAll();
    }

    /**
     * Deletion goes through the DAO rather than the provider and takes the whole Matter, not a
     * bare id.
     */
    public void deleteMatterById(Matter matter) {
        JobChatService.matterDao.delete(matter);

    }

    /**
     * Reads every row through the provider in its default order; a null cursor yields an empty
     * list, never null.
     */
    public ArrayList<Matter> queryAllMatter() {
        ArrayList<Matter> data = new ArrayList<Matter>();
        String[] projection = null;
        String selection = null;
        String selectionArgs[] = null;
        String sortOrder = null;

        Cursor cursor = context.getContentResolver().query(MatterContentProvider.CONTENT_URI, projection, selection,
                selectionArgs, sortOrder);
        MatterDao matterDao = JobChatService.daoSession.getMatterDao();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Offset 0 means the entity's columns start at the cursor's first column, which
                // holds because the projection is null and so returns all columns in table order.
                Matter matter = matterDao.readEntity(cursor, 0);
                data.add(matter);
            }
            cursor.close();
            return data;
        }
        return data;
    }

    /**
     * Returns the first row whose Room_id equals the argument, or null when the cursor is null or
     * has no rows; getMatterFromServerAndInsert relies on that null to choose insert over update.
     */
    public Matter queryMatterById(String Room_id) {
        String[] projection = null;
        String selection = MatterDao.Properties.Room_id.columnName + " =? ";
        String selectionArgs[] = new String[]{Room_id};
        String sortOrder = null;
        Cursor cursor = context.getContentResolver().query(MatterContentProvider.CONTENT_URI, projection, selection,
                selectionArgs, sortOrder);
        Matter matter = null;
        if (cursor == null) {
            return matter;
        }
        MatterDao matterDao = JobChatService.daoSession.getMatterDao();
        if (cursor.moveToFirst()) {
            matter = matterDao.readEntity(cursor, 0);
        }
        cursor.close();
        return matter;
    }

    /**
     * Filters on the Status column and, only when is_star is non-empty, also on Is_star, newest
     * Begin_time first. For example status "1" with is_star null or "" gives one placeholder and
     * args {"1"}, while is_star "1" adds the second clause and args {"1", "1"}.
     */
    public ArrayList<Matter> queryStatusMatter(String status, String is_star) {
        ArrayList<Matter> data = new ArrayList<Matter>();
        String[] projection = null;
        String selection = MatterDao.Properties.Status.columnName + " =? ";
        String selectionArgs[] = null;
        // The number of placeholders must match selectionArgs, which is why both are built in the
        // same branch.
        if (!TextUtils.isEmpty(is_star)) {
            selection = selection + " and " + MatterDao.Properties.Is_star.columnName + " =? ";
            selectionArgs = new String[]{status, is_star};
        } else {
            selectionArgs = new String[]{status};
        }

        String sortOrder = MatterDao.Properties.Begin_time.columnName + " DESC";
        Cursor cursor = context.getContentResolver().query(MatterContentProvider.CONTENT_URI, projection, selection,
                selectionArgs, sortOrder);
        if (cursor != null) {
            MatterDao matterDao = JobChatService.daoSession.getMatterDao();
            while (cursor.moveToNext()) {
                Matter matter = matterDao.readEntity(cursor, 0);
                data.add(matter);
            }
            cursor.close();
            return data;
        } else {
            data = new ArrayList<Matter>();
            return data;
        }
    }

    /**
     * Returns rows whose Is_star column is "1" in the provider's default order, or an empty list
     * when the cursor is null.
     */
    public ArrayList<Matter> queryAllStarMatter() {
        ArrayList<Matter> data = new ArrayList<Matter>();
        String[] projection = null;
        String selection = MatterDao.Properties.Is_star.columnName + "=? ";
        String selectionArgs[] = new String[]{"1"};
        String sortOrder = null;
        Cursor cursor = context.getContentResolver().query(MatterContentProvider.CONTENT_URI, projection, selection,
                selectionArgs, sortOrder);
        if (cursor != null) {
            MatterDao matterDao = JobChatService.daoSession.getMatterDao();
            while (cursor.moveToNext()) {
                Matter matter = matterDao.readEntity(cursor, 0);
                data.add(matter);
            }
            cursor.close();
            return data;
        } else {
            data = new ArrayList<Matter>();
            return data;
        }
    }

    /**
     * Fetches the matter list for flag via PubSendPacket.getMatters and upserts each entry keyed
     * by room id: an entry with no local row is inserted, an existing one is updated in place. The
     * returned list holds the parsed server entries; it is empty when is_ok is missing or not "1".
     * Unparsable JSON throws to the caller.
     */
    public ArrayList<Matter> getMatterFromServerAndInsert(String flag) throws Exception {
        ArrayList<Matter> matterList = new ArrayList<Matter>();
        String mattersResult = PubSendPacket.getMatters(context, flag);
        JSONObject object = new JSONObject(mattersResult);
        if (object.has("is_ok") && object.getString("is_ok").equals("1")) {
            // 获取任务列表成功
            JSONArray matters = object.getJSONArray("list");
            for (int i = 0; i < matters.length(); i++) {
                JSONObject matterObject = matters.getJSONObject(i);
                Matter matter = new Matter(matterObject);
                // Each entry costs one provider query to decide between insert and update.
                Matter temMatter = queryMatterById(matter.getRoom_id());
                if (temMatter == null) {
                    insertMatterNoNotify(matter);
                } else {
                    // Giving the parsed entity the stored row's id ties the DAO update to that
                    // existing row.
                    matter.setId(temMatter.getId());
                    updateMatterNoNotify(matter);
                }
                matterList.add(matter);
            }
            // 判断是否存在空任务，没有就插入一个
            Matter temMatter = queryMatterById("-1");
            Matter matter = new Matter();
            matter.setRoom_id("-1");
            matter.setStatus("-1");
            if (temMatter == null) {
                insertMatter(matter);
            } else {
                matter.setId(temMatter.getId());
                // updateMatter writes only non-empty fields, so columns this fresh Matter leaves
                // empty keep their stored values.
                updateMatter(matter);
            }
        }
        return matterList;

    }

    // 加入群聊
    public void joinRooms(ArrayList<Matter> matters) {
        // Joins each matter's group chat under the account's real name with no password on the
        // shared XMPP connection, skipping rooms already present in JobChatService.multiUserChats,
        // which is keyed by room id.
        XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
        for (int i = 0; i < matters.size(); i++) {
            Matter matter = matters.get(i);
            if (JobChatService.multiUserChats.containsKey(matter.getRoom_id())) {
                continue;
            }
            MultiUserChat multiUserChat = xmppBiz.joinMultiUserChat(Account.getRealName(context), null,
                    matter.getRoom_id(), XMPP.getConnection());
            // A null result is not stored, so the room is not marked joined and the next call
            // tries it again.
            if (multiUserChat != null) {
                JobChatService.multiUserChats.put(matter.getRoom_id(), multiUserChat);
            }
        }
    }

    /**
     * Writes only fields that are neither null nor empty, so this method cannot clear a column;
     * Room_id and Change_time are never written. For example a Matter holding only room id "r1",
     * id 5 and Is_star "0" updates just the Is_star column. The row is addressed both by the id
     * appended to the URI and by a Room_id where clause; how the two combine is up to the
     * provider.
     */
    public void updateMatter(Matter matter) {
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(matter.getIs_star())) {
            values.put(MatterDao.Properties.Is_star.columnName, matter.getIs_star());
        }
        if (!TextUtils.isEmpty(matter.getCreate_time())) {
            values.put(MatterDao.Properties.Create_time.columnName, matter.getCreate_time());
        }
        if (!TextUtils.isEmpty(matter.getBegin_time())) {
            values.put(MatterDao.Properties.Begin_time.columnName, matter.getBegin_time());
        }
        if (!TextUtils.isEmpty(matter.getEnd_time())) {
            values.put(MatterDao.Properties.End_time.columnName, matter.getEnd_time());
        }
        if (!TextUtils.isEmpty(matter.getFinish_time())) {
            values.put(MatterDao.Properties.Finish_time.columnName, matter.getFinish_time());
        }
        if (!TextUtils.isEmpty(matter.getLogo())) {
            values.put(MatterDao.Properties.Logo.columnName, matter.getLogo());
        }
        if (!TextUtils.isEmpty(matter.getMember_list())) {
            values.put(MatterDao.Properties.Member_list.columnName, matter.getMember_list());
        }
        if (!TextUtils.isEmpty(matter.getSpeak())) {
            values.put(MatterDao.Properties.Speak.columnName, matter.getSpeak());
        }
        if (!TextUtils.isEmpty(matter.getSpeakcount())) {
            values.put(MatterDao.Properties.Speakcount.columnName, matter.getSpeakcount());
        }
        if (!TextUtils.isEmpty(matter.getStatus())) {
            values.put(MatterDao.Properties.Status.columnName, matter.getStatus());
        }
        if (!TextUtils.isEmpty(matter.getTitle())) {
            values.put(MatterDao.Properties.Title.columnName, matter.getTitle());
        }
        if (!TextUtils.isEmpty(matter.getType())) {
            values.put(MatterDao.Properties.Type.columnName, matter.getType());
        }
        if (!TextUtils.isEmpty(matter.getUser_id())) {
            values.put(MatterDao.Properties.User_id.columnName, matter.getUser_id());
        }
        String where = MatterDao.Properties.Room_id.columnName + "=? ";
        String[] selectionArgs = new String[]{matter.getRoom_id()};
        Uri uri = ContentUris.withAppendedId(MatterContentProvider.CONTENT_URI, matter.getId());
        context.getContentResolver().update(uri, values, where, selectionArgs);
    }

    /**
     * Goes through the DAO rather than the provider, so the empty-field filtering of updateMatter
     * does not apply here.
     */
    public void updateMatterNoNotify(Matter matter) {
        MatterDao matterDao = JobChatService.matterDao;
        matterDao.update(matter);
    }

    /**
     * Looks up the matter of Type "chat" whose Room_id is the other user's id, "#", then the
     * logged-in user's id. For example user 12 seen by account 34 matches Room_id "12#34" only,
     * not "34#12". Returns the first match or null.
     */
    public Matter queryPrivateMatter(User user) {
        String[] projection = null;
        String selection = MatterDao.Properties.Room_id.columnName + "=?" + " and " + MatterDao.Properties.Type.columnName + "=?";
        String[] selectionArgs = new String[]{user.getUserId() + "#" + Account.getUserID(context), "chat"};
        String sortOrder = null;
        Cursor cursor = context.getContentResolver().query(MatterContentProvider.CONTENT_URI, projection, selection,
                selectionArgs, sortOrder);
        Matter matter = null;

        MatterDao matterDao = JobChatService.matterDao;
        if (cursor.moveToFirst()) {
            matter = matterDao.readEntity(cursor, 0);
        }
        cursor.close();
        return matter;
    }

    /**
     * 修改项目名称
     */
    public void changeMatterTitle(Handler handler, String title, String room_id) {
        // Sends act "602" with the sekey, new title, iscreate "0" and is_effect "1", plus id only
        // when room_id is non-null. Whatever happens, the finally block posts one Message:
        // MATTER_CHANGE_TITLE_OK with the title under "key_data" on is_ok "1",
        // MATTER_CHANGE_TITLE_FAIL otherwise.
        Message msg = Message.obtain();
        try {
            JobchatIQ xmppRequest = new JobchatIQ();
            xmppRequest.setAct("602");
            HashMap<String, String> map = new HashMap<>();
            map.put("sekey", Account.getSekey(context));
            map.put("title", title);

            map.put("iscreate", "0");
            map.put("is_effect", "1");
            if (room_id != null) {
                map.put("id", room_id);
            }
            Gson gson = new Gson();
            String str = gson.toJson(map);
            xmppRequest.setJson(str);
            XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
            JobchatIQ prjectProgressBizIQ = xmppBiz.sendPacket(xmppRequest);
            if (prjectProgressBizIQ == null) {
                msg.what = CodeConstans.MATTER_CHANGE_TITLE_FAIL;
            } else if (prjectProgressBizIQ.getType() == IQ.Type.RESULT) {
                Bundle data = new Bundle();
                JSONObject object = new JSONObject(prjectProgressBizIQ.getJson());
                // If a RESULT reply lacks is_ok, neither code is set, so msg.what keeps its
                // initial value and the Handler gets an empty Bundle.
                if (object.has("is_ok")) {
                    if (object.getString("is_ok").equals("1")) {
                        msg.what = CodeConstans.MATTER_CHANGE_TITLE_OK;
                        data.putString("key_data", title);
                    } else {
                        msg.what = CodeConstans.MATTER_CHANGE_TITLE_FAIL;
                    }
                }
                msg.setData(data);
            } else {
                // An IQ error reply counts as a failure; the error text is only logged.
                msg.what = CodeConstans.MATTER_CHANGE_TITLE_FAIL;
                if (prjectProgressBizIQ.getError().toString().equalsIgnoreCase("conflict(409)")) {
                    JobChatLog.d("prjectProgressBizIQ.Type.ERROR: " + prjectProgressBizIQ.getError().toString());
                } else {
                    JobChatLog.d("prjectProgressBizIQ.Type.ERROR: " + prjectProgressBizIQ.getError().toString());
                }
            }
        } catch (Exception e) {
            msg.what = CodeConstans.MATTER_CHANGE_TITLE_FAIL;
            ExceptionUtil.handleException(e);
        } finally {
            handler.sendMessage(msg);
        }
    }

    /**
     * 修改任务图像
     */
    public void changeMatterIcon(Handler handler, String path, String room_id) {
        // Same act "602" request as changeMatterTitle but carrying the image path under "img"
        // instead of a title; on is_ok "1" the path comes back under "key_data" with
        // MATTER_CHANGE_ICON_OK.
        Message msg = Message.obtain();
        try {
            JobchatIQ xmppRequest = new JobchatIQ();
            xmppRequest.setAct("602");
            HashMap<String, String> map = new HashMap<>();
            map.put("sekey", Account.getSekey(context));

            map.put("iscreate", "0");
            map.put("is_effect", "1");
            map.put("img", path);
            if (room_id != null) {
                map.put("id", room_id);
            }
            Gson gson = new Gson();
            String str = gson.toJson(map);
            xmppRequest.setJson(str);
            XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
            JobchatIQ prjectProgressBizIQ = xmppBiz.sendPacket(xmppRequest);
            if (prjectProgressBizIQ == null) {
                msg.what = CodeConstans.MATTER_CHANGE_ICON_FAIL;
            } else if (prjectProgressBizIQ.getType() == IQ.Type.RESULT) {
                Bundle data = new Bundle();
                JSONObject object = new JSONObject(prjectProgressBizIQ.getJson());
                // As in changeMatterTitle, a RESULT reply without is_ok leaves msg.what at its
                // initial value.
                if (object.has("is_ok")) {
                    if (object.getString("is_ok").equals("1")) {
                        msg.what = CodeConstans.MATTER_CHANGE_ICON_OK;
                        data.putString("key_data", path);
                    } else {
                        msg.what = CodeConstans.MATTER_CHANGE_ICON_FAIL;
                    }
                }
                msg.setData(data);
            } else {
                msg.what = CodeConstans.MATTER_CHANGE_ICON_FAIL;
                if (prjectProgressBizIQ.getError().toString().equalsIgnoreCase("conflict(409)")) {
                    JobChatLog.d("prjectProgressBizIQ.Type.ERROR: " + prjectProgressBizIQ.getError().toString());
                } else {
                    JobChatLog.d("prjectProgressBizIQ.Type.ERROR: " + prjectProgressBizIQ.getError().toString());
                }
            }
        } catch (Exception e) {
            msg.what = CodeConstans.MATTER_CHANGE_ICON_FAIL;
            ExceptionUtil.handleException(e);
        } finally {
            handler.sendMessage(msg);
        }
    }

    /**
     * 使用http上传文件。
     */
    public void uploadFile(Handler handler, File file, String matter_id) {
        // Login email, password, type "attachment" and the matter id go into params, from which
        // HttpCreater builds the request URL for code "100"; the file itself is posted under the
        // name "FileData" with an empty form-field map.
        Map<String,String> params = new HashMap<String, String>();
        params.put("email", Account.getLoginEmail(context));
        params.put("pwd", Account.getLoginPassWord(context));
        params.put("type", "attachment");
        params.put("matter_id", matter_id);
        Map<String,File> files = new HashMap<String,File>();
        files.put("FileData",file);

        Message msg = Message.obtain();
        try {
            JobChatLog.d("*---开始上传--");
            String url = HttpCreater.requestWithoutSecretUrl("100",
                    params);
            JSONObject object = HttpCreater.post2Json(url,
                    new HashMap<>(), files);
            JobChatLog.d("*---上传结束--" + object.toString());
            // On is_ok "1" the Bundle gets the server's info, the stored path from "img" and the
            // name from "file_name"; if any of these keys is absent getString throws, which lands
            // in the catch as UPLOAD_FAIL. A reply without is_ok leaves msg.what at its initial
            // value.
            if (object != null && object.has("is_ok")) {
                String is_ok = object.getString("is_ok");
                Bundle data= new Bundle();
                if (is_ok.equals("1")) {
                    msg.what = CodeConstans.UPLOAD_OK;
                    data.putString("info",object.getString("info"));
                    data.putString("filePath",object.getString("img"));
                    data.putString("fileName",object.getString("file_name"));
                    msg.setData(data);
                } else {
                    msg.what = CodeConstans.UPLOAD_FAIL;
                }
            }
        } catch (Exception e) {
            msg.what = CodeConstans.UPLOAD_FAIL;
            ExceptionUtil.handleException(e);
        } finally {
            // One message reaches the handler on every path, including after an exception.
            handler.sendMessage(msg);
        }
    }


    /**
     * 删除并退出任务
     */
    public void quitAndDeleteMatter(Handler handler, String room_id, String user_id) {
        // Sends act "604" with the room id under "id" and the user id. Success and failure share
        // the MATTER_QUIT_MATTER codes with quitMatter, so the Handler tells the two apart by
        // "key_data", which is "delete" here.
        Message msg = Message.obtain();
        try {
            JobchatIQ xmppRequest = new JobchatIQ();
            xmppRequest.setAct("604");
            HashMap<String, String> map = new HashMap<>();
            map.put("sekey", Account.getSekey(context));
            map.put("id", room_id);
            map.put("user_id", user_id);
            Gson gson = new Gson();
            String str = gson.toJson(map);
            xmppRequest.setJson(str);
            XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
            JobchatIQ prjectProgressBizIQ = xmppBiz.sendPacket(xmppRequest);
            if (prjectProgressBizIQ == null) {
                msg.what = CodeConstans.MATTER_QUIT_MATTER_FAIL;
            } else if (prjectProgressBizIQ.getType() == IQ.Type.RESULT) {
                Bundle data = new Bundle();
                JSONObject object = new JSONObject(prjectProgressBizIQ.getJson());
                // A RESULT reply without is_ok sets no code, leaving msg.what at its initial value
                // with an empty Bundle.
                if (object.has("is_ok")) {
                    if (object.getString("is_ok").equals("1")) {
                        msg.what = CodeConstans.MATTER_QUIT_MATTER_OK;
                        data.putString("key_data", "delete");
                    } else {
                        msg.what = CodeConstans.MATTER_QUIT_MATTER_FAIL;
                    }
                }
                msg.setData(data);
            } else {
                msg.what = CodeConstans.MATTER_QUIT_MATTER_FAIL;
                if (prjectProgressBizIQ.getError().toString().equalsIgnoreCase("conflict(409)")) {
                    JobChatLog.d("prjectProgressBizIQ.Type.ERROR: " + prjectProgressBizIQ.getError().toString());
                } else {
                    JobChatLog.d("prjectProgressBizIQ.Type.ERROR: " + prjectProgressBizIQ.getError().toString());
                }
            }
        } catch (Exception e) {
            msg.what = CodeConstans.MATTER_QUIT_MATTER_FAIL;
            ExceptionUtil.handleException(e);
        } finally {
            handler.sendMessage(msg);
        }
    }
    /**
     * 退出任务
     */
    public void quitMatter(Handler handler, String matter_id, String user_id) {
        // Sends act "606" with the id under "matter_id" rather than the "id" key that act "604"
        // uses; on success "key_data" is "quit".
        Message msg = Message.obtain();
        try {
            JobchatIQ xmppRequest = new JobchatIQ();
            xmppRequest.setAct("606");
            HashMap<String, String> map = new HashMap<>();
            map.put("sekey", Account.getSekey(context));
            map.put("matter_id", matter_id);
            map.put("user_id", user_id);
            Gson gson = new Gson();
            String str = gson.toJson(map);
            xmppRequest.setJson(str);
            XMPPBiz xmppBiz = Factory.newXMPPBiz(context);
            JobchatIQ prjectProgressBizIQ = xmppBiz.sendPacket(xmppRequest);
            if (prjectProgressBizIQ == null) {
                msg.what = CodeConstans.MATTER_QUIT_MATTER_FAIL;
            } else if (prjectProgressBizIQ.getType() == IQ.Type.RESULT) {
                Bundle data = new Bundle();
                JSONObject object = new JSONObject(prjectProgressBizIQ.getJson());
                if (object.has("is_ok")) {
                    if (object.getString("is_ok").equals("1")) {
                        msg.what = CodeConstans.MATTER_QUIT_MATTER_OK;
                        data.putString("key_data", "quit");
                    } else {
                        msg.what = CodeConstans.MATTER_QUIT_MATTER_FAIL;
                    }
                }
                msg.setData(data);
            } else {
                msg.what = CodeConstans.MATTER_QUIT_MATTER_FAIL;
                if (prjectProgressBizIQ.getError().toString().equalsIgnoreCase("conflict(409)")) {
                    JobChatLog.d("prjectProgressBizIQ.Type.ERROR: " + prjectProgressBizIQ.getError().toString());
                } else {
                    JobChatLog.d("prjectProgressBizIQ.Type.ERROR: " + prjectProgressBizIQ.getError().toString());
                }
            }
        } catch (Exception e) {
            msg.what = CodeConstans.MATTER_QUIT_MATTER_FAIL;
            ExceptionUtil.handleException(e);
        } finally {
            // The message is posted even when building or sending the request throws, with what
            // set to MATTER_QUIT_MATTER_FAIL.
            handler.sendMessage(msg);
        }
    }
}
