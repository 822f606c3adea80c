// Part of the stand-in for the JobChat server: the one dispatcher for the numbered acts.
package com.solsazo.jobchat.standin;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Answers the acts the app sends inside {@code <query xmlns="jabber:client" act="NNN">{json}</query>}.
 * Every answer is built from the {@link Store}; values are strings unless the app reads numbers.
 */
public class Acts {

    static final int PAGE_SIZE = 20;

    private final Store store;
    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();

    Acts(Store store, StandInServer server) {
        this.store = store;
        this.server = server;
    }

    /** Runs one act and returns the JSON text of the reply. */
    public String handle(String act, String json) {
        JsonObject req;
        try {
            JsonElement e = (json == null || json.isBlank()) ? new JsonObject() : JsonParser.parseString(json.trim());
            if (!e.isJsonObject()) {
                return fail("请求格式错误").toString();
            }
            req = e.getAsJsonObject();
        } catch (JsonParseException e) {
            return fail("请求格式错误").toString();
        }
        String a = act == null ? "" : act.trim();
        JsonObject reply;
        try {
            switch (a) {
                case "104": reply = version(req); break;
                case "97": reply = userIdOf(req); break;
                case "209": reply = req.has("sekey") ? profile(req) : login(req); break;
                case "207": reply = editProfile(req); break;
                case "103": reply = emailRegistration(req); break;
                case "314": reply = passwordReset(req); break;
                case "665": reply = sendSmsCode(req); break;
                case "667": reply = checkSmsCode(req); break;
                case "666": reply = register(req); break;
                case "313": reply = changePassword(req); break;
                case "601": reply = matters(req); break;
                case "602": reply = saveMatter(req); break;
                case "604": reply = leaveMatter(req, "id"); break;
                case "606": reply = leaveMatter(req, "matter_id"); break;
                case "642": reply = starMatter(req); break;
                case "636": reply = matterMembers(req); break;
                case "637": reply = setMatterMembers(req); break;
                case "651": reply = notices(req); break;
                case "652": reply = setNotice(req); break;
                case "218": reply = contacts(req); break;
                case "221": reply = shares(req); break;
                case "643": reply = roomHistory(req); break;
                case "658": reply = privateHistory(req); break;
                case "671": reply = clearPrivateHistory(req); break;
                case "641": reply = mention(req); break;
                case "638": reply = atMe(req); break;
                case "672": reply = deleteMessage(req); break;
                case "401": reply = informs(req); break;
                case "226": reply = operateInform(req); break;
                case "662": reply = team(req); break;
                case "663": reply = renameTeam(req); break;
                case "664": reply = setManagers(req); break;
                case "630": reply = tasks(req); break;
                case "607": reply = matterFiles(req); break;
                case "644": reply = matterFile(req); break;
                case "608": reply = editMatterFile(req); break;
                case "645": reply = likeMatterFile(req); break;
                case "660": reply = privateFiles(req); break;
                case "668": reply = privateFile(req); break;
                case "661": reply = editPrivateFile(req); break;
                case "631": reply = taskDetail(req); break;
                case "632": reply = task(req); break;
                case "633": reply = taskComments(req); break;
                case "634": reply = commentTask(req); break;
                case "635": reply = deleteTaskComment(req); break;
                case "206": reply = collectedShares(req); break;
                case "222": reply = shareWrite(req); break;
                case "318": reply = favourites(req); break;
                case "220": reply = "matter_speak".equals(str(req, "opertype")) ? collect(req) : favouriteWrite(req); break;
                case "311": reply = departments(req); break;
                case "655": reply = editDepartment(req, false); break;
                case "654": reply = editDepartment(req, true); break;
                case "656": reply = deleteDepartment(req); break;
                case "657": reply = moveMember(req); break;
                case "659": reply = resignMember(req); break;
                case "312": reply = invite(req); break;
                case "647": reply = editContact(req); break;
                case "648": reply = removeContact(req); break;
                case "649": reply = inviteAgain(req); break;
                case "650": reply = shareContact(req); break;
                case "646": reply = invitePrivate(req); break;
                default: reply = fail("未知的请求");
            }
        } catch (SekeyException e) {
            reply = fail(e.getMessage());
        }
        return reply.toString();
    }

    // ---- helpers ----

    /** Puts a value (String, Number, JsonElement) under a key and returns the object, for chaining. */
    static JsonObject put(JsonObject o, String key, Object value) {
        if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else {
            o.addProperty(key, value == null ? null : value.toString());
        }
        return o;
    }

    /** An object from key, value pairs. */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            put(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    static JsonObject ok(String info) {
        return info == null ? obj("is_ok", "1") : obj("is_ok", "1", "info", info);
    }

    static JsonObject fail(String info) {
        return obj("is_ok", "0", "info", info);
    }

    private static String str(JsonObject req, String key) {
        JsonElement v = req.get(key);
        if (v == null || !v.isJsonPrimitive()) {
            return null;
        }
        String s = v.getAsString().trim();
        return s.isEmpty() ? null : s;
    }

    private static int page(JsonObject req) {
        try {
            String p = str(req, "p");
            return p == null ? 0 : Math.max(1, Integer.parseInt(p));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Page p (1-based) of 20; p 0 means all. */
    private static <T> List<T> pageOf(List<T> all, int p) {
        if (p <= 0) {
            return all;
        }
        int from = Math.min(all.size(), (p - 1) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    private static final class SekeyException extends Exception {
        SekeyException() {
            super("登录已失效，请重新登录", null, false, false);
        }
    }

    private Store.User caller(JsonObject req) throws SekeyException {
        Store.User u = store.findBySekey(str(req, "sekey"));
        if (u == null) {
            throw new SekeyException();
        }
        return u;
    }

    /** The user keys that the app's User(JSONObject) reads (without the password). */
    static JsonObject userJson(Store.User u) {
        return withoutEmpty(obj("id", u.id, "uid", u.id, "email", u.email, "mobile", u.mobile,
                "real_name", u.realName, "uname", u.uname, "position", u.position, "sex", u.sex,
                "level", u.level, "user_avatar", u.avatar, "company_id", u.companyId,
                "department_id", u.departmentId, "department_name", u.departmentName), "mobile");
    }

    /** Leaves the key out when it has no value (someone without a phone number has no "mobile"). */
    private static JsonObject withoutEmpty(JsonObject o, String key) {
        if (o.get(key).isJsonNull() || o.get(key).getAsString().isEmpty()) {
            o.remove(key);
        }
        return o;
    }

    // ---- anonymous acts ----

    private JsonObject version(JsonObject req) {
        String v = server.getOfferedVersion();
        return put(put(put(ok(null), "maxVersion", v), "content", "版本 " + v + "<br>服务器替身提供的版本"),
                "android_url", server.httpBase() + "/apk/work.apk");
    }

    private JsonObject userIdOf(JsonObject req) {
        Store.User u = store.findByAccount(str(req, "account"));
        if (u == null) {
            return fail("用户不存在");
        }
        return put(ok(null), "uid", u.id);
    }

    private JsonObject login(JsonObject req) {
        Store.User u = store.findByAccount(str(req, "email"));
        String pwd = str(req, "pwd");
        if (u == null || pwd == null || !pwd.equalsIgnoreCase(u.pwd)) {
            return fail("账号或密码错误");
        }
        // pwd is what the app makes its sekey from: MD5(pwd + id).
        return put(put(userJson(u), "is_ok", "1"), "pwd", u.pwd);
    }

    private JsonObject emailRegistration(JsonObject req) {
        String email = str(req, "email");
        if (email == null || !email.contains("@")) {
            return fail("邮箱格式错误");
        }
        if (store.findByAccount(email) != null) {
            return fail("该邮箱已注册");
        }
        store.recordEmailRegistration(email);
        System.out.println("[stand-in] act 103: registration mail to " + email);
        return ok("注册邮件已发送至" + email);
    }

    private JsonObject passwordReset(JsonObject req) {
        String email = str(req, "email");
        Store.User u = store.findByAccount(email);
        if (u == null) {
            return fail("账号不存在");
        }
        store.recordPasswordReset(email);
        System.out.println("[stand-in] act 314: password reset mail to " + email + " (user " + u.id + ")");
        return ok("重置密码的邮件已发送至" + email);
    }

    private JsonObject sendSmsCode(JsonObject req) {
        String mobile = str(req, "mobile");
        if (mobile == null) {
            return fail("手机号为空");
        }
        if (store.findByAccount(mobile) != null) {
            return fail("该手机号已注册");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        store.putSmsCode(mobile, code);
        System.out.println("[stand-in] act 665: SMS code for " + mobile + " is " + code);
        return ok("验证码已发送至" + mobile);
    }

    private JsonObject checkSmsCode(JsonObject req) {
        String right = store.getSmsCode(str(req, "mobile"));
        if (right == null) {
            return fail("未向该号码发送验证码");
        }
        if (right.equals(str(req, "code"))) {
            return ok("验证成功");
        }
        return put(fail("验证码错误"), "md5_code", Store.md5(right));
    }

    private JsonObject register(JsonObject req) {
        String mobile = str(req, "mobile");
        String password = str(req, "password");
        String realName = str(req, "real_name");
        String teamName = str(req, "name");
        if (mobile == null || password == null || realName == null || teamName == null) {
            return fail("手机号、密码、姓名和团队名称不能为空");
        }
        Store.User u;
        synchronized (store) {
            if (store.findByAccount(mobile) != null) {
                return fail("该手机号已注册");
            }
            Store.Team team = store.addTeam(teamName, null);
            u = store.addUser(null, mobile, password, realName, team.id);
            team.ownerId = u.id;
        }
        return put(ok("团队" + teamName + "创建成功"), "id", u.id);
    }

    // ---- acts with a sekey ----

    private JsonObject profile(JsonObject req) throws SekeyException {
        caller(req);
        Store.User u = store.getUser(str(req, "id"));
        if (u == null) {
            return fail("用户不存在");
        }
        synchronized (store) {
            return put(userJson(u), "is_ok", "1");
        }
    }

    private JsonObject editProfile(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            String v;
            if ((v = str(req, "mobile")) != null) {
                u.mobile = v;
            }
            if ((v = str(req, "position")) != null) {
                u.position = v;
            }
            if ((v = str(req, "real_name")) != null) {
                u.realName = v;
            }
            if ((v = str(req, "sex")) != null) {
                u.sex = v;
            }
            return put(ok("保存成功"), "user_avatar", u.avatar);
        }
    }

    private JsonObject changePassword(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String newpwd = str(req, "newpwd");
        if (newpwd == null || !newpwd.matches("[0-9a-fA-F]{32}")) {
            return fail("新密码格式错误");
        }
        // The XMPP login checks MD5(plain) against this, so the new plain password logs in.
        store.setPasswordMd5(u.id, newpwd.toLowerCase());
        return ok("密码已修改，请重新登录");
    }

    private JsonObject notices(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        JsonObject list = new JsonObject();
        store.notices(u).forEach(list::addProperty);
        return put(ok(null), "list", list);
    }

    private JsonObject setNotice(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String tag = str(req, "tag");
        String on = str(req, "on");
        if (tag == null || !Store.NOTICE_TAGS.contains(tag) || !("0".equals(on) || "1".equals(on))) {
            return fail("参数错误");
        }
        store.setNotice(u, tag, on);
        return ok("保存成功");
    }

    private JsonObject informs(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String search = str(req, "search");
        JsonArray list = new JsonArray();
        // A search answers every match at once; the list is paged.
        int p = search == null ? Math.max(1, page(req)) : 0;
        synchronized (store) {
            for (Store.Inform n : pageOf(store.informsOf(u.id, search), p)) {
                list.add(obj("id", n.id, "title", n.title, "content", n.content, "create_time", n.createTime,
                        "is_read", n.read ? 1 : 0, "orgin_type", n.originType, "orgin_id", n.originId));
            }
        }
        return put(ok("ok"), "list", list);
    }

    private JsonObject operateInform(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String isdelete = str(req, "isdelete");
        if (!("0".equals(isdelete) || "1".equals(isdelete))) {
            return fail("参数错误");
        }
        if (!store.operateInform(u.id, str(req, "msgid"), "1".equals(isdelete))) {
            return fail("通知不存在");
        }
        return ok("1".equals(isdelete) ? "删除成功" : "已读");
    }

    private JsonObject team(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        JsonArray list = new JsonArray();
        synchronized (store) {
            Store.Team t = store.getTeam(u.companyId);
            if (t == null) {
                return fail("团队不存在");
            }
            for (String id : t.managerIds) {
                Store.User m = store.getUser(id);
                if (m != null) {
                    list.add(userJson(m));
                }
            }
            return put(put(put(ok("ok"), "team_id", t.id), "team_name", t.name), "list", list);
        }
    }

    private JsonObject renameTeam(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String name = str(req, "name");
        synchronized (store) {
            Store.Team t = store.getTeam(u.companyId);
            if (t == null || name == null) {
                return fail("团队不存在或名称为空");
            }
            t.name = name;
        }
        return ok("保存成功");
    }

    /** Replaces the managers with the members named in uids ("3#5"). */
    private JsonObject setManagers(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String uids = str(req, "uids");
        synchronized (store) {
            Store.Team t = store.getTeam(u.companyId);
            if (t == null) {
                return fail("团队不存在");
            }
            t.managerIds.clear();
            for (String id : uids == null ? new String[0] : uids.split("#")) {
                Store.User m = store.getUser(id);
                if (m != null && m.companyId.equals(t.id)) {
                    t.managerIds.add(id);
                }
            }
        }
        return ok("保存成功");
    }

    private JsonObject matters(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        JsonArray list = new JsonArray();
        synchronized (store) {
            for (Store.Matter m : pageOf(store.mattersOf(u.id, str(req, "status")), page(req))) {
                list.add(matterJson(m, u.id));
            }
        }
        return put(ok(null), "list", list);
    }

    /** The matter named by {@code id} or {@code matter_id} (act 602 uses both), if the caller belongs to it. */
    private Store.Matter matterOf(JsonObject req, Store.User u) {
        String id = str(req, "id") != null ? str(req, "id") : str(req, "matter_id");
        Store.Matter m = store.getMatter(id);
        return m != null && m.members.contains(u.id) ? m : null;
    }

    /** Act 602: iscreate "1" creates a matter with the caller and the members; "0" updates title, img, times, status. */
    private JsonObject saveMatter(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            if ("1".equals(str(req, "iscreate"))) {
                String title = str(req, "title");
                if (title == null) {
                    return fail("请输入事项名称");
                }
                String member = str(req, "member");
                String[] ids = member == null ? new String[0] : member.split("#");
                for (String id : ids) {
                    if (store.getUser(id) == null) {
                        return fail("成员不存在");
                    }
                }
                Store.Matter m = store.addMatter(title, u.id, ids);
                return put(ok("创建成功"), "id", m.roomId);
            }
            Store.Matter m = matterOf(req, u);
            if (m == null) {
                return fail("事项不存在");
            }
            if (str(req, "title") != null) {
                m.title = str(req, "title");
            }
            if (str(req, "img") != null) {
                m.logo = str(req, "img");
            }
            if (str(req, "begin_time") != null && str(req, "end_time") != null) {
                m.beginTime = str(req, "begin_time");
                m.endTime = str(req, "end_time");
            }
            if (str(req, "status") != null) {
                m.status = str(req, "status");
                if ("0".equals(m.status)) {
                    m.finishTime = Store.now();
                }
            }
            m.changeTime = Store.now();
            return ok("保存成功");
        }
    }

    /** Acts 604 and 606: the caller leaves the matter named under {@code key} (604 also deletes it for them). */
    private JsonObject leaveMatter(JsonObject req, String key) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.Matter m = store.getMatter(str(req, key));
            if (m == null || !m.members.remove(u.id)) {
                return fail("事项不存在");
            }
            m.starredBy.remove(u.id);
            return ok("退出成功");
        }
    }

    /** Act 636: the members of a matter the caller belongs to, each wrapped as {user:{...}}. */
    private JsonObject matterMembers(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        JsonArray list = new JsonArray();
        synchronized (store) {
            Store.Matter m = store.getMatter(str(req, "matter_id"));
            if (m == null || !m.members.contains(u.id)) {
                return fail("事项不存在");
            }
            for (String id : m.members) {
                JsonObject user = userJson(store.getUser(id));
                // A key without a value (a member with no phone) is left out.
                user.entrySet().removeIf(e -> e.getValue().isJsonNull());
                list.add(obj("user", user));
            }
        }
        return put(ok("ok"), "list", list);
    }

    /** Act 637: member "1#2#3" is the whole member list; see Store.setMembers for the rules. */
    private JsonObject setMatterMembers(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String member = str(req, "member");
        synchronized (store) {
            Store.Matter m = store.getMatter(str(req, "matter_id"));
            if (m == null || !store.setMembers(m, u.id, member == null ? new String[0] : member.split("#"))) {
                return fail("事项不存在");
            }
        }
        return ok("邀请成功");
    }

    /** Act 642: stores the caller's star on the matter. */
    private JsonObject starMatter(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.Matter m = store.getMatter(str(req, "matter_id"));
            if (m == null || !m.members.contains(u.id)) {
                return fail("事项不存在");
            }
            if ("1".equals(str(req, "is_star"))) {
                m.starredBy.add(u.id);
                return ok("已加星标");
            }
            m.starredBy.remove(u.id);
            return ok("已取消星标");
        }
    }

    /** A matter as act 601 lists it: id = room id, every other field under its own name. */
    static JsonObject matterJson(Store.Matter m, String viewerId) {
        String members;
        if ("chat".equals(m.type)) {
            // A private chat names the other party, whom the app addresses its messages to.
            StringBuilder sb = new StringBuilder();
            for (String id : m.members) {
                if (!id.equals(viewerId)) {
                    sb.append(sb.length() == 0 ? "" : "#").append(id);
                }
            }
            members = sb.toString();
        } else {
            members = String.join("#", m.members);
        }
        return obj("id", m.roomId, "room_id", m.roomId, "title", m.title, "user_id", m.userId,
                "type", m.type, "status", m.status, "is_star", m.starredBy.contains(viewerId) ? "1" : "0",
                "logo", m.logo, "member_list", members, "create_time", m.createTime,
                "change_time", m.changeTime, "begin_time", m.beginTime, "end_time", m.endTime,
                "finish_time", m.finishTime);
    }

    /** Without type the team's members; type 1 the private contacts, 2 all customers, 3 one's own. */
    private JsonObject contacts(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String type = str(req, "type");
        JsonArray contents = new JsonArray();
        synchronized (store) {
            if (type == null) {
                for (Store.User m : store.companyMembers(u.companyId)) {
                    contents.add(userJson(m));
                }
            } else {
                for (Store.Contact c : store.contactsOf(u, type)) {
                    contents.add(contactJson(c));
                }
            }
        }
        return put(ok("ok"), "contents", contents);
    }

    /** The file keys that the app's ProjectFile(JSONObject) reads; type is the extension. */
    private JsonObject fileJson(String matterId, Store.MatterFile f, Store.User viewer) {
        Store.User up = store.getUser(f.uploaderId);
        int dot = f.title.lastIndexOf('.');
        return obj("id", f.id, "file_id", f.id, "log_id", f.logId, "matter_id", matterId, "title", f.title,
                "file_path", f.url, "type", dot < 0 ? "" : f.title.substring(dot + 1), "size", f.size + "",
                "create_time", f.createTime, "upload_user_id", f.uploaderId,
                "upload_user_name", up == null ? "" : up.realName, "upload_user_avater", up == null ? "" : up.avatar,
                "zan_count", f.likedBy.size() + "", "is_zan", f.likedBy.contains(viewer.id) ? "1" : "0",
                "can_del", f.uploaderId.equals(viewer.id) ? "1" : "0", "is_fav", f.favouredBy.contains(viewer.id) ? "1" : "0");
    }

    /** Act 607: the files of the caller's matter, newest first, 20 a page. */
    private JsonObject matterFiles(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.Matter m = store.getMatter(str(req, "matter_id"));
            if (m == null || !m.members.contains(u.id)) {
                return fail("事项不存在");
            }
            return fileList(m.roomId, m.files, u, req);
        }
    }

    /** The reply of acts 607 and 660: the files newest first, 20 a page. */
    private JsonObject fileList(String matterId, List<Store.MatterFile> files, Store.User u, JsonObject req) {
        List<Store.MatterFile> all = new java.util.ArrayList<>(files);
        java.util.Collections.reverse(all);
        JsonArray list = new JsonArray();
        for (Store.MatterFile f : pageOf(all, page(req))) {
            list.add(fileJson(matterId, f, u));
        }
        return put(ok(null), "file_list", list);
    }

    /** The caller's matter holding the file with this log id or file id, or null. */
    private Store.Matter matterOfFile(Store.User u, String id) {
        Store.Matter m = id == null ? null : store.matterOfFile(id);
        return m != null && m.members.contains(u.id) ? m : null;
    }

    /** Act 644: one file of the caller's matter, by log_id. */
    private JsonObject matterFile(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.Matter m = matterOfFile(u, str(req, "log_id"));
            if (m == null) {
                return fail("文件异常,可能已被删除");
            }
            return put(ok(null), "data", fileJson(m.roomId, store.fileOf(m, str(req, "log_id")), u));
        }
    }

    /** Act 608: operate_id "11" renames the file to title, "10" deletes it; only its uploader may. */
    private JsonObject editMatterFile(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.Matter m = matterOfFile(u, str(req, "id"));
            Store.MatterFile f = m == null ? null : store.fileOf(m, str(req, "id"));
            return editFile(f, u, req, m == null ? null : m.files::remove);
        }
    }

    /** Acts 608 and 661: operate_id "11" renames the file to title, "10" deletes it; only its uploader may. */
    private JsonObject editFile(Store.MatterFile f, Store.User u, JsonObject req,
            java.util.function.Consumer<Store.MatterFile> remove) {
        if (f == null || !f.uploaderId.equals(u.id)) {
            return fail("没有权限");
        }
        if ("10".equals(str(req, "operate_id"))) {
            remove.accept(f);
            return ok("删除成功");
        } else if ("11".equals(str(req, "operate_id")) && str(req, "title") != null) {
            f.title = str(req, "title");
            return ok("修改成功");
        }
        return fail("参数错误");
    }

    /** Act 645: the caller likes the file with log_id, or takes the like back with iscancel "1". */
    private JsonObject likeMatterFile(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.Matter m = matterOfFile(u, str(req, "log_id"));
            if (m == null) {
                return fail("文件不存在");
            }
            Store.MatterFile f = store.fileOf(m, str(req, "log_id"));
            if ("1".equals(str(req, "iscancel"))) {
                f.likedBy.remove(u.id);
            } else {
                f.likedBy.add(u.id);
            }
            return ok(f.likedBy.size() + "");
        }
    }

    /** Act 660: the files of the caller's private chat named by uids ("peer#me"), newest first, 20 a page. */
    private JsonObject privateFiles(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String[] pair = String.valueOf(str(req, "uids")).split("#");
        if (pair.length != 2 || !(u.id.equals(pair[0]) || u.id.equals(pair[1]))) {
            return fail("聊天不存在");
        }
        synchronized (store) {
            return fileList("", store.privateFilesOf(pair[0], pair[1]), u, req);
        }
    }

    /** Act 668: one file of the caller's private chats, by log_id. */
    private JsonObject privateFile(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.MatterFile f = store.privateFile(u.id, str(req, "log_id"));
            if (f == null) {
                return fail("文件异常,可能已被删除");
            }
            return put(ok("ok"), "data", fileJson("", f, u));
        }
    }

    /** Act 661: operate_id "11" renames the private file to title, "10" deletes it; only its uploader may. */
    private JsonObject editPrivateFile(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            return editFile(store.privateFile(u.id, str(req, "id")), u, req, store::removePrivateFile);
        }
    }

    /** Act 220 opertype chat_file / chatdel: the caller makes a file of a private chat a favourite or not. */
    private JsonObject favourPrivateFile(Store.User u, JsonObject req) {
        synchronized (store) {
            Store.MatterFile f = store.privateFile(u.id, str(req, "id"));
            if (f == null) {
                return fail("文件不存在");
            }
            if ("chatdel".equals(str(req, "opertype"))) {
                f.favouredBy.remove(u.id);
                return ok("取消收藏成功");
            }
            f.favouredBy.add(u.id);
            return ok("收藏成功");
        }
    }

    /** Act 630: the tasks of the caller's matter. */
    private JsonObject tasks(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.Matter m = store.getMatter(str(req, "matter_id"));
            if (m == null || !m.members.contains(u.id)) {
                return fail("事项不存在");
            }
            JsonArray list = new JsonArray();
            for (Store.Task t : m.tasks) {
                list.add(taskJson(t));
            }
            return put(ok(null), "list", list);
        }
    }

    /** Act 631: one task of a matter the caller belongs to, under matter_task. */
    private JsonObject taskDetail(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.Matter m = store.matterOfTask(str(req, "id"));
            if (m == null || !m.members.contains(u.id)) {
                return fail("任务不存在");
            }
            return put(ok(null), "matter_task", taskJson(store.getTask(str(req, "id"))));
        }
    }

    /** The task keys that the app's ProjectTaskInfo(JSONObject) reads. */
    private JsonObject taskJson(Store.Task t) {
        Store.User assigner = t.assignerId == null ? null : store.getUser(t.assignerId);
        JsonArray benchmarks = new JsonArray();
        for (Store.Benchmark b : t.benchmarks) {
            benchmarks.add(obj("id", b.id, "title", b.title, "status", b.status, "can_del_benchmark", 1));
        }
        JsonArray comments = new JsonArray();
        for (Store.TaskComment c : t.comments) {
            comments.add(commentJson(c));
        }
        JsonObject o = obj("id", t.id, "name", t.name, "status", t.status, "level", t.level,
                "user_id", t.creatorId, "assigner_id", t.assignerId == null ? "" : t.assignerId,
                "assigner_real_name", assigner == null ? "" : assigner.realName,
                "assigner_logo", assigner == null ? "" : assigner.avatar,
                "begin_time", t.createTime, "end_time", t.endTime, "finish_time", t.finishTime,
                "create_time", t.createTime, "info", t.info, "proccess", 0, "proccess_check", 0,
                "check_time", t.checkTime, "check_week", t.checkWeek, "benchmarks", benchmarks,
                "comments", comments);
        if (!t.comments.isEmpty()) {
            put(o, "dp", commentJson(t.comments.get(t.comments.size() - 1)));
        }
        return o;
    }

    private JsonObject commentJson(Store.TaskComment c) {
        Store.User sender = store.getUser(c.userId);
        return obj("id", c.id, "user_id", c.userId, "user_name", sender == null ? "" : sender.realName,
                "user_avater", sender == null ? "" : sender.avatar, "content", c.content, "date", c.date);
    }

    /**
     * Act 632: is_create "1" makes a new task in the caller's matter; otherwise operatype "taskset"
     * (only the creator or the assignee), "save" (the task in matter_task_id, or in id with only
     * level), "del", or "markset" (id is an indicator's id).
     */
    private JsonObject task(JsonObject req) throws SekeyException {
        try {
            Store.User u = caller(req);
            synchronized (store) {
                Store.Matter m = store.getMatter(str(req, "matter_id"));
                if (m == null || !m.members.contains(u.id)) {
                    return fail("事项不存在");
                }
                if ("1".equals(str(req, "is_create"))) {
                    String name = str(req, "name");
                    if (name == null) {
                        return fail("任务名称为空");
                    }
                    return put(ok("ok"), "id", store.addTask(m.roomId, name, u.id, str(req, "assigner_id")).id);
                }
                String op = str(req, "operatype");
                if ("markset".equals(op)) {
                    for (Store.Task t : m.tasks) {
                        for (Store.Benchmark b : t.benchmarks) {
                            if (b.id.equals(str(req, "id"))) {
                                b.status = "1".equals(str(req, "status")) ? "1" : "0";
                                return ok("修改成功");
                            }
                        }
                    }
                    return fail("指标不存在");
                }
                String taskId = str(req, "matter_task_id") != null ? str(req, "matter_task_id") : str(req, "id");
                Store.Task t = store.getTask(taskId);
                if (t == null || !m.tasks.contains(t)) {
                    return fail("任务不存在");
                }
                if ("taskset".equals(op)) {
                    if (!u.id.equals(t.creatorId) && !u.id.equals(t.assignerId)) {
                        return fail("没有权限");
                    }
                    t.status = "0".equals(str(req, "status")) ? "0" : "1";
                    t.finishTime = "0".equals(t.status) ? Store.now() : "";
                    return ok("修改成功");
                }
                if ("del".equals(op)) {
                    m.tasks.remove(t);
                    return ok("删除成功");
                }
                if (!"save".equals(op)) {
                    return fail("未知的操作");
                }
                if (str(req, "level") != null) {
                    t.level = str(req, "level");
                }
                if (str(req, "assigner_id") != null && !str(req, "assigner_id").equals(t.assignerId)) {
                    t.assignerId = str(req, "assigner_id");
                    store.noticeOfTask(m, t, u.id);
                }
                if (str(req, "end_time") != null) {
                    t.endTime = str(req, "end_time");
                }
                if (str(req, "check_time") != null) {
                    t.checkTime = str(req, "check_time");
                }
                if (str(req, "check_week") != null) {
                    t.checkWeek = str(req, "check_week");
                }
                if (req.has("info")) {
                    t.info = req.get("info").getAsString();
                }
                if (str(req, "matter_task_benchmark") != null) {
                    saveBenchmarks(t, JsonParser.parseString(str(req, "matter_task_benchmark")).getAsJsonArray());
                }
                return ok("保存成功");
            }
        } catch (JsonParseException | IllegalStateException e) {
            return fail("指标格式错误");
        }
    }

    /** Entries with an id rename that indicator, entries without one are added, unlisted ones go. */
    private void saveBenchmarks(Store.Task t, JsonArray list) {
        List<Store.Benchmark> kept = new java.util.ArrayList<>();
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            String id = str(o, "id");
            Store.Benchmark b = null;
            for (Store.Benchmark old : t.benchmarks) {
                if (old.id.equals(id)) {
                    b = old;
                }
            }
            if (b == null) {
                b = new Store.Benchmark();
                b.id = "b" + random.nextInt(Integer.MAX_VALUE);
            }
            b.title = str(o, "title");
            kept.add(b);
        }
        t.benchmarks.clear();
        t.benchmarks.addAll(kept);
    }

    /** Act 633: the comments on a task of the caller's matter, or with log_id on a file. */
    private JsonObject taskComments(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            if (str(req, "log_id") != null) {
                Store.Matter fm = matterOfFile(u, str(req, "log_id"));
                if (fm == null) {
                    return fail("文件不存在");
                }
                JsonArray list = new JsonArray();
                for (Store.TaskComment c : store.fileOf(fm, str(req, "log_id")).comments) {
                    list.add(commentJson(c));
                }
                return put(ok(null), "list", list);
            }
            Store.Matter m = store.matterOfTask(str(req, "dp_id"));
            if (m == null || !m.members.contains(u.id)) {
                return fail("任务不存在");
            }
            JsonArray list = new JsonArray();
            for (Store.TaskComment c : store.getTask(str(req, "dp_id")).comments) {
                list.add(commentJson(c));
            }
            return put(ok(null), "list", list);
        }
    }

    /** Act 634: a comment by the caller on a task, or with log_id on a file. */
    private JsonObject commentTask(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            if (str(req, "log_id") != null) {
                Store.Matter fm = matterOfFile(u, str(req, "log_id"));
                if (fm == null || str(req, "content") == null) {
                    return fail("评论失败");
                }
                store.addFileComment(store.fileOf(fm, str(req, "log_id")), u.id, str(req, "content"));
                return ok("评论成功");
            }
            Store.Matter m = store.matterOfTask(str(req, "dp_id"));
            if (m == null || !m.members.contains(u.id) || str(req, "content") == null) {
                return fail("评论失败");
            }
            store.addTaskComment(store.getTask(str(req, "dp_id")), u.id, str(req, "content"));
            return ok("评论成功");
        }
    }

    /** Act 635: deletes a task comment; only its sender or the matter's creator may. */
    private JsonObject deleteTaskComment(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.Matter m = store.getMatter(str(req, "matter_id"));
            if (m != null && m.members.contains(u.id)) {
                for (Store.Task t : m.tasks) {
                    for (Store.TaskComment c : t.comments) {
                        if (c.id.equals(str(req, "id"))) {
                            if (!u.id.equals(c.userId) && !u.id.equals(m.userId)) {
                                return fail("没有权限删除");
                            }
                            t.comments.remove(c);
                            return ok("删除成功");
                        }
                    }
                }
            }
            return fail("评论不存在");
        }
    }

    private JsonObject shares(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        int p = Math.max(1, page(req));
        JsonArray list = new JsonArray();
        synchronized (store) {
            for (Store.Share s : pageOf(store.teamShares(u.companyId, str(req, "uid")), p)) {
                list.add(shareJson(s, u.id));
            }
        }
        return put(ok("ok"), "msglist", list);
    }

    /** Act 318: the caller's favourites, newest first, 20 a page; content is the body as an object. */
    private JsonObject favourites(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        JsonArray list = new JsonArray();
        synchronized (store) {
            for (Store.Favourite f : pageOf(store.favouritesOf(u.id), Math.max(1, page(req)))) {
                JsonObject body;
                try {
                    body = JsonParser.parseString(f.body).getAsJsonObject();
                } catch (RuntimeException e) {
                    body = obj("body", f.body);
                }
                Store.User sender = store.getUser(f.senderId);
                Store.Matter m = store.getMatter(f.matterId);
                list.add(obj("id", f.id, "matter_id", f.matterId, "user_id", f.senderId, "log_id", f.logId,
                        "type", body.has("type") ? body.get("type").getAsString() : "word", "content", body,
                        "fav_time", f.favTime, "matter_logo", m == null ? "" : m.logo,
                        "user_avatar", sender == null ? "" : sender.avatar,
                        "real_name", sender == null ? "" : sender.realName,
                        "matter_title", m == null ? "" : m.title));
            }
        }
        return put(ok("ok"), "list", list);
    }

    /** Act 220 opertype mdel: removes one of the caller's favourites; chat_file and chatdel go to favourPrivateFile. */
    private JsonObject favouriteWrite(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        if ("chat_file".equals(str(req, "opertype")) || "chatdel".equals(str(req, "opertype"))) {
            return favourPrivateFile(u, req);
        }
        if (!"mdel".equals(str(req, "opertype"))) {
            return fail("未知的操作");
        }
        return store.removeFavourite(u.id, str(req, "id")) ? ok("删除成功") : fail("收藏不存在");
    }

    /** Act 206: the shares the caller collected, newest first, in pages of 20. */
    private JsonObject collectedShares(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        JsonArray list = new JsonArray();
        synchronized (store) {
            for (Store.Share s : pageOf(store.sharesCollectedBy(u.id), Math.max(1, page(req)))) {
                list.add(shareJson(s, u.id));
            }
        }
        return put(ok("ok"), "msglist", list);
    }

    /** Act 222: opertype 1 publish or edit, 2 collect, 3 comment, 4 like, 5 delete. */
    private JsonObject shareWrite(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String op = str(req, "opertype");
        String id = str(req, "id");
        synchronized (store) {
            if ("1".equals(op)) {
                List<String> images = new java.util.ArrayList<>();
                String img = str(req, "img");
                if (img != null) {
                    try {
                        for (JsonElement e : JsonParser.parseString(img).getAsJsonArray()) {
                            images.add(e.getAsString());
                        }
                    } catch (RuntimeException e) {
                        return fail("图片格式错误");
                    }
                }
                String content = req.has("content") && !req.get("content").isJsonNull()
                        ? req.get("content").getAsString() : "";
                if (id == null) {
                    store.addShare(u.id, content, images.toArray(new String[0]));
                    return ok("发布成功");
                }
                Store.Share s = store.getShare(id);
                if (s == null || !s.userId.equals(u.id)) {
                    return fail("分享不存在");
                }
                s.content = content;
                s.images.clear();
                s.images.addAll(images);
                return ok("修改成功");
            }
            Store.Share s = store.getShare(id);
            if (s == null) {
                return fail("分享不存在");
            }
            switch (op == null ? "" : op) {
                case "2":
                    s.collectedBy.add(u.id);
                    return ok("收藏成功");
                case "3": {
                    String text = str(req, "content");
                    if (text == null) {
                        return fail("评论内容为空");
                    }
                    Store.Comment c = new Store.Comment();
                    c.userId = u.id;
                    c.content = req.get("content").getAsString();
                    c.createTime = Store.now();
                    s.comments.add(c);
                    noticeToAuthor(s, u, "新评论", u.realName + "评论了你的分享: " + c.content);
                    return ok("评论成功");
                }
                case "4":
                    if (!s.likedBy.add(u.id)) {
                        return fail("已经赞过了");
                    }
                    noticeToAuthor(s, u, "新的赞", u.realName + "赞了你的分享");
                    return ok("点赞成功");
                case "5":
                    if (!s.userId.equals(u.id)) {
                        return fail("只能删除自己的分享");
                    }
                    store.removeShare(s);
                    return ok("删除成功");
                default:
                    return fail("未知的操作");
            }
        }
    }

    /** A notice to the share's author of what someone else did with it; it opens the share. */
    private void noticeToAuthor(Store.Share s, Store.User by, String title, String content) {
        if (!s.userId.equals(by.id)) {
            store.addInform(s.userId, "share", s.id, title, content);
        }
    }

    private JsonObject shareJson(Store.Share s, String viewerId) {
        Store.User author = store.getUser(s.userId);
        JsonArray comments = new JsonArray();
        for (Store.Comment c : s.comments) {
            Store.User cu = store.getUser(c.userId);
            comments.add(obj("user_name", cu == null ? "" : cu.realName, "content", c.content));
        }
        JsonArray images = new JsonArray();
        s.images.forEach(images::add);
        return obj("id", s.id, "user_id", s.userId,
                "user_name", author == null ? "" : author.realName,
                "user_icon", author == null ? "" : author.avatar,
                "user_department_name", author == null ? "" : author.departmentName,
                "content", s.content,
                "create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(s.createTime * 1000L)),
                "img", images, "comments", comments,
                "zan_count", String.valueOf(s.likedBy.size()), "dp_count", String.valueOf(s.comments.size()),
                "is_fav", s.collectedBy.contains(viewerId) ? 1 : 0,
                "is_zan", s.likedBy.contains(viewerId) ? 1 : 0);
    }

    /** A contact as act 218 lists it: is_effect "1" once someone has registered with its e-mail. */
    private JsonObject contactJson(Store.Contact c) {
        return withoutEmpty(obj("id", c.id, "uid", c.id, "email", c.email, "real_name", c.realName,
                "mobile", c.mobile, "note", c.note, "is_effect", store.findByAccount(c.email) != null ? "1" : "0",
                "department_name", "2".equals(c.type) ? "null" : ""), "mobile");
    }

    private JsonObject departments(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        JsonArray list = new JsonArray();
        for (Store.Department d : store.departmentsOf(u.companyId)) {
            list.add(obj("id", d.id, "name", d.name));
        }
        return put(ok("ok"), "list", list);
    }

    /** Act 655 adds a department of the caller's team, 654 renames one (and its members' department name). */
    private JsonObject editDepartment(JsonObject req, boolean rename) throws SekeyException {
        Store.User u = caller(req);
        String name = str(req, "name");
        if (name == null) {
            return fail("名称不能为空");
        }
        synchronized (store) {
            if (!rename) {
                store.addDepartment(u.companyId, name);
                return ok("添加成功");
            }
            Store.Department d = store.getDepartment(u.companyId, str(req, "id"));
            if (d == null) {
                return fail("部门不存在");
            }
            d.name = name;
            for (Store.User m : store.companyMembers(u.companyId)) {
                if (d.id.equals(m.departmentId)) {
                    m.departmentName = name;
                }
            }
            return ok("修改成功");
        }
    }

    // ---- room messages ----

    static final int HISTORY_PAGE = 30;

    /** The caller's matter, or null when it is none of the caller's. */
    private Store.Matter matterOf(Store.User u, JsonObject req) {
        Store.Matter m = store.getMatter(str(req, "matter_id"));
        return m == null || !m.members.contains(u.id) ? null : m;
    }

    private JsonObject roomHistory(JsonObject req) throws SekeyException {
        try {
            Store.User u = caller(req);
            Store.Matter m = matterOf(u, req);
            if (m == null) {
                return fail("事项不存在");
            }
            String btime = str(req, "btime");
            long before = btime == null ? Long.MAX_VALUE : Long.parseLong(btime) * 1000L;
            List<Store.LoggedMessage> older = new java.util.ArrayList<>();
            for (Store.LoggedMessage lm : store.getMessages()) {
                if ("groupchat".equals(lm.type) && m.roomId.equals(lm.to) && lm.time < before) {
                    older.add(lm);
                }
            }
            JsonArray list = new JsonArray();
            for (Store.LoggedMessage lm : older.subList(Math.max(0, older.size() - HISTORY_PAGE), older.size())) {
                list.add(obj("message", lm.body, "messagetime", Long.toString(lm.time / 1000L)));
            }
            return put(ok(null), "list", list);
        } catch (NumberFormatException e) {
            return fail("时间格式错误");
        }
    }

    /** The logged private messages between the two users of "uids" ("a#b"); the caller must be one of them. */
    private List<Store.LoggedMessage> privateMessages(Store.User u, JsonObject req) {
        String uids = str(req, "uids");
        String[] pair = uids == null ? new String[0] : uids.split("#");
        if (pair.length != 2 || !(u.id.equals(pair[0]) || u.id.equals(pair[1]))) {
            return null;
        }
        List<Store.LoggedMessage> out = new java.util.ArrayList<>();
        for (Store.LoggedMessage lm : store.getMessages()) {
            if ("chat".equals(lm.type) && (pair[0].equals(lm.from) && pair[1].equals(lm.to)
                    || pair[1].equals(lm.from) && pair[0].equals(lm.to))) {
                out.add(lm);
            }
        }
        return out;
    }

    private JsonObject privateHistory(JsonObject req) throws SekeyException {
        try {
            List<Store.LoggedMessage> all = privateMessages(caller(req), req);
            if (all == null) {
                return fail("聊天不存在");
            }
            String btime = str(req, "btime");
            long before = btime == null ? Long.MAX_VALUE : Long.parseLong(btime) * 1000L;
            all.removeIf(lm -> lm.time >= before);
            JsonArray list = new JsonArray();
            for (Store.LoggedMessage lm : all.subList(Math.max(0, all.size() - HISTORY_PAGE), all.size())) {
                list.add(obj("message", lm.body, "messagetime", Long.toString(lm.time / 1000L)));
            }
            return put(ok(null), "list", list);
        } catch (NumberFormatException e) {
            return fail("时间格式错误");
        }
    }

    private JsonObject clearPrivateHistory(JsonObject req) throws SekeyException {
        List<Store.LoggedMessage> all = privateMessages(caller(req), req);
        if (all == null) {
            return fail("聊天不存在");
        }
        for (Store.LoggedMessage lm : all) {
            store.removeMessage(lm);
        }
        return ok("清除成功");
    }

    private JsonObject mention(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String speakId = str(req, "matter_speak_id");
        if (matterOf(u, req) == null || speakId == null) {
            return fail("事项或消息不存在");
        }
        String member = str(req, "member");
        store.addMentions(speakId, member == null ? List.of() : List.of(member.split("#")));
        return ok("ok");
    }

    private JsonObject deleteDepartment(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.Department d = store.getDepartment(u.companyId, str(req, "id"));
            if (d == null) {
                return fail("部门不存在");
            }
            store.removeDepartment(d);
        }
        return ok("删除成功");
    }

    /** The matter's messages that @ the caller: by act 641 or by the ids in the body's call. */
    private JsonObject atMe(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        Store.Matter m = matterOf(u, req);
        if (m == null) {
            return fail("事项不存在");
        }
        JsonArray list = new JsonArray();
        for (Store.LoggedMessage lm : store.getMessages()) {
            if (!"groupchat".equals(lm.type) || !m.roomId.equals(lm.to)) {
                continue;
            }
            String call = Store.bodyField(lm.body, "call");
            boolean called = call != null && List.of(call.split("#")).contains(u.id);
            String id = Store.bodyId(lm.body);
            if (called || (id != null && store.getMentions(id).contains(u.id))) {
                Store.User sender = store.getUser(lm.from);
                list.add(obj("message", lm.body, "real_name", sender == null ? lm.nick : sender.realName));
            }
        }
        return put(ok(null), "list", list);
    }

    /** A member of the caller's team, or null. */
    private Store.User member(Store.User caller, String id) {
        Store.User m = store.getUser(id);
        return m != null && m.active && m.companyId.equals(caller.companyId) ? m : null;
    }

    private JsonObject moveMember(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.User m = member(u, str(req, "id"));
            Store.Department d = store.getDepartment(u.companyId, str(req, "nid"));
            if (m == null || d == null) {
                return fail("成员或部门不存在");
            }
            m.departmentId = d.id;
            m.departmentName = d.name;
        }
        return ok("移动成功");
    }

    /** Deletes a room message from the log: only its sender or the matter's creator may. */
    private JsonObject deleteMessage(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        Store.LoggedMessage lm = store.findMessage(str(req, "log_id"));
        if (lm == null) {
            return fail("消息不存在");
        }
        Store.Matter m = "groupchat".equals(lm.type) ? store.getMatter(lm.to) : null;
        if (!u.id.equals(lm.from) && (m == null || !u.id.equals(m.userId))) {
            return fail("只有发送者或事项创建者可以删除");
        }
        store.removeMessage(lm);
        return ok("删除成功");
    }

    private JsonObject resignMember(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.User m = member(u, str(req, "id"));
            if (m == null) {
                return fail("成员不存在");
            }
            m.active = false;
        }
        return ok("已设为离职");
    }

    /**
     * Act 312: type "yg" invites staff to department_id, "kf" customers of company_name (each one
     * also becomes the caller's customer), "qy" a new company qy_name; the e-mails come under
     * "<type>email[]", an array or one string.
     */
    private JsonObject invite(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String type = str(req, "type");
        String target = "yg".equals(type) ? str(req, "department_id")
                : "kf".equals(type) ? str(req, "company_name") : "qy".equals(type) ? str(req, "qy_name") : null;
        JsonElement e = req.get(type + "email[]");
        JsonArray emails = e == null ? new JsonArray() : e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        if (e != null && e.isJsonPrimitive()) {
            emails.add(e);
        }
        if (target == null || emails.size() == 0) {
            return fail("发送失败,请检查邮箱");
        }
        synchronized (store) {
            if ("yg".equals(type) && store.getDepartment(u.companyId, target) == null) {
                return fail("部门不存在");
            }
            for (JsonElement email : emails) {
                store.addInvitation(u.id, type, email.getAsString(), target);
                if ("kf".equals(type)) {
                    store.addContact(u.id, "2", email.getAsString(), email.getAsString()).companyName = target;
                }
            }
        }
        return ok("发送成功");
    }

    /** One of the caller's own contacts by user_id, or null. */
    private Store.Contact ownContact(Store.User caller, String id) {
        Store.Contact c = store.getContact(id);
        return c != null && c.ownerId.equals(caller.id) ? c : null;
    }

    private JsonObject editContact(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.Contact c = ownContact(u, str(req, "user_id"));
            if (c == null) {
                return fail("联系人不存在");
            }
            c.mobile = req.has("mobile") && !req.get("mobile").isJsonNull() ? req.get("mobile").getAsString() : "";
            c.note = req.has("note") && !req.get("note").isJsonNull() ? req.get("note").getAsString() : "";
        }
        return ok("保存成功");
    }

    private JsonObject removeContact(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.Contact c = ownContact(u, str(req, "user_id"));
            if (c == null) {
                return fail("联系人不存在");
            }
            store.removeContact(c);
        }
        return ok("移除成功");
    }

    /** Act 649: the invitation to one of the caller's contacts, by its e-mail, goes out again. */
    private JsonObject inviteAgain(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String email = str(req, "invite_email");
        synchronized (store) {
            for (Store.Contact c : store.contactsOf(u, "1")) {
                if (c.email.equalsIgnoreCase(email == null ? "" : email)) {
                    store.addInvitation(u.id, "1", c.email, c.realName);
                    return ok("邀请已发送");
                }
            }
            for (Store.Contact c : store.contactsOf(u, "3")) {
                if (c.email.equalsIgnoreCase(email == null ? "" : email)) {
                    store.addInvitation(u.id, "kf", c.email, c.companyName);
                    return ok("邀请已发送");
                }
            }
        }
        return fail("联系人不存在");
    }

    private JsonObject shareContact(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        synchronized (store) {
            Store.Contact c = ownContact(u, str(req, "user_id"));
            if (c == null || !"2".equals(c.type)) {
                return fail("客户不存在");
            }
            c.shared = true;
        }
        return ok("已分享到公共列表");
    }

    private JsonObject collect(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        Store.Matter m = matterOf(u, req);
        String id = str(req, "id");
        Store.LoggedMessage lm = store.findMessage(id);
        if (m == null || lm == null || !m.roomId.equals(lm.to)) {
            return fail("消息不存在");
        }
        store.addFavourite(u.id, m.roomId, lm.from, id, lm.body);
        return ok("收藏成功");
    }

    /** For the HTTP upload: the user whose email (or mobile) and plain password match. */
    Store.User checkLogin(String account, String plainPassword) {
        Store.User u = store.findByAccount(account);
        if (u == null || plainPassword == null || !Store.md5(plainPassword).equals(u.pwd)) {
            return null;
        }
        return u;
    }

    // ---- private contacts: invitation by e-mail (act 646) ----

    /**
     * Act 646: records the invitation and puts the invitee in the caller's book, type "1" among
     * the private contacts, "2" among the caller's own customers.
     */
    private JsonObject invitePrivate(JsonObject req) throws SekeyException {
        Store.User u = caller(req);
        String email = str(req, "invite_email");
        String name = str(req, "real_name");
        String type = str(req, "type");
        if (email == null || name == null || !("1".equals(type) || "2".equals(type))) {
            return fail("邀请失败");
        }
        synchronized (store) {
            Store.Contact c = store.addContact(u.id, type, email, name);
            c.mobile = str(req, "mobile") == null ? "" : str(req, "mobile");
            c.note = str(req, "note") == null ? "" : str(req, "note");
            store.addInvitation(u.id, "1".equals(type) ? "1" : "kf", email, "1".equals(type) ? name : "");
        }
        return ok("邀请成功");
    }
}
