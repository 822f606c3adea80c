// Part of the stand-in for the JobChat server: the in-memory data that the acts read and write.
package com.solsazo.jobchat.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Users, teams, matters, shares, notice switches, SMS codes and a message log, kept in memory.
 * Every public method is synchronized on the store; the entity objects are plain holders that
 * tests may also change directly (under {@code synchronized (store)} if other threads run).
 */
public class Store {

    /** The five notice switches of act 651/652, in the order the app lists them. */
    public static final List<String> NOTICE_TAGS = List.of("app_assistant", "matter_notice",
            "share_update_notice", "shenpi_notice", "task_share_comment");

    public static final class Team {
        public String id;
        public String name;
        public String ownerId;
    }

    public static final class User {
        public String id;
        public String email = "";
        public String mobile = "";
        /** MD5 (lowercase hex) of the plain password; also the {@code pwd} of the act-209 reply. */
        public String pwd;
        public String realName;
        public String uname = "";
        public String position = "";
        /** "0" male, "1" female. */
        public String sex = "0";
        public String level = "1";
        public String avatar = "";
        public String companyId = "";
        public String departmentId = "";
        public String departmentName = "";
        /** false once the member has left the company: no longer listed by act 218. */
        public boolean active = true;
        public final Map<String, String> notices = new LinkedHashMap<>();
    }

    public static final class Matter {
        /** The room id: the MUC room name and the {@code id} / {@code matter_id} of the acts. */
        public String roomId;
        public String title;
        /** Creator's user id. */
        public String userId;
        /** "chat" for a private chat, anything else for a project. */
        public String type = "project";
        /** "1" active, "0" ended, "2" delayed, "3" paused. */
        public String status = "1";
        public String logo = "";
        public final Set<String> members = new LinkedHashSet<>();
        public final Set<String> starredBy = new LinkedHashSet<>();
        public String createTime;
        public String changeTime;
        public String beginTime = "0";
        public String endTime = "0";
        public String finishTime = "";
    }

    public static final class Comment {
        public String userId;
        public String content;
        public String createTime;
    }

    public static final class Share {
        public String id;
        public String userId;
        public String content;
        /** Epoch seconds. */
        public long createTime;
        public final List<String> images = new ArrayList<>();
        public final List<Comment> comments = new ArrayList<>();
        public final Set<String> likedBy = new LinkedHashSet<>();
        public final Set<String> collectedBy = new LinkedHashSet<>();
    }

    /** One room or private message, as the server relayed it. */
    public static final class LoggedMessage {
        public String id;
        /** "groupchat" for room messages, "chat" for private ones. */
        public String type;
        /** Room id (groupchat) or the receiver's user id (chat). */
        public String to;
        /** Sender's user id (bare node of the session JID). */
        public String from;
        /** Sender's room nickname for groupchat; empty for chat. */
        public String nick;
        public String subject;
        public String body;
        /** Epoch milliseconds. */
        public long time;
    }

    /** A message a user collected (act 220 matter_speak). */
    public static final class Favourite {
        public String id;
        public String userId;
        public String matterId;
        /** The collected message's body id. */
        public String logId;
        /** Epoch seconds. */
        public long time;
    }

    private final AtomicLong ids = new AtomicLong(10);
    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Matter> matters = new LinkedHashMap<>();
    private final List<Share> shares = new ArrayList<>();
    private final Map<String, String> smsCodes = new LinkedHashMap<>();
    private final List<String> emailRegistrations = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final List<LoggedMessage> messages = new ArrayList<>();
    /** Message id (the body's id) to the user ids @'d on it (act 641). */
    private final Map<String, Set<String>> mentions = new LinkedHashMap<>();
    private final List<Favourite> favourites = new ArrayList<>();
    /** User id to the room messages sent while the user was not in the room, oldest first. */
    private final Map<String, List<LoggedMessage>> offline = new LinkedHashMap<>();

    private String nextId() {
        return Long.toString(ids.incrementAndGet());
    }

    public static String now() {
        return Long.toString(System.currentTimeMillis() / 1000L);
    }

    /** MD5 as lowercase hex of the UTF-8 bytes, as the app's MD5Util computes it. */
    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- teams and users ----

    public synchronized Team addTeam(String name, String ownerId) {
        Team t = new Team();
        t.id = nextId();
        t.name = name;
        t.ownerId = ownerId;
        teams.put(t.id, t);
        return t;
    }

    public synchronized Team getTeam(String id) {
        return id == null ? null : teams.get(id);
    }

    /**
     * Adds a user with the plain password (stored as its MD5). The user can then log in over
     * XMPP as {@code <id>} with that password. A null companyId creates a team named after the
     * user.
     */
    public synchronized User addUser(String email, String mobile, String plainPassword, String realName,
            String companyId) {
        return addUserMd5(email, mobile, md5(plainPassword), realName, companyId);
    }

    public synchronized User addUserMd5(String email, String mobile, String md5Password, String realName,
            String companyId) {
        User u = new User();
        u.id = nextId();
        u.email = email == null ? "" : email;
        u.mobile = mobile == null ? "" : mobile;
        u.pwd = md5Password;
        u.realName = realName;
        u.uname = realName;
        if (companyId == null) {
            companyId = addTeam(realName, u.id).id;
        }
        u.companyId = companyId;
        users.put(u.id, u);
        return u;
    }

    public synchronized User getUser(String id) {
        return id == null ? null : users.get(id);
    }

    public synchronized List<User> getUsers() {
        return new ArrayList<>(users.values());
    }

    /** Finds a user by email (ignoring case) or mobile. */
    public synchronized User findByAccount(String account) {
        if (account == null || account.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (account.equalsIgnoreCase(u.email) || account.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    /** The sekey the app computes after login: MD5(pwd + id). */
    public static String sekeyOf(User u) {
        return md5(u.pwd + u.id);
    }

    public synchronized User findBySekey(String sekey) {
        if (sekey == null || sekey.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (sekey.equals(sekeyOf(u))) {
                return u;
            }
        }
        return null;
    }

    /** Checks a plain password against the stored MD5 (used by the XMPP login). */
    public synchronized boolean checkPassword(String userId, String plainPassword) {
        User u = getUser(userId);
        return u != null && plainPassword != null && md5(plainPassword).equals(u.pwd);
    }

    public synchronized void setPasswordMd5(String userId, String md5Password) {
        User u = getUser(userId);
        if (u != null) {
            u.pwd = md5Password;
        }
    }

    /** Active members of a company, in the order they were added. */
    public synchronized List<User> companyMembers(String companyId) {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) {
            if (u.active && u.companyId.equals(companyId)) {
                out.add(u);
            }
        }
        return out;
    }

    public synchronized Map<String, String> notices(User u) {
        for (String tag : NOTICE_TAGS) {
            u.notices.putIfAbsent(tag, "1");
        }
        return new LinkedHashMap<>(u.notices);
    }

    public synchronized void setNotice(User u, String tag, String on) {
        u.notices.put(tag, on);
    }

    // ---- sign-up helpers ----

    public synchronized void putSmsCode(String mobile, String code) {
        smsCodes.put(mobile, code);
    }

    public synchronized String getSmsCode(String mobile) {
        return mobile == null ? null : smsCodes.get(mobile);
    }

    public synchronized void recordEmailRegistration(String email) {
        emailRegistrations.add(email);
    }

    public synchronized void recordPasswordReset(String email) {
        passwordResets.add(email);
    }

    public synchronized List<String> getEmailRegistrations() {
        return new ArrayList<>(emailRegistrations);
    }

    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(passwordResets);
    }

    // ---- matters ----

    /** Adds a project matter with a new numeric room id; the creator is always a member. */
    public synchronized Matter addMatter(String title, String creatorId, String... memberIds) {
        return addMatterInRoom(nextId(), title, creatorId, "project", memberIds);
    }

    /** Adds a matter with the given room id and type ("chat" or a project type). */
    public synchronized Matter addMatterInRoom(String roomId, String title, String creatorId, String type,
            String... memberIds) {
        Matter m = new Matter();
        m.roomId = roomId;
        m.title = title;
        m.userId = creatorId;
        if (type != null) {
            m.type = type;
        }
        m.createTime = now();
        m.changeTime = m.createTime;
        m.members.add(creatorId);
        Collections.addAll(m.members, memberIds);
        matters.put(roomId, m);
        return m;
    }

    public synchronized Matter getMatter(String roomId) {
        return roomId == null ? null : matters.get(roomId);
    }

    /** The user's matters, newest first, filtered by status when it is not null. */
    public synchronized List<Matter> mattersOf(String userId, String status) {
        List<Matter> out = new ArrayList<>();
        for (Matter m : matters.values()) {
            if (m.members.contains(userId) && (status == null || status.equals(m.status))) {
                out.add(0, m);
            }
        }
        return out;
    }

    // ---- shares ----

    public synchronized Share addShare(String userId, String content, String... imageUrls) {
        Share s = new Share();
        s.id = nextId();
        s.userId = userId;
        s.content = content;
        s.createTime = System.currentTimeMillis() / 1000L;
        Collections.addAll(s.images, imageUrls);
        shares.add(s);
        return s;
    }

    /** Shares newest first, only the author's when authorId is not null. */
    public synchronized List<Share> shares(String authorId) {
        List<Share> out = new ArrayList<>();
        for (Share s : shares) {
            if (authorId == null || authorId.equals(s.userId)) {
                out.add(0, s);
            }
        }
        return out;
    }

    // ---- message log ----

    public synchronized void logMessage(LoggedMessage m) {
        messages.add(m);
    }

    /** Logged messages, oldest first. */
    public synchronized List<LoggedMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    /** The logged room message whose body carries this id, or null. */
    public synchronized LoggedMessage findMessage(String bodyId) {
        for (LoggedMessage m : messages) {
            if (bodyId != null && bodyId.equals(bodyId(m.body))) {
                return m;
            }
        }
        return null;
    }

    public synchronized void removeMessage(LoggedMessage m) {
        messages.remove(m);
    }

    /** The {@code id} of a message body (the app's JSON text), or null. */
    public static String bodyId(String body) {
        return bodyField(body, "id");
    }

    public static String bodyField(String body, String key) {
        try {
            com.google.gson.JsonElement e = com.google.gson.JsonParser.parseString(body);
            if (e.isJsonObject() && e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).isJsonPrimitive()) {
                return e.getAsJsonObject().get(key).getAsString();
            }
        } catch (RuntimeException e) {
            // not the app's JSON
        }
        return null;
    }

    public synchronized void addMentions(String bodyId, List<String> userIds) {
        mentions.computeIfAbsent(bodyId, k -> new LinkedHashSet<>()).addAll(userIds);
    }

    public synchronized Set<String> getMentions(String bodyId) {
        return new LinkedHashSet<>(mentions.getOrDefault(bodyId, Set.of()));
    }

    public synchronized Favourite addFavourite(String userId, String matterId, String logId) {
        Favourite f = new Favourite();
        f.id = nextId();
        f.userId = userId;
        f.matterId = matterId;
        f.logId = logId;
        f.time = System.currentTimeMillis() / 1000L;
        favourites.add(f);
        return f;
    }

    public synchronized List<Favourite> getFavourites() {
        return new ArrayList<>(favourites);
    }

    public synchronized void queueOffline(String userId, LoggedMessage m) {
        offline.computeIfAbsent(userId, k -> new ArrayList<>()).add(m);
    }

    /** Takes the queued room messages of a user for one room. */
    public synchronized List<LoggedMessage> takeOffline(String userId, String roomId) {
        List<LoggedMessage> out = new ArrayList<>();
        List<LoggedMessage> queue = offline.get(userId);
        if (queue != null) {
            for (java.util.Iterator<LoggedMessage> it = queue.iterator(); it.hasNext();) {
                LoggedMessage m = it.next();
                if (roomId.equals(m.to)) {
                    out.add(m);
                    it.remove();
                }
            }
        }
        return out;
    }
}
