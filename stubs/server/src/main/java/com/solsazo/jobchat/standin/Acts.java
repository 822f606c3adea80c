// Part of the stand-in for the JobChat server: the one dispatcher for the numbered acts.
package com.solsazo.jobchat.standin;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
        JSONObject req;
        try {
            req = (json == null || json.isBlank()) ? new JSONObject() : new JSONObject(json.trim());
        } catch (JSONException e) {
            return fail("bad json").toString();
        }
        String a = act == null ? "" : act.trim();
        JSONObject reply;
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
            case "651": reply = notices(req); break;
            case "652": reply = setNotice(req); break;
            case "218": reply = contacts(req); break;
            case "221": reply = shares(req); break;
            default: reply = fail("unknown act");
        }
        return reply.toString();
    }

    // ---- helpers ----

    static JSONObject ok(String info) {
        JSONObject o = new JSONObject().put("is_ok", "1");
        if (info != null) {
            o.put("info", info);
        }
        return o;
    }

    static JSONObject fail(String info) {
        return new JSONObject().put("is_ok", "0").put("info", info);
    }

    private static String str(JSONObject req, String key) {
        Object v = req.opt(key);
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : s;
    }

    private static int page(JSONObject req) {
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
            super("invalid sekey", null, false, false);
        }
    }

    private Store.User caller(JSONObject req) throws SekeyException {
        Store.User u = store.findBySekey(str(req, "sekey"));
        if (u == null) {
            throw new SekeyException();
        }
        return u;
    }

    /** The user keys that the app's User(JSONObject) reads (without the password). */
    static JSONObject userJson(Store.User u) {
        return new JSONObject()
                .put("id", u.id)
                .put("uid", u.id)
                .put("email", u.email)
                .put("mobile", u.mobile)
                .put("real_name", u.realName)
                .put("uname", u.uname)
                .put("position", u.position)
                .put("sex", u.sex)
                .put("level", u.level)
                .put("user_avatar", u.avatar)
                .put("company_id", u.companyId)
                .put("department_id", u.departmentId)
                .put("department_name", u.departmentName);
    }

    // ---- anonymous acts ----

    private JSONObject version(JSONObject req) {
        return ok(null)
                .put("maxVersion", server.getOfferedVersion())
                .put("content", "Version " + server.getOfferedVersion() + "<br>Stand-in build")
                .put("android_url", server.httpBase() + "/apk/work.apk");
    }

    private JSONObject userIdOf(JSONObject req) {
        Store.User u = store.findByAccount(str(req, "account"));
        if (u == null) {
            return fail("no such user");
        }
        return ok(null).put("uid", u.id);
    }

    private JSONObject login(JSONObject req) {
        Store.User u = store.findByAccount(str(req, "email"));
        String pwd = str(req, "pwd");
        if (u == null || pwd == null || !pwd.equalsIgnoreCase(u.pwd)) {
            return fail("wrong account or password");
        }
        JSONObject o = userJson(u).put("is_ok", "1").put("pwd", u.pwd);
        return o;
    }

    private JSONObject emailRegistration(JSONObject req) {
        String email = str(req, "email");
        if (email == null || !email.contains("@")) {
            return fail("bad email");
        }
        if (store.findByAccount(email) != null) {
            return fail("this email is already registered");
        }
        store.recordEmailRegistration(email);
        System.out.println("[stand-in] act 103: registration mail to " + email);
        return ok("registration mail sent to " + email);
    }

    private JSONObject passwordReset(JSONObject req) {
        String email = str(req, "email");
        Store.User u = store.findByAccount(email);
        if (u == null) {
            return fail("no such account");
        }
        store.recordPasswordReset(email);
        System.out.println("[stand-in] act 314: password reset mail to " + email + " (user " + u.id + ")");
        return ok("reset mail sent to " + email);
    }

    private JSONObject sendSmsCode(JSONObject req) {
        String mobile = str(req, "mobile");
        if (mobile == null) {
            return fail("no mobile number");
        }
        if (store.findByAccount(mobile) != null) {
            return fail("this mobile number is already registered");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        store.putSmsCode(mobile, code);
        System.out.println("[stand-in] act 665: SMS code for " + mobile + " is " + code);
        return ok("code sent to " + mobile);
    }

    private JSONObject checkSmsCode(JSONObject req) {
        String right = store.getSmsCode(str(req, "mobile"));
        if (right == null) {
            return fail("no code was sent to this number");
        }
        if (right.equals(str(req, "code"))) {
            return ok("code accepted");
        }
        return fail("wrong code").put("md5_code", Store.md5(right));
    }

    private JSONObject register(JSONObject req) {
        String mobile = str(req, "mobile");
        String password = str(req, "password");
        String realName = str(req, "real_name");
        String teamName = str(req, "name");
        if (mobile == null || password == null || realName == null || teamName == null) {
            return fail("mobile, password, real_name and name are required");
        }
        if (store.findByAccount(mobile) != null) {
            return fail("this mobile number is already registered");
        }
        Store.User u;
        synchronized (store) {
            Store.Team team = store.addTeam(teamName, null);
            u = store.addUser(null, mobile, password, realName, team.id);
            team.ownerId = u.id;
        }
        return ok("team " + teamName + " created").put("id", u.id);
    }

    // ---- acts with a sekey ----

    private JSONObject profile(JSONObject req) {
        try {
            caller(req);
        } catch (SekeyException e) {
            return fail(e.getMessage());
        }
        Store.User u = store.getUser(str(req, "id"));
        if (u == null) {
            return fail("no such user");
        }
        return userJson(u).put("is_ok", "1");
    }

    private JSONObject editProfile(JSONObject req) {
        try {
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
            }
            return ok("saved").put("user_avatar", u.avatar);
        } catch (SekeyException e) {
            return fail(e.getMessage());
        }
    }

    private JSONObject changePassword(JSONObject req) {
        try {
            Store.User u = caller(req);
            String newpwd = str(req, "newpwd");
            if (newpwd == null || !newpwd.matches("[0-9a-fA-F]{32}")) {
                return fail("bad new password");
            }
            // The XMPP login checks MD5(plain) against this, so the new plain password logs in.
            store.setPasswordMd5(u.id, newpwd.toLowerCase());
            return ok("password changed, please log in again");
        } catch (SekeyException e) {
            return fail(e.getMessage());
        }
    }

    private JSONObject notices(JSONObject req) {
        try {
            Store.User u = caller(req);
            return ok(null).put("list", new JSONObject(store.notices(u)));
        } catch (SekeyException e) {
            return fail(e.getMessage());
        }
    }

    private JSONObject setNotice(JSONObject req) {
        try {
            Store.User u = caller(req);
            String tag = str(req, "tag");
            String on = str(req, "on");
            if (tag == null || !Store.NOTICE_TAGS.contains(tag) || !("0".equals(on) || "1".equals(on))) {
                return fail("bad tag or value");
            }
            store.setNotice(u, tag, on);
            return ok("saved");
        } catch (SekeyException e) {
            return fail(e.getMessage());
        }
    }

    private JSONObject matters(JSONObject req) {
        try {
            Store.User u = caller(req);
            JSONArray list = new JSONArray();
            synchronized (store) {
                for (Store.Matter m : pageOf(store.mattersOf(u.id, str(req, "status")), page(req))) {
                    list.put(matterJson(m, u.id));
                }
            }
            return ok(null).put("list", list);
        } catch (SekeyException e) {
            return fail(e.getMessage());
        }
    }

    static JSONObject matterJson(Store.Matter m, String viewerId) {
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
        return new JSONObject()
                .put("id", m.roomId)
                .put("room_id", m.roomId)
                .put("title", m.title)
                .put("user_id", m.userId)
                .put("type", m.type)
                .put("status", m.status)
                .put("is_star", m.starredBy.contains(viewerId) ? "1" : "0")
                .put("logo", m.logo)
                .put("member_list", members)
                .put("create_time", m.createTime)
                .put("change_time", m.changeTime)
                .put("begin_time", m.beginTime)
                .put("end_time", m.endTime)
                .put("finish_time", m.finishTime);
    }

    private JSONObject contacts(JSONObject req) {
        try {
            Store.User u = caller(req);
            JSONArray contents = new JSONArray();
            synchronized (store) {
                for (Store.User m : store.companyMembers(u.companyId)) {
                    contents.put(userJson(m));
                }
            }
            return ok("ok").put("contents", contents);
        } catch (SekeyException e) {
            return fail(e.getMessage());
        }
    }

    private JSONObject shares(JSONObject req) {
        try {
            Store.User u = caller(req);
            int p = Math.max(1, page(req));
            JSONArray list = new JSONArray();
            synchronized (store) {
                for (Store.Share s : pageOf(store.shares(str(req, "uid")), p)) {
                    list.put(shareJson(s, u.id));
                }
            }
            return ok("ok").put("msglist", list);
        } catch (SekeyException e) {
            return fail(e.getMessage());
        }
    }

    private JSONObject shareJson(Store.Share s, String viewerId) {
        Store.User author = store.getUser(s.userId);
        JSONArray comments = new JSONArray();
        for (Store.Comment c : s.comments) {
            Store.User cu = store.getUser(c.userId);
            comments.put(new JSONObject()
                    .put("user_name", cu == null ? "" : cu.realName)
                    .put("content", c.content));
        }
        return new JSONObject()
                .put("id", s.id)
                .put("user_id", s.userId)
                .put("user_name", author == null ? "" : author.realName)
                .put("user_icon", author == null ? "" : author.avatar)
                .put("user_department_name", author == null ? "" : author.departmentName)
                .put("content", s.content)
                .put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(s.createTime * 1000L)))
                .put("img", new JSONArray(s.images))
                .put("comments", comments)
                .put("zan_count", s.likedBy.size())
                .put("dp_count", s.comments.size())
                .put("is_fav", s.collectedBy.contains(viewerId) ? 1 : 0)
                .put("is_zan", s.likedBy.contains(viewerId) ? 1 : 0);
    }

    /** Exposed for the HTTP upload: the user whose email (or mobile) and plain password match. */
    Store.User checkLogin(String account, String plainPassword) {
        Store.User u = store.findByAccount(account);
        if (u == null || plainPassword == null || !Store.md5(plainPassword).equals(u.pwd)) {
            return null;
        }
        return u;
    }
}
