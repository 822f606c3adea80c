/*
 * Sends file requests over XMPP and reports each outcome to an Android Handler. Each public method
 * builds a JobchatIQ with an act code and a JSON body, serialized by Gson from a string map that
 * always carries the account's sekey. It sends the packet through an XMPPBiz from Factory and
 * waits for the reply packet. It then reads the reply JSON for an "is_ok" flag ("1" means success)
 * and optional "info", "data" or "file_list" fields, and turns them into a result code in
 * Message.what and values in the Message's Bundle. The only shared state is the Context; no call
 * order is required, and every method posts exactly one Message from its finally block.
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
import com.solsazo.jobchat.entity.ProjectFile;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the Context, so one instance can serve several screens; each method does a
 * full request/reply round trip on the calling thread and reports only through the Handler it is
 * given, never through a return value.
 */
public class ProjectFileBiz
{
    /**
     * Used for two things only: reading the sekey that authenticates every request, and creating
     * the XMPPBiz that sends it.
     */
    private Context context;

    public ProjectFileBiz(Context context)
    {
        this.context = context;
    }

    /**
     * Requests one page of a matter's file list with act "607" and delivers the parsed entries as
     * an ArrayList<ProjectFile> under "key_data", with MATTER_FILE_LIST_OK or
     * MATTER_FILE_LIST_FAIL as the code; page goes to the server unchanged under the key "p".
     */
    public void getProjectFile(final Handler handler,
            final String matterId, final String page)
    {
        // A message from Message.obtain has what cleared to 0, so a reply that lacks "is_ok"
        // reaches the handler with code 0, matching neither OK nor FAIL.
        Message msg = Message.obtain();

        try
        {
            JobchatIQ packet = new JobchatIQ();
            packet.setAct("607");

            // For matterId "12" and page "2" the map holds three entries, and Gson turns it into
            // one flat JSON object with keys matter_id, sekey and p in HashMap iteration order,
            // which the server must not depend on.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("matter_id", matterId);
            map.put("sekey", Account.getSekey(this.context));
            map.put("p", page);

            Gson gson = new Gson();
            String json = gson.toJson(map);
            packet.setJson(json);

            // A new XMPPBiz is requested on every call; nothing is cached between calls on this
            // object.
            XMPPBiz xmppBiz = Factory.newXMPPBiz(this.context);

            // sendPacket hands back the reply packet directly, so this method does not return
            // until the exchange is over; calling it on the UI thread would block that thread for
            // the whole round trip.
            JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

            // A null reply is treated as a failure; no Bundle is attached, so the handler must not
            // expect "key_data" with this code.
            if (resultPacket == null)
            {
                msg.what = CodeConstans.MATTER_FILE_LIST_FAIL;
            }
            else if (resultPacket.getType() == IQ.Type.RESULT)
            {
                Bundle bb = new Bundle();

                // The list is created before parsing so that a reply whose "is_ok" is not "1", or
                // is missing, still delivers an empty list under "key_data" rather than no value.
                ArrayList<ProjectFile> picList = new ArrayList<ProjectFile>();

                // Malformed JSON throws JSONException here, which the catch block below turns into
                // the fail code.
                JSONObject jsonObject = new JSONObject(resultPacket.getJson());

                if (jsonObject.has("is_ok"))
                {
                    String is_ok = jsonObject.getString("is_ok");

                    // Android's org.json getString coerces a numeric 1 to "1", so the server may
                    // send the flag as a number or a string; any other value, such as "0", counts
                    // as failure.
                    if (is_ok.equals("1"))
                    {
                        msg.what = CodeConstans.MATTER_FILE_LIST_OK;

                        // When "is_ok" is "1", "file_list" is required; if it is missing,
                        // getJSONArray throws, the catch replaces the OK code with FAIL, and the
                        // message goes out without a Bundle.
                        JSONArray files = jsonObject.getJSONArray("file_list");

                        for (int i = 0; i < files.length(); i++)
                        {
                            JSONObject fileJson = files.getJSONObject(i);

                            // Each array element is parsed by the ProjectFile constructor; one bad
                            // element aborts the whole page through the catch, so a partial list
                            // is never delivered.
                            ProjectFile file = new ProjectFile(fileJson);

                            picList.add(file);
                        }
                    }
                    else
                    {
                        msg.what = CodeConstans.MATTER_FILE_LIST_FAIL;
                    }
                }

                // With a "file_list" of three objects the handler receives a list of size three,
                // in server order; on failure it receives the empty list.
                bb.putSerializable("key_data", picList);

                msg.setData(bb);
            }
            else
            {
                // A reply of any other IQ type, such as an error, only sets the fail code and logs
                // the error text; no Bundle is attached.
                msg.what = CodeConstans.MATTER_FILE_LIST_FAIL;

                if (resultPacket.getError().toString()
                    .equalsIgnoreCase("conflict(409)"))
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
                else
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception in the try block, including JSON parsing errors, overrides whatever
            // code was already set, so the handler sees FAIL even if OK had been set just before
            // the throw.
            msg.what = CodeConstans.MATTER_FILE_LIST_FAIL;
            ExceptionUtil.handleException(ex);
        }
        finally
        {
            // Sending from finally guarantees the handler is notified once on every path: null
            // reply, success, server failure, error reply or exception.
            handler.sendMessage(msg);
        }
    }

    /**
     * Fetches details of one matter file with act "644"; fileId travels under "log_id", and the
     * parsed ProjectFile is delivered under "projectFile".
     */
    public void getProjectFileInfo(final Handler handler,
            final String matterId, final String fileId)
    {
        Message msg = Message.obtain();

        try
        {
            JobchatIQ packet = new JobchatIQ();
            packet.setAct("644");

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("matter_id", matterId);
            map.put("sekey", Account.getSekey(this.context));
            map.put("log_id", fileId);

            Gson gson = new Gson();
            String json = gson.toJson(map);
            packet.setJson(json);

            XMPPBiz xmppBiz = Factory.newXMPPBiz(this.context);

            JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

            // A null reply gives MATTER_FILE_INFO_FAIL with no Bundle attached.
            if (resultPacket == null)
            {
                msg.what = CodeConstans.MATTER_FILE_INFO_FAIL;
            }
            else if (resultPacket.getType() == IQ.Type.RESULT)
            {
                Bundle bb = new Bundle();

                JSONObject jsonObject = new JSONObject(resultPacket.getJson());

                if (jsonObject.has("is_ok"))
                {
                    String is_ok = jsonObject.getString("is_ok");

                    if (is_ok.equals("1"))
                    {
                        msg.what = CodeConstans.MATTER_FILE_INFO_OK;

                        // "data" is optional here: a reply with "is_ok" "1" but no "data" still
                        // yields MATTER_FILE_INFO_OK, with an empty Bundle, so the handler must
                        // check for the "projectFile" key.
                        if (jsonObject.has("data"))
                        {
                            JSONObject dataJJSON = jsonObject
                                .getJSONObject("data");

                            ProjectFile projectFile = new ProjectFile(
                                dataJJSON);

                            // putSerializable requires ProjectFile to be Serializable, which the
                            // compile-time parameter type enforces.
                            bb.putSerializable("projectFile", projectFile);
                        }
                    }
                    else
                    {
                        msg.what = CodeConstans.MATTER_FILE_INFO_FAIL;
                    }
                }

                // The Bundle is attached even when empty, so on this path getData never returns a
                // Bundle without the keys having been considered.
                msg.setData(bb);
            }
            else
            {
                // Error-type replies give MATTER_FILE_INFO_FAIL and a log line only.
                msg.what = CodeConstans.MATTER_FILE_INFO_FAIL;

                if (resultPacket.getError().toString()
                    .equalsIgnoreCase("conflict(409)"))
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
                else
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception while building, sending or parsing overrides the code with
            // MATTER_FILE_INFO_FAIL.
            msg.what = CodeConstans.MATTER_FILE_INFO_FAIL;
            ExceptionUtil.handleException(ex);
        }
        finally
        {
            handler.sendMessage(msg);
        }
    }

    /**
     * Renames a matter file with act "608" and operate_id "11"; unlike deleteProjectFile, which
     * shares the act, no matter_id is sent, only the file id and the new title.
     */
    public void changeProjectFileName(final Handler handler,
            final String fileId, final String fileName)
    {
        Message msg = Message.obtain();

        try
        {
            JobchatIQ packet = new JobchatIQ();
            packet.setAct("608");

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("sekey", Account.getSekey(this.context));
            map.put("id", fileId);
            // operate_id picks the operation under act "608": "11" here and "10" in
            // deleteProjectFile, so these two values must stay distinct.
            map.put("operate_id", "11");
            map.put("title", fileName);

            Gson gson = new Gson();
            String json = gson.toJson(map);
            packet.setJson(json);

            XMPPBiz xmppBiz = Factory.newXMPPBiz(this.context);

            JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

            if (resultPacket == null)
            {
                msg.what = CodeConstans.MATTER_FILE_CHANGE_FAIL;
            }
            else if (resultPacket.getType() == IQ.Type.RESULT)
            {
                Bundle bb = new Bundle();

                JSONObject jsonObject = new JSONObject(resultPacket.getJson());

                if (jsonObject.has("is_ok"))
                {
                    String is_ok = jsonObject.getString("is_ok");

                    if (is_ok.equals("1"))
                    {
                        msg.what = CodeConstans.MATTER_FILE_CHANGE_OK;

                        // On success "key_data" carries the requested name echoed back from the
                        // argument, not a value read from the reply.
                        bb.putString("key_data", fileName);
                    }
                    else
                    {
                        msg.what = CodeConstans.MATTER_FILE_CHANGE_FAIL;
                        // On failure the reply must contain "info"; without it getString throws
                        // and the catch sends the fail code with no Bundle, so the handler cannot
                        // rely on "key_data" being present.
                        bb.putString("key_data", jsonObject.getString("info"));
                    }
                }

                // The Bundle is attached even when the reply has no "is_ok", in which case it is
                // empty.
                msg.setData(bb);
            }
            else
            {
                // Error-type replies give MATTER_FILE_CHANGE_FAIL and a log line only.
                msg.what = CodeConstans.MATTER_FILE_CHANGE_FAIL;

                if (resultPacket.getError().toString()
                    .equalsIgnoreCase("conflict(409)"))
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
                else
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
            }
        }
        catch (Exception ex)
        {
            // Exceptions, including a missing "info" on failure, end with MATTER_FILE_CHANGE_FAIL.
            msg.what = CodeConstans.MATTER_FILE_CHANGE_FAIL;
            ExceptionUtil.handleException(ex);
        }
        finally
        {
            handler.sendMessage(msg);
        }
    }

    /**
     * Deletes a matter file through act "608" with operate_id "10", sending matter_id as well as
     * the file id.
     */
    public void deleteProjectFile(final Handler handler,
            final String matterId, final String fileId)
    {
        Message msg = Message.obtain();

        try
        {
            JobchatIQ packet = new JobchatIQ();
            packet.setAct("608");

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("matter_id", matterId);
            map.put("sekey", Account.getSekey(this.context));
            map.put("id", fileId);
            map.put("operate_id", "10");

            Gson gson = new Gson();
            String json = gson.toJson(map);
            packet.setJson(json);

            XMPPBiz xmppBiz = Factory.newXMPPBiz(this.context);

            JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

            if (resultPacket == null)
            {
                msg.what = CodeConstans.MATTER_FILE_DELETE_FAIL;
            }
            else if (resultPacket.getType() == IQ.Type.RESULT)
            {
                Bundle bb = new Bundle();

                JSONObject jsonObject = new JSONObject(resultPacket.getJson());

                if (jsonObject.has("is_ok"))
                {
                    String is_ok = jsonObject.getString("is_ok");

                    if (is_ok.equals("1"))
                    {
                        // Success puts nothing in the Bundle, so the handler gets
                        // MATTER_FILE_DELETE_OK with an empty Bundle.
                        msg.what = CodeConstans.MATTER_FILE_DELETE_OK;
                    }
                    else
                    {
                        msg.what = CodeConstans.MATTER_FILE_DELETE_FAIL;
                        // On failure "info" is required and becomes "key_data"; if it is absent,
                        // the exception path sends the fail code without data.
                        bb.putString("key_data", jsonObject.getString("info"));
                    }
                }

                msg.setData(bb);
            }
            else
            {
                // Error-type replies give MATTER_FILE_DELETE_FAIL and a log line only.
                msg.what = CodeConstans.MATTER_FILE_DELETE_FAIL;

                if (resultPacket.getError().toString()
                    .equalsIgnoreCase("conflict(409)"))
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
                else
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
            }
        }
        catch (Exception ex)
        {
            // The catch covers parsing errors and a missing "info" alike.
            msg.what = CodeConstans.MATTER_FILE_DELETE_FAIL;
            ExceptionUtil.handleException(ex);
        }
        finally
        {
            handler.sendMessage(msg);
        }
    }

    /**
     * Sends act "645" for one file, identified by fileId under "log_id", and reports ZAN_OK or
     * ZAN_FAIL; the reply's "info" text, if any, goes under "key_data" in both cases.
     */
    public void zanProjectFile(final Handler handler, final String fileId)
    {
        Message msg = Message.obtain();

        try
        {
            JobchatIQ packet = new JobchatIQ();
            packet.setAct("645");

            HashMap<String, String> map = new HashMap<String, String>();

            map.put("sekey", Account.getSekey(this.context));
            map.put("log_id", fileId);

            Gson gson = new Gson();
            String json = gson.toJson(map);
            packet.setJson(json);

            XMPPBiz xmppBiz = Factory.newXMPPBiz(this.context);

            JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

            if (resultPacket == null)
            {
                msg.what = CodeConstans.ZAN_FAIL;
            }
            else if (resultPacket.getType() == IQ.Type.RESULT)
            {
                // Starting at null means "key_data" is still put with a null value when the reply
                // has no "info" or no "is_ok", so the handler must allow getString to return null.
                String logInfo = null;

                Bundle bb = new Bundle();

                JSONObject jsonObject = new JSONObject(resultPacket.getJson());

                if (jsonObject.has("is_ok"))
                {
                    String is_ok = jsonObject.getString("is_ok");

                    if (is_ok.equals("1"))
                    {
                        msg.what = CodeConstans.ZAN_OK;
                    }
                    else
                    {
                        msg.what = CodeConstans.ZAN_FAIL;
                    }

                    // "info" is read with has() first, so here, unlike the delete and rename
                    // methods, a missing "info" does not throw and the OK or FAIL code is kept.
                    if (jsonObject.has("info"))
                    {
                        logInfo = jsonObject.getString("info");
                    }
                }

                // Example: a reply of is_ok "1" with no info gives ZAN_OK and a null "key_data";
                // is_ok "0" with info "x" gives ZAN_FAIL and "x".
                bb.putString("key_data", logInfo);

                msg.setData(bb);
            }
            else
            {
                // Error-type replies give ZAN_FAIL with no Bundle.
                msg.what = CodeConstans.ZAN_FAIL;

                if (resultPacket.getError().toString()
                    .equalsIgnoreCase("conflict(409)"))
                {
                    JobChatLog.d("prjectProgressBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
                else
                {
                    JobChatLog.d("prjectProgressBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception, including malformed JSON, overrides the code with ZAN_FAIL.
            msg.what = CodeConstans.ZAN_FAIL;
            ExceptionUtil.handleException(ex);
        }
        finally
        {
            handler.sendMessage(msg);
        }
    }

    /**
     * Same request as zanProjectFile on act "645", except that "iscancel" is set to "1"; the reply
     * is handled the same way but reported with the ZAN_DELETE_OK and ZAN_DELETE_FAIL codes.
     */
    public void deleteZanProjectFile(final Handler handler, final String fileId)
    {
        Message msg = Message.obtain();

        try
        {
            JobchatIQ packet = new JobchatIQ();
            packet.setAct("645");

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("sekey", Account.getSekey(this.context));
            map.put("log_id", fileId);
            // This extra key is the only request difference from zanProjectFile, so both methods
            // must keep the rest of the map identical.
            map.put("iscancel", "1");

            Gson gson = new Gson();
            String json = gson.toJson(map);
            packet.setJson(json);

            XMPPBiz xmppBiz = Factory.newXMPPBiz(this.context);

            JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

            if (resultPacket == null)
            {
                msg.what = CodeConstans.ZAN_DELETE_FAIL;
            }
            else if (resultPacket.getType() == IQ.Type.RESULT)
            {
                // As in zanProjectFile, a null default means "key_data" is always put, possibly
                // with a null value.
                String logInfo = null;

                Bundle bb = new Bundle();

                JSONObject jsonObject = new JSONObject(resultPacket.getJson());

                if (jsonObject.has("is_ok"))
                {
                    String is_ok = jsonObject.getString("is_ok");

                    if (is_ok.equals("1"))
                    {
                        msg.what = CodeConstans.ZAN_DELETE_OK;
                    }
                    else
                    {
                        msg.what = CodeConstans.ZAN_DELETE_FAIL;
                    }

                    // "info" is optional here and is checked with has(), so its absence leaves the
                    // chosen code in place.
                    if (jsonObject.has("info"))
                    {
                        logInfo = jsonObject.getString("info");
                    }
                }

                bb.putString("key_data", logInfo);

                msg.setData(bb);
            }
            else
            {
                // Error-type replies give ZAN_DELETE_FAIL and a log line only.
                msg.what = CodeConstans.ZAN_DELETE_FAIL;

                if (resultPacket.getError().toString()
                    .equalsIgnoreCase("conflict(409)"))
                {
                    JobChatLog.d("prjectProgressBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
                else
                {
                    JobChatLog.d("prjectProgressBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
            }
        }
        catch (Exception ex)
        {
            // Exceptions end with ZAN_DELETE_FAIL.
            msg.what = CodeConstans.ZAN_DELETE_FAIL;
            ExceptionUtil.handleException(ex);
        }
        finally
        {
            handler.sendMessage(msg);
        }
    }

    /**
     * Lists one page of files with act "660", filtered by the uids string instead of a matter id;
     * it reports the same MATTER_FILE_LIST codes and "key_data" list as getProjectFile, so a
     * handler that serves both cannot tell the two replies apart by code.
     */
    public void getPrivateFile(final Handler handler,
            final String uids, final String page)
    {
        Message msg = Message.obtain();

        try
        {
            JobchatIQ packet = new JobchatIQ();
            packet.setAct("660");

            HashMap<String, String> map = new HashMap<String, String>();

            map.put("sekey", Account.getSekey(this.context));
            // uids is sent as a single string value, so any joining of several ids must be done by
            // the caller.
            map.put("uids", uids);
            map.put("p", page);

            Gson gson = new Gson();
            String json = gson.toJson(map);
            packet.setJson(json);

            XMPPBiz xmppBiz = Factory.newXMPPBiz(this.context);

            JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

            if (resultPacket == null)
            {
                msg.what = CodeConstans.MATTER_FILE_LIST_FAIL;
            }
            else if (resultPacket.getType() == IQ.Type.RESULT)
            {
                Bundle bb = new Bundle();

                // As in getProjectFile, the list exists before parsing, so a failure reply still
                // delivers an empty list.
                ArrayList<ProjectFile> picList = new ArrayList<ProjectFile>();

                JSONObject jsonObject = new JSONObject(resultPacket.getJson());

                if (jsonObject.has("is_ok"))
                {
                    String is_ok = jsonObject.getString("is_ok");

                    if (is_ok.equals("1"))
                    {
                        msg.what = CodeConstans.MATTER_FILE_LIST_OK;

                        // "file_list" is required when "is_ok" is "1"; if it is missing, the catch
                        // turns the result into MATTER_FILE_LIST_FAIL without a Bundle.
                        JSONArray files = jsonObject.getJSONArray("file_list");

                        for (int i = 0; i < files.length(); i++)
                        {
                            JSONObject fileJson = files.getJSONObject(i);

                            ProjectFile file = new ProjectFile(fileJson);

                            picList.add(file);
                        }
                    }
                    else
                    {
                        msg.what = CodeConstans.MATTER_FILE_LIST_FAIL;
                    }
                }

                // Example: a reply with is_ok "1" and an empty file_list gives MATTER_FILE_LIST_OK
                // with an empty list, which the handler must treat as a valid, empty page.
                bb.putSerializable("key_data", picList);

                msg.setData(bb);
            }
            else
            {
                // Error-type replies give MATTER_FILE_LIST_FAIL and no Bundle.
                msg.what = CodeConstans.MATTER_FILE_LIST_FAIL;

                if (resultPacket.getError().toString()
                    .equalsIgnoreCase("conflict(409)"))
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
                else
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception overrides the code with MATTER_FILE_LIST_FAIL.
            msg.what = CodeConstans.MATTER_FILE_LIST_FAIL;
            ExceptionUtil.handleException(ex);
        }
        finally
        {
            handler.sendMessage(msg);
        }
    }

    /**
     * Fetches one file's details with act "668" by log_id; the result goes under "privateFile"
     * rather than "projectFile", while the codes are the MATTER_FILE_INFO ones shared with
     * getProjectFileInfo.
     */
    public void getPrivateFileInfo(final Handler handler, final String logId)
    {
        Message msg = Message.obtain();

        try
        {
            JobchatIQ packet = new JobchatIQ();
            packet.setAct("668");

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("sekey", Account.getSekey(this.context));
            map.put("log_id", logId);

            Gson gson = new Gson();
            String json = gson.toJson(map);
            packet.setJson(json);

            XMPPBiz xmppBiz = Factory.newXMPPBiz(this.context);

            JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

            if (resultPacket == null)
            {
                msg.what = CodeConstans.MATTER_FILE_INFO_FAIL;
            }
            else if (resultPacket.getType() == IQ.Type.RESULT)
            {
                Bundle bb = new Bundle();

                JSONObject jsonObject = new JSONObject(resultPacket.getJson());

                if (jsonObject.has("is_ok"))
                {
                    String is_ok = jsonObject.getString("is_ok");

                    // "info" is read before the flag is checked and is required: a reply with
                    // is_ok "1" but no "info" throws here, so the handler receives
                    // MATTER_FILE_INFO_FAIL even though the server reported success.
                    bb.putString("key_data", jsonObject.getString("info"));

                    if (is_ok.equals("1"))
                    {
                        msg.what = CodeConstans.MATTER_FILE_INFO_OK;

                        // "data" is optional; success without it gives MATTER_FILE_INFO_OK with
                        // only "key_data" in the Bundle.
                        if (jsonObject.has("data"))
                        {
                            JSONObject dataJJSON = jsonObject
                                .getJSONObject("data");

                            ProjectFile projectFile = new ProjectFile(
                                dataJJSON);

                            bb.putSerializable("privateFile", projectFile);
                        }
                    }
                    else
                    {
                        msg.what = CodeConstans.MATTER_FILE_INFO_FAIL;
                    }
                }

                msg.setData(bb);
            }
            else
            {
                // Error-type replies give MATTER_FILE_INFO_FAIL and a log line only.
                msg.what = CodeConstans.MATTER_FILE_INFO_FAIL;

                if (resultPacket.getError().toString()
                    .equalsIgnoreCase("conflict(409)"))
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
                else
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
            }
        }
        catch (Exception ex)
        {
            // Exceptions, including a missing "info", end with MATTER_FILE_INFO_FAIL.
            msg.what = CodeConstans.MATTER_FILE_INFO_FAIL;
            ExceptionUtil.handleException(ex);
        }
        finally
        {
            handler.sendMessage(msg);
        }
    }

    /**
     * Renames a file through act "661" with operate_id "11", the same operate_id scheme that
     * deletePrivateFile uses with "10".
     */
    public void changePrivateFileName(final Handler handler,
            final String fileId, final String fileName)
    {
        Message msg = Message.obtain();

        try
        {
            JobchatIQ packet = new JobchatIQ();
            packet.setAct("661");

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("sekey", Account.getSekey(this.context));
            map.put("id", fileId);
            map.put("operate_id", "11");
            map.put("title", fileName);

            Gson gson = new Gson();
            String json = gson.toJson(map);
            packet.setJson(json);

            XMPPBiz xmppBiz = Factory.newXMPPBiz(this.context);

            JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

            if (resultPacket == null)
            {
                msg.what = CodeConstans.MATTER_FILE_CHANGE_FAIL;
            }
            else if (resultPacket.getType() == IQ.Type.RESULT)
            {
                Bundle bb = new Bundle();

                JSONObject jsonObject = new JSONObject(resultPacket.getJson());

                if (jsonObject.has("is_ok"))
                {
                    String is_ok = jsonObject.getString("is_ok");

                    // Unlike changeProjectFileName, "key_data" here holds the server's "info" for
                    // both outcomes, and "info" is required, so a reply without it ends as
                    // MATTER_FILE_CHANGE_FAIL through the catch.
                    bb.putString("key_data", jsonObject.getString("info"));

                    if (is_ok.equals("1"))
                    {
                        msg.what = CodeConstans.MATTER_FILE_CHANGE_OK;

                        // The new name is echoed under its own "fileName" key, and only on
                        // success, so handlers of the two rename methods must read different keys.
                        bb.putString("fileName", fileName);
                    }
                    else
                    {
                        msg.what = CodeConstans.MATTER_FILE_CHANGE_FAIL;
                    }
                }

                msg.setData(bb);
            }
            else
            {
                // Error-type replies give MATTER_FILE_CHANGE_FAIL and no Bundle.
                msg.what = CodeConstans.MATTER_FILE_CHANGE_FAIL;

                if (resultPacket.getError().toString()
                    .equalsIgnoreCase("conflict(409)"))
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
                else
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
            }
        }
        catch (Exception ex)
        {
            // Exceptions end with MATTER_FILE_CHANGE_FAIL.
            msg.what = CodeConstans.MATTER_FILE_CHANGE_FAIL;
            ExceptionUtil.handleException(ex);
        }
        finally
        {
            handler.sendMessage(msg);
        }
    }

    /**
     * Deletes a file through act "661" with operate_id "10"; no matter_id is sent, only the file
     * id.
     */
    public void deletePrivateFile(final Handler handler, final String fileId)
    {
        Message msg = Message.obtain();

        try
        {
            JobchatIQ packet = new JobchatIQ();
            packet.setAct("661");

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("sekey", Account.getSekey(this.context));
            map.put("id", fileId);
            map.put("operate_id", "10");

            Gson gson = new Gson();
            String json = gson.toJson(map);
            packet.setJson(json);

            XMPPBiz xmppBiz = Factory.newXMPPBiz(this.context);

            JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

            if (resultPacket == null)
            {
                msg.what = CodeConstans.MATTER_FILE_DELETE_FAIL;
            }
            else if (resultPacket.getType() == IQ.Type.RESULT)
            {
                Bundle bb = new Bundle();

                JSONObject jsonObject = new JSONObject(resultPacket.getJson());

                if (jsonObject.has("is_ok"))
                {
                    String is_ok = jsonObject.getString("is_ok");

                    // "info" is required here for both outcomes; without it the catch reports
                    // MATTER_FILE_DELETE_FAIL even if "is_ok" was "1".
                    bb.putString("key_data", jsonObject.getString("info"));

                    if (is_ok.equals("1"))
                    {
                        msg.what = CodeConstans.MATTER_FILE_DELETE_OK;
                    }
                    else
                    {
                        msg.what = CodeConstans.MATTER_FILE_DELETE_FAIL;
                        bb.putString("key_data", jsonObject.getString("info"));
                    }
                }

                msg.setData(bb);
            }
            else
            {
                // Error-type replies give MATTER_FILE_DELETE_FAIL and a log line only.
                msg.what = CodeConstans.MATTER_FILE_DELETE_FAIL;

                if (resultPacket.getError().toString()
                    .equalsIgnoreCase("conflict(409)"))
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
                else
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
            }
        }
        catch (Exception ex)
        {
            // Exceptions end with MATTER_FILE_DELETE_FAIL.
            msg.what = CodeConstans.MATTER_FILE_DELETE_FAIL;
            ExceptionUtil.handleException(ex);
        }
        finally
        {
            handler.sendMessage(msg);
        }
    }

    /**
     * Sends act "220" with opertype "chat_file" for one file id and reports
     * COLLECT_GROUPCHAT_MESSAGE_OK or _FAIL, passing the server's "info" under "key_data".
     */
    public void collectPrivateFileName(final Handler handler,
            final String fileId)
    {
        Message msg = Message.obtain();

        try
        {
            JobchatIQ packet = new JobchatIQ();
            packet.setAct("220");

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("sekey", Account.getSekey(this.context));
            map.put("id", fileId);
            // opertype picks the operation under act "220": "chat_file" here and "chatdel" in
            // deleteCollectPrivateFileName.
            map.put("opertype", "chat_file");

            Gson gson = new Gson();
            String json = gson.toJson(map);
            packet.setJson(json);

            XMPPBiz xmppBiz = Factory.newXMPPBiz(this.context);

            JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

            if (resultPacket == null)
            {
                msg.what = CodeConstans.COLLECT_GROUPCHAT_MESSAGE_FAIL;
            }
            else if (resultPacket.getType() == IQ.Type.RESULT)
            {
                Bundle bb = new Bundle();

                JSONObject jsonObject = new JSONObject(resultPacket.getJson());

                if (jsonObject.has("is_ok"))
                {
                    // "info" is read before "is_ok" and is required, so a reply without it skips
                    // both code assignments and ends as COLLECT_GROUPCHAT_MESSAGE_FAIL through the
                    // catch.
                    bb.putString("key_data", jsonObject.getString("info"));

                    String is_ok = jsonObject.getString("is_ok");

                    if (is_ok.equals("1"))
                    {
                        msg.what = CodeConstans.COLLECT_GROUPCHAT_MESSAGE_OK;
                    }
                    else
                    {
                        msg.what = CodeConstans.COLLECT_GROUPCHAT_MESSAGE_FAIL;
                    }
                }

                msg.setData(bb);
            }
            else
            {
                // Error-type replies give COLLECT_GROUPCHAT_MESSAGE_FAIL with no Bundle.
                msg.what = CodeConstans.COLLECT_GROUPCHAT_MESSAGE_FAIL;

                if (resultPacket.getError().toString()
                    .equalsIgnoreCase("conflict(409)"))
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
                else
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
            }
        }
        catch (Exception ex)
        {
            // Exceptions end with COLLECT_GROUPCHAT_MESSAGE_FAIL.
            msg.what = CodeConstans.COLLECT_GROUPCHAT_MESSAGE_FAIL;
            ExceptionUtil.handleException(ex);
        }
        finally
        {
            handler.sendMessage(msg);
        }
    }

    /**
     * Reverses collectPrivateFileName by sending act "220" with opertype "chatdel", and reports
     * DELETE_COLLECT_OK or DELETE_COLLECT_FAIL with the server's "info" under "key_data".
     */
    public void deleteCollectPrivateFileName(final Handler handler,
            final String fileId)
    {
        Message msg = Message.obtain();

        try
        {
            JobchatIQ packet = new JobchatIQ();
            packet.setAct("220");

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("sekey", Account.getSekey(this.context));
            map.put("id", fileId);
            map.put("opertype", "chatdel");

            Gson gson = new Gson();
            String json = gson.toJson(map);
            packet.setJson(json);

            XMPPBiz xmppBiz = Factory.newXMPPBiz(this.context);

            JobchatIQ resultPacket = xmppBiz.sendPacket(packet);

            if (resultPacket == null)
            {
                msg.what = CodeConstans.DELETE_COLLECT_FAIL;
            }
            else if (resultPacket.getType() == IQ.Type.RESULT)
            {
                Bundle bb = new Bundle();

                JSONObject jsonObject = new JSONObject(resultPacket.getJson());

                if (jsonObject.has("is_ok"))
                {
                    // As in collectPrivateFileName, a missing "info" throws before the flag is
                    // read, so the result becomes DELETE_COLLECT_FAIL.
                    bb.putString("key_data", jsonObject.getString("info"));

                    String is_ok = jsonObject.getString("is_ok");

                    if (is_ok.equals("1"))
                    {
                        msg.what = CodeConstans.DELETE_COLLECT_OK;
                    }
                    else
                    {
                        msg.what = CodeConstans.DELETE_COLLECT_FAIL;
                    }
                }

                msg.setData(bb);
            }
            else
            {
                // Error-type replies give DELETE_COLLECT_FAIL and a log line only.
                msg.what = CodeConstans.DELETE_COLLECT_FAIL;

                if (resultPacket.getError().toString()
                    .equalsIgnoreCase("conflict(409)"))
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
                else
                {
                    JobChatLog.d("FindPasswordBizIQ.Type.ERROR: "
                            + resultPacket.getError().toString());
                }
            }
        }
        catch (Exception ex)
        {
            // Exceptions end with DELETE_COLLECT_FAIL; the finally block below still posts the
            // message.
            msg.what = CodeConstans.DELETE_COLLECT_FAIL;
            ExceptionUtil.handleException(ex);
        }
        finally
        {
            handler.sendMessage(msg);
        }
    }
}
