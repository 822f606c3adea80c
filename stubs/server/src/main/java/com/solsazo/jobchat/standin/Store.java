// Part of the stand-in for the JobChat server: the in-memory data that the acts read and write.
package com.solsazo.jobchat.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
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
        /** User ids of the team's managers (act 662 lists them, act 664 replaces them). */
        public final List<String> managerIds = new ArrayList<>();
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
        public final List<Task> tasks = new ArrayList<>();
        /** Files uploaded to the matter's chat (HTTP act 100, type matter_file), oldest first. */
        public final List<MatterFile> files = new ArrayList<>();
    }

    /** A file of a matter (HTTP act 100; acts 607, 644, 608, 645) or of a private chat (acts 660, 668, 661, 220). */
    public static final class MatterFile {
        public String id;
        /** The other user of a private chat's file; null for a matter's file. */
        public String peerId;
        /** Who made the private file a favourite (act 220 chat_file). */
        public final Set<String> favouredBy = new LinkedHashSet<>();
        /** The chat message's id, sent with the upload. */
        public String logId;
        public String title;
        public String url;
        public long size;
        public String uploaderId;
        public String createTime;
        public final Set<String> likedBy = new LinkedHashSet<>();
        public final List<TaskComment> comments = new ArrayList<>();
    }

    /** A task of a matter (act 632). */
    public static final class Task {
        public String id;
        public String name;
        public String creatorId;
        /** The member the task is given to; null when none. */
        public String assignerId;
        public String createTime;
        /** "1" open, "0" done. */
        public String status = "1";
        /** "1" starred, "0" not. */
        public String level = "0";
        public String info = "";
        public String endTime = "0";
        public String finishTime = "";
        public String checkTime = "";
        /** Repeat weekdays, "1,3,7". */
        public String checkWeek = "";
        public final List<Benchmark> benchmarks = new ArrayList<>();
        public final List<TaskComment> comments = new ArrayList<>();
    }

    /** An indicator of a task (act 632 save and markset). */
    public static final class Benchmark {
        public String id;
        public String title;
        /** "1" ticked, "0" not. */
        public String status = "0";
    }

    /** A comment on a task (acts 633, 634, 635). */
    public static final class TaskComment {
        public String id;
        public String userId;
        public String content;
        public String date;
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

    /** A notice to one user (act 401 lists it, act 226 marks it read or deletes it). */
    public static final class Inform {
        public String id;
        public String userId;
        public String title;
        public String content;
        public String createTime;
        public boolean read;
        /** "share", "matter", "matter_file", "user" or anything else. */
        public String originType;
        /** The share id, or a matter's room id for the matter types. */
        public String originId;
    }

    /** A message one user collected (act 220 matter_speak), listed by act 318. */
    public static final class Favourite {
        public String id;
        /** Who collected it. */
        public String ownerId;
        /** Room id of the matter the message was said in. */
        public String matterId;
        /** The sender's user id. */
        public String senderId;
        /** The message's own id (the id inside its body). */
        public String logId;
        /** The message body: the JSON text the app sent. */
        public String body;
        /** Epoch seconds. */
        public String favTime;
    }

    /** A department of a team (act 311 lists them, 655 adds, 654 renames, 656 deletes). */
    public static final class Department {
        public String id;
        public String companyId;
        public String name;
    }

    /** Someone a user keeps in a contact book: a private contact or a customer (acts 218 type 1-3, 647-650). */
    public static final class Contact {
        public String id;
        public String ownerId;
        public String companyId;
        /** "1" a private contact, "2" a customer. */
        public String type;
        public String email = "";
        public String realName;
        public String mobile = "";
        public String note = "";
        /** The customer's company. */
        public String companyName = "";
        /** On the team's public customer list (act 650). */
        public boolean shared;
    }

    /** One invitation e-mail sent (acts 312, 649). */
    public static final class Invitation {
        public String senderId;
        /** "yg" staff, "kf" customer, "qy" company. */
        public String type;
        public String email;
        /** The department id, the customer's company name or the new company's name. */
        public String target;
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

    private final AtomicLong ids = new AtomicLong(10);
    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Matter> matters = new LinkedHashMap<>();
    private final List<Share> shares = new ArrayList<>();
    private final List<Favourite> favourites = new ArrayList<>();
    /** Files sent in private chats (HTTP act 100, type private_file), oldest first. */
    private final List<MatterFile> privateFiles = new ArrayList<>();
    private final Map<String, String> smsCodes = new LinkedHashMap<>();
    private final List<String> emailRegistrations = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final List<LoggedMessage> messages = new ArrayList<>();
    /** Message id (the body's id) to the user ids @'d on it (act 641). */
    private final Map<String, Set<String>> mentions = new LinkedHashMap<>();
    /** User id to the room messages sent while the user was not in the room, oldest first. */
    private final Map<String, List<LoggedMessage>> offline = new LinkedHashMap<>();
    private final List<Inform> informs = new ArrayList<>();
    private final Map<String, Department> departments = new LinkedHashMap<>();
    private final Map<String, Contact> contacts = new LinkedHashMap<>();
    private final List<Invitation> invitations = new ArrayList<>();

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
        if (!"chat".equals(m.type)) {
            for (String id : m.members) {
                if (!id.equals(creatorId)) {
                    addInform(id, "matter", roomId, "新事项", title);
                }
            }
        }
        return m;
    }

    public synchronized Matter getMatter(String roomId) {
        return roomId == null ? null : matters.get(roomId);
    }

    /**
     * Act 637: sets a matter's members from the caller's whole list. A non-creator only adds; the
     * creator's list replaces the members and the creator stays. Unknown users are skipped.
     */
    public synchronized boolean setMembers(Matter m, String callerId, String[] ids) {
        if (!m.members.contains(callerId)) {
            return false;
        }
        Set<String> next = new LinkedHashSet<>();
        if (m.userId.equals(callerId)) {
            next.add(m.userId);
        } else {
            next.addAll(m.members);
        }
        for (String id : ids) {
            if (users.containsKey(id)) {
                next.add(id);
            }
        }
        m.members.clear();
        m.members.addAll(next);
        return true;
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

    /** Adds a file to the matter; null when there is no such matter. */
    public synchronized MatterFile addFile(String roomId, String logId, String title, String url, long size,
            String uploaderId) {
        Matter m = matters.get(roomId);
        if (m == null) {
            return null;
        }
        MatterFile f = newFile(logId, title, url, size, uploaderId);
        m.files.add(f);
        return f;
    }

    private MatterFile newFile(String logId, String title, String url, long size, String uploaderId) {
        MatterFile f = new MatterFile();
        f.id = nextId();
        f.logId = logId;
        f.title = title;
        f.url = url;
        f.size = size;
        f.uploaderId = uploaderId;
        f.createTime = now();
        return f;
    }

    /** The matter holding the file with this log id (its chat message's id), or null. */
    public synchronized Matter matterOfFile(String logId) {
        for (Matter m : matters.values()) {
            if (fileOf(m, logId) != null) {
                return m;
            }
        }
        return null;
    }

    /** The matter's file with this log id or file id, or null. */
    public synchronized MatterFile fileOf(Matter m, String id) {
        for (MatterFile f : m.files) {
            if (isFile(f, id)) {
                return f;
            }
        }
        return null;
    }

    private static boolean isFile(MatterFile f, String id) {
        return f.id.equals(id) || (f.logId != null && f.logId.equals(id));
    }

    /** Adds a file that uploaderId sent to peerId in their private chat. */
    public synchronized MatterFile addPrivateFile(String logId, String title, String url, long size, String uploaderId,
            String peerId) {
        MatterFile f = newFile(logId, title, url, size, uploaderId);
        f.peerId = peerId;
        privateFiles.add(f);
        return f;
    }

    /** The files of the private chat between users a and b, oldest first. */
    public synchronized List<MatterFile> privateFilesOf(String a, String b) {
        List<MatterFile> out = new ArrayList<>();
        for (MatterFile f : privateFiles) {
            if (a.equals(f.uploaderId) && b.equals(f.peerId) || b.equals(f.uploaderId) && a.equals(f.peerId)) {
                out.add(f);
            }
        }
        return out;
    }

    /** The private file with this log id or file id that user userId sent or received, or null. */
    public synchronized MatterFile privateFile(String userId, String id) {
        for (MatterFile f : privateFiles) {
            if (isFile(f, id) && (userId.equals(f.uploaderId) || userId.equals(f.peerId))) {
                return f;
            }
        }
        return null;
    }

    public synchronized void removePrivateFile(MatterFile f) {
        privateFiles.remove(f);
    }

    public synchronized TaskComment addFileComment(MatterFile f, String userId, String content) {
        TaskComment c = new TaskComment();
        c.id = nextId();
        c.userId = userId;
        c.content = content;
        c.date = now();
        f.comments.add(c);
        return c;
    }

    /** Adds a task to the matter; null when there is no such matter. */
    public synchronized Task addTask(String roomId, String name, String creatorId, String assignerId) {
        Matter m = matters.get(roomId);
        if (m == null) {
            return null;
        }
        Task t = new Task();
        t.id = nextId();
        t.name = name;
        t.creatorId = creatorId;
        t.assignerId = assignerId;
        t.createTime = now();
        m.tasks.add(t);
        noticeOfTask(m, t, creatorId);
        return t;
    }

    /** A notice to the task's assignee, when someone else gave it; it opens the matter. */
    public synchronized void noticeOfTask(Matter m, Task t, String byId) {
        if (t.assignerId != null && !t.assignerId.equals(byId)) {
            addInform(t.assignerId, "matter", m.roomId, "新任务", t.name);
        }
    }

    /** The task with this id in any matter, or null. */
    public synchronized Task getTask(String taskId) {
        return matterOfTask(taskId) == null ? null : findTask(matterOfTask(taskId), taskId);
    }

    /** The matter holding the task, or null. */
    public synchronized Matter matterOfTask(String taskId) {
        for (Matter m : matters.values()) {
            if (findTask(m, taskId) != null) {
                return m;
            }
        }
        return null;
    }

    private static Task findTask(Matter m, String taskId) {
        for (Task t : m.tasks) {
            if (t.id.equals(taskId)) {
                return t;
            }
        }
        return null;
    }

    /** Adds an indicator to the task. */
    public synchronized Benchmark addBenchmark(Task t, String title) {
        Benchmark b = new Benchmark();
        b.id = nextId();
        b.title = title;
        t.benchmarks.add(b);
        return b;
    }

    /** Adds a comment by the user to the task. */
    public synchronized TaskComment addTaskComment(Task t, String userId, String content) {
        TaskComment c = new TaskComment();
        c.id = nextId();
        c.userId = userId;
        c.content = content;
        c.date = now();
        t.comments.add(c);
        return c;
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

    // ---- notices ----

    /** Adds an unread notice for the user; the events that concern a user call this. */
    public synchronized Inform addInform(String userId, String originType, String originId, String title,
            String content) {
        Inform n = new Inform();
        n.id = nextId();
        n.userId = userId;
        n.originType = originType;
        n.originId = originId;
        n.title = title;
        n.content = content;
        n.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        informs.add(n);
        return n;
    }

    /** The user's notices, newest first; with a search, only those whose title or content holds it. */
    public synchronized List<Inform> informsOf(String userId, String search) {
        List<Inform> out = new ArrayList<>();
        for (Inform n : informs) {
            if (n.userId.equals(userId) && (search == null || (n.title + " " + n.content).contains(search))) {
                out.add(0, n);
            }
        }
        return out;
    }

    /** The shares of one team's members, newest first, only the author's when authorId is not null. */
    public synchronized List<Share> teamShares(String companyId, String authorId) {
        List<Share> out = new ArrayList<>();
        for (Share s : shares(authorId)) {
            User author = users.get(s.userId);
            if (author != null && author.companyId.equals(companyId)) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Marks one of the user's notices read, or deletes it; id "all" with delete deletes them all.
     * False when no such notice is the user's.
     */
    public synchronized boolean operateInform(String userId, String id, boolean delete) {
        boolean found = false;
        for (Iterator<Inform> it = informs.iterator(); it.hasNext();) {
            Inform n = it.next();
            if (n.userId.equals(userId) && (n.id.equals(id) || (delete && "all".equals(id)))) {
                found = true;
                if (delete) {
                    it.remove();
                } else {
                    n.read = true;
                }
            }
        }
        return found || (delete && "all".equals(id));
    }

    public synchronized Share getShare(String id) {
        for (Share s : shares) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    public synchronized void removeShare(Share s) {
        shares.remove(s);
    }

    /** The shares the user collected, newest first. */
    public synchronized List<Share> sharesCollectedBy(String userId) {
        List<Share> out = new ArrayList<>();
        for (Share s : shares) {
            if (s.collectedBy.contains(userId)) {
                out.add(0, s);
            }
        }
        return out;
    }

    // ---- favourites ----

    public synchronized Favourite addFavourite(String ownerId, String matterId, String senderId, String logId,
            String body) {
        Favourite f = new Favourite();
        f.id = nextId();
        f.ownerId = ownerId;
        f.matterId = matterId;
        f.senderId = senderId;
        f.logId = logId;
        f.body = body;
        f.favTime = now();
        favourites.add(f);
        return f;
    }

    /** The user's favourites, newest first. */
    public synchronized List<Favourite> favouritesOf(String ownerId) {
        List<Favourite> out = new ArrayList<>();
        for (Favourite f : favourites) {
            if (f.ownerId.equals(ownerId)) {
                out.add(0, f);
            }
        }
        return out;
    }

    /** Removes the user's favourite with that id; false when there is none. */
    public synchronized boolean removeFavourite(String ownerId, String id) {
        return favourites.removeIf(f -> f.ownerId.equals(ownerId) && f.id.equals(id));
    }

    // ---- departments ----

    public synchronized Department addDepartment(String companyId, String name) {
        Department d = new Department();
        d.id = nextId();
        d.companyId = companyId;
        d.name = name;
        departments.put(d.id, d);
        return d;
    }

    /** A department of that company, or null. */
    public synchronized Department getDepartment(String companyId, String id) {
        Department d = id == null ? null : departments.get(id);
        return d != null && d.companyId.equals(companyId) ? d : null;
    }

    /** The company's departments, in the order they were added. */
    public synchronized List<Department> departmentsOf(String companyId) {
        List<Department> out = new ArrayList<>();
        for (Department d : departments.values()) {
            if (d.companyId.equals(companyId)) {
                out.add(d);
            }
        }
        return out;
    }

    /** Removes the department; its members are left without one. */
    public synchronized void removeDepartment(Department d) {
        departments.remove(d.id);
        for (User u : users.values()) {
            if (d.id.equals(u.departmentId)) {
                u.departmentId = "";
                u.departmentName = "";
            }
        }
    }

    // ---- contact books and invitations ----

    public synchronized Contact addContact(String ownerId, String type, String email, String realName) {
        Contact c = new Contact();
        c.id = nextId();
        c.ownerId = ownerId;
        c.companyId = getUser(ownerId).companyId;
        c.type = type;
        c.email = email == null ? "" : email;
        c.realName = realName;
        contacts.put(c.id, c);
        return c;
    }

    public synchronized Contact getContact(String id) {
        return id == null ? null : contacts.get(id);
    }

    public synchronized void removeContact(Contact c) {
        contacts.remove(c.id);
    }

    /**
     * A user's book: type "1" the private contacts, "2" the team's customers that are on its
     * public list or the user's own, "3" the user's own customers.
     */
    public synchronized List<Contact> contactsOf(User u, String type) {
        List<Contact> out = new ArrayList<>();
        for (Contact c : contacts.values()) {
            boolean own = c.ownerId.equals(u.id);
            if ("1".equals(type) ? own && "1".equals(c.type)
                    : "2".equals(c.type) && (own || "2".equals(type) && c.shared && c.companyId.equals(u.companyId))) {
                out.add(c);
            }
        }
        return out;
    }

    public synchronized Invitation addInvitation(String senderId, String type, String email, String target) {
        Invitation i = new Invitation();
        i.senderId = senderId;
        i.type = type;
        i.email = email;
        i.target = target;
        invitations.add(i);
        return i;
    }

    /** Invitations sent, oldest first. */
    public synchronized List<Invitation> getInvitations() {
        return new ArrayList<>(invitations);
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

    // ---- private messages kept for an offline user (OfflineMessages) ----

    /** The private messages queued for a user, oldest first; they stay queued. */
    public synchronized List<LoggedMessage> offlineChats(String userId) {
        List<LoggedMessage> out = new ArrayList<>();
        for (LoggedMessage m : offline.getOrDefault(userId, List.of())) {
            if ("chat".equals(m.type)) {
                out.add(m);
            }
        }
        return out;
    }

    /** Drops the private messages queued for a user. */
    public synchronized void dropOfflineChats(String userId) {
        List<LoggedMessage> queue = offline.get(userId);
        if (queue != null) {
            queue.removeIf(m -> "chat".equals(m.type));
        }
    }
}
