/*
 * Runs as the app's background Android service that owns the XMPP session. On creation it opens
 * the local greenDAO database, starts a connection on a worker pool, and registers for reconnect
 * alarms, network changes and activity resume/pause callbacks. Login goes through a LoginBiz whose
 * result arrives on the handler; on success it attaches one packet listener per connection and
 * loads matters, rooms, history and inform settings on the network pool. Each failure goes through
 * postConnectionFailed to connectionFailed on the main thread, which either closes the connection
 * or sets an alarm whose receiver calls login again after a doubling delay.
 */
package com.solsazo.jobchat.server;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.activity.AbsActionBarActivity;
import com.solsazo.jobchat.activity.WelcomeActivity;
import com.solsazo.jobchat.application.JobChatBroadcastReceiver;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.biz.implAsmack.CommunicationBiz;
import com.solsazo.jobchat.biz.implAsmack.InformDetailsBiz;
import com.solsazo.jobchat.biz.implAsmack.LoginBiz;
import com.solsazo.jobchat.biz.implAsmack.MatterBiz;
import com.solsazo.jobchat.biz.implAsmack.PrivateChatBiz;
import com.solsazo.jobchat.biz.implAsmack.UserBiz;
import com.solsazo.jobchat.biz.implAsmack.XMPPBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.DaoMaster;
import com.solsazo.jobchat.dao.DaoSession;
import com.solsazo.jobchat.dao.GroupChatMessageDao;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.dao.MatterDao;
import com.solsazo.jobchat.dao.UserDao;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.NetWorkUtil;
import com.solsazo.jobchat.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class JobChatService extends BaseJobChatService implements
        AbsActionBarActivity.BackPressHandler,
        JobChatBroadcastReceiver.EventHandler {
    /**
     * Reason strings passed to postConnectionFailed; connectionFailed compares them with
     * TextUtils.equals, and any reason other than LOGOUT_PUSH, NETWORK_ERROR or LOGOUT falls
     * through to the reconnect branch.
     */
    public static final String DISCONNECTED_WITHOUT_WARNING = "disconnected without warning";
    public static final String LOGOUT = "logout";
    public static final String LOGOUT_PUSH = "logout push";
    public static final String CONNECT_ERROR = "connect_error";
    public static final String NETWORK_ERROR = "network error";

    public static final String ACTION_NOTIFY = "com.solsazo.notify";

    /**
     * Assigned by initDao during onCreate, so these stay null until the service has been created;
     * being public static, other classes reach them through this type.
     */
    public static DaoSession daoSession;
    public static MatterDao matterDao;
    public static UserDao userDao;
    public static GroupChatMessageDao groupChatDao;

    /**
     * localService has a single thread, so tasks given to it run one at a time in order;
     * netWorkServices runs up to five tasks at once and here carries connectServer and the
     * post-login loading.
     */
    public static ExecutorService localService = Executors.newSingleThreadScheduledExecutor();
    public static ExecutorService netWorkServices = Executors.newFixedThreadPool(5);

    public static CommunicationBiz communicationBiz;

    public static PrivateChatBiz privateChatBiz;


    /**
     * Emptied after each successful login, before joinRooms runs, so room handles from an earlier
     * login are not kept.
     */
    public static ConcurrentHashMap<String, MultiUserChat> multiUserChats = new ConcurrentHashMap<String, MultiUserChat>();

    public static ArrayList<Matter> matters = new ArrayList<Matter>();


    /**
     * Binder returned by onBind for every bind; clients call getService to reach this instance
     * directly.
     */
    public class JobChatBinder extends Binder {
        public JobChatService getService() {
            return JobChatService.this;
        }
    }

    public class JobBinder extends Binder {
        public JobChatService getService() {
            return JobChatService.this;
        }
    }

    private IBinder mBinder = new JobChatBinder();
    private Handler mMainHandler = new Handler();

    /**
     * True while a LoginBiz request is outstanding: it blocks a second login and makes
     * postConnectionFailed ignore failures; the handler clears it when any result message arrives.
     */
    private boolean isLoging = false;

    /**
     * The intent's data string names a chat partner and is recorded in mIsBoundTo; a bind without
     * data is still served the same binder.
     */
    @Override
    public IBinder onBind(Intent i) {
        String chatPartner = i.getDataString();
        if (chatPartner != null) {
            mIsBoundTo.add(chatPartner);
        }
        return mBinder;
    }

    @Override
    public void onRebind(Intent i) {
        super.onRebind(i);
        String chatPartner = i.getDataString();
        if (chatPartner != null) {
            mIsBoundTo.add(chatPartner);
        }

    }

    /**
     * Returning true makes the system call onRebind rather than onBind for later binds, so
     * partners keep being recorded.
     */
    @Override
    public boolean onUnbind(Intent i) {
        String chatPartner = i.getDataString();
        if (chatPartner != null) {
            mIsBoundTo.remove(chatPartner);
        }

        return true;
    }


    /**
     * The DAOs must exist before anything that uses them; connectServer only queues work, so the
     * connection is not ready when onCreate returns. mPAlarmIntent is built here because
     * connectionFailed sets and cancels it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initDao();
        connectServer();
        communicationBiz = Factory.newCommunicationBiz(this);
        privateChatBiz = Factory.newPrivateChatBiz(this);
        JobChatBroadcastReceiver.mListeners.add(this);
        AbsActionBarActivity.mListeners.add(this);
        mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // With FLAG_UPDATE_CURRENT the same PendingIntent is reused, so a new AlarmManager.set
        // replaces a pending reconnect and cancel removes it.
        mPAlarmIntent = PendingIntent.getBroadcast(JobChatService.this, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        registerReceiver(mAlarmReceiver, new IntentFilter(RECONNECT_ALARM));
        registerReceiver(mNotifyReceiver, new IntentFilter(ACTION_NOTIFY));
    }

    /**
     * Undoes each registration from onCreate so the receivers and listener lists no longer hold
     * this service after it is destroyed.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(mNotifyReceiver);
        unregisterReceiver(mAlarmReceiver);
        JobChatBroadcastReceiver.mListeners.remove(this);
        AbsActionBarActivity.mListeners.remove(this);
        super.onDestroy();
    }

    public void initDao() {
        // DevOpenHelper opens or creates JobChat.db; getWritableDatabase runs on the calling
        // thread.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "JobChat.db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();

        groupChatDao = daoSession.getGroupChatMessageDao();
        matterDao = daoSession.getMatterDao();
        userDao = daoSession.getUserDao();
    }

    public void connectServer() {
        netWorkServices.execute(new Runnable() {
            @Override
            public void run() {
                XMPP.connectServer();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only this custom boot action triggers an automatic login; any start re-arms
        // monitorStatus. START_STICKY lets the system restart the service with a null intent,
        // which the null check covers.
        if (intent != null && intent.getAction() != null
                && TextUtils.equals(intent.getAction(), "com.solsazo.action.BOOT_COMPLETED")) {
            login();
        }
        // Removing first keeps at most one pending monitorStatus run.
        mMainHandler.removeCallbacks(monitorStatus);
        mMainHandler.postDelayed(monitorStatus, 1000);
        return START_STICKY;
    }

    /**
     * A login needs a network, a stored email, password and user ID, and the remember-password
     * flag; a missing item reports LOGOUT, which closes the connection without scheduling a retry.
     * isLoging is set before biz.login so failures reported while the attempt runs are ignored.
     */
    public void login() {
        if (!isLoging) {
            // 0 means no network connection
            if (NetWorkUtil.getNetworkState(this) == 0) {
                postConnectionFailed(NETWORK_ERROR);
            } else {
                //连接失败，重连
                XMPP.connectServer();
                String account = Account.getLoginEmail(this);
                String passWord = Account.getLoginPassWord(this);
                String userID = Account.getUserID(this);

                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(passWord) || TextUtils.isEmpty(userID)) {
                    postConnectionFailed(LOGOUT);
                    isLoging = false;
                } else {
                    if (Account.getIsRememberPassWord(this)) {
                        isLoging = true;
                        LoginBiz biz = Factory.newLoginBiz(this);
                        biz.login(handler, userID, passWord);
                    } else {
                        postConnectionFailed(LOGOUT);
                        isLoging = false;
                    }

                }
            }
        }

    }


    /**
     * Tapping the notification opens WelcomeActivity with CLEAR_TOP; the title is the user's
     * stored real name. Calling startForeground again with SERVICE_NOTIFICATION replaces the shown
     * notification, so repeated calls update its text.
     */
    @SuppressLint("NewApi")
    public void updateServiceNotification(String contentText) {

        String contentTitle = Account.getRealName(this);
        Intent notificationIntent = new Intent(this, WelcomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_launcher_app)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_app)).setTicker("工作通在后台运行").setWhen(System.currentTimeMillis())
                .setAutoCancel(true).setContentTitle(contentTitle).setContentText(contentText);
        Notification notification = builder.build();
        startForeground(SERVICE_NOTIFICATION, notification);

    }

    private static final String RECONNECT_ALARM = "com.solsazo.RECONNECT_ALARM";
    private static final int RECONNECT_MAXIMUM = 300;
    private static final int RECONNECT_AFTER = 2;
    /**
     * Guard for connectionFailed: it stays set while a reconnect alarm is pending, so further
     * failures are dropped until ReconnectAlarmReceiver clears it; every other branch clears it at
     * once.
     */
    private static boolean isConnFail = false;
    private ActivityManager mActivityManager;
    private PendingIntent mPAlarmIntent;
    private boolean isNetWorkDialogShowed = false;
    /**
     * Reconnect delay in seconds: starts at 2 and doubles after each scheduled alarm up to 300,
     * giving 2, 4, 8, …, 256, then 300.
     */
    private int mReconnectTimeout = RECONNECT_AFTER;
    private Intent mAlarmIntent = new Intent(RECONNECT_ALARM);
    private BroadcastReceiver mAlarmReceiver = new ReconnectAlarmReceiver();
    private BroadcastReceiver mNotifyReceiver = new NotifyReceiver();

    @Override
    @SuppressLint("NewApi")
    public void clearNotification(String jid) {
        super.clearNotification(jid);
    }


    /**
     * getRunningTasks(1) returns only the top task; the app counts as foreground when that task's
     * top activity has this package name.
     */
    public boolean isAppOnForeground() {
        List<ActivityManager.RunningTaskInfo> taskInfos = mActivityManager.getRunningTasks(1);
        if (taskInfos.size() > 0 && TextUtils.equals(getPackageName(), taskInfos.get(0).topActivity.getPackageName())) {
            return true;
        }
        return false;
    }


    /**
     * Called through JobChatBroadcastReceiver when connectivity changes. With a network back, the
     * network dialog is dismissed and an unauthenticated connection is sent down the reconnect
     * path.
     */
    @Override
    public void onNetChange() {
        if (NetWorkUtil.getNetworkState(this) == 0) {
            postConnectionFailed(NETWORK_ERROR);
        } else {
            DialogUtil.dismissNetWorkDialog();
            if (!XMPP.getConnection().isAuthenticated()) {
                postConnectionFailed(DISCONNECTED_WITHOUT_WARNING);
            }
        }
    }

    /**
     * Chat partners from bind intents; being a set, a partner bound twice is stored once and one
     * unbind removes it.
     */
    private HashSet<String> mIsBoundTo = new HashSet<String>();

    /**
     * Removes its own pending copies first so the resume post and the delayed pause post don't
     * both stay queued; foreground status is dropped while the app is visible. Exceptions go to
     * ExceptionUtil instead of reaching the handler's thread.
     */
    Runnable monitorStatus = new Runnable() {
        @Override
        public void run() {
            try {
                mMainHandler.removeCallbacks(monitorStatus);
                if (isAppOnForeground()) {
                    stopForeground(true);
                } else {
                    if (XMPP.getConnection().isAuthenticated()) {
                    }
                }
            } catch (Exception e) {
                ExceptionUtil.handleException(e);
            }
        }
    };


    /**
     * Built in a field initializer, so it runs on the thread that created the service; LoginBiz
     * and InformDetailsBiz report back through it. Every message dismisses the dialog and clears
     * isLoging before dispatch; an unknown code does nothing more.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            DialogUtil.dissmissDialog();
            isLoging = false;
            switch (msg.what) {
                case CodeConstans.OK: // login succeeded
                    // The listener is attached before the loading starts, so packets that arrive
                    // while rooms are joined are handled.
                    listenForMessages();
                    netWorkServices.execute(new Runnable() {
                        @Override
                        public void run() {
                        try {

                            MatterBiz biz = Factory.newMatterBiz(JobChatService.this);
                            // Order matters: matters are fetched and stored, the room map is
                            // cleared, rooms are joined, then history is requested, and inform
                            // settings are posted back to this handler.
                            ArrayList<Matter> matterList = biz.getMatterFromServerAndInsert(null);
                            if (multiUserChats.size() > 0) {
                                multiUserChats.clear();
                            }
                            biz.joinRooms(matterList);

                            XMPPBiz xmppBiz = Factory.newXMPPBiz(JobChatService.this);
                            xmppBiz.getHisMessage();

                            InformDetailsBiz detailsBiz = Factory.newInformDetailsBiz(JobChatService.this);
                            detailsBiz.getInformSettingFromServer(handler);
                        } catch (Exception e) {
                            ExceptionUtil.handleException(e);

                        }

                    }
                    });
                    break;
                // A wrong password is treated as a logout: the connection closes and no alarm is
                // set. Connect and login failures take the reconnect path.
                case CodeConstans.PASSWORD_ERROR:
                    postConnectionFailed(JobChatService.LOGOUT);
                    break;
                case CodeConstans.CONNECT_FAILD:
                    postConnectionFailed(JobChatService.DISCONNECTED_WITHOUT_WARNING);
                    break;
                case CodeConstans.LOGIN_FAILD:
                    postConnectionFailed(JobChatService.DISCONNECTED_WITHOUT_WARNING);
                    break;
            }
        }
    };

    /**
     * Compared by identity, so logging in again on the same connection adds no second listener,
     * while a new connection object gets its own.
     */
    private XMPPConnection listenedConnection;

    /**
     * 接收消息：群聊消息交给communicationBiz，私聊消息交给privateChatBiz。每个连接只注册一次
     */
    private void listenForMessages() {
        XMPPConnection connection = XMPP.getConnection();
        if (connection == listenedConnection) {
            return;
        }
        listenedConnection = connection;
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // PacketTypeFilter below passes only Message packets, so the cast holds.
                org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
                try {
                    if (message.getBody() == null) {
                        return;
                    }
                    // Group messages count only when the sender is a full room JID with a '/'
                    // before the nick; messages of other types, such as headline or error, are
                    // dropped.
                    if (message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat
                            && message.getFrom() != null && message.getFrom().contains("/")) {
                        communicationBiz.insertGroupChatMessage(message);
                    } else if (message.getType() == org.jivesoftware.smack.packet.Message.Type.chat) {
                        privateChatBiz.handleOfflineMessage(message);
                    }
                } catch (Exception e) {
                    ExceptionUtil.handleException(e);
                }
            }
        }, new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
    }

    /**
     * Resume checks at once; pause checks a second later, so the check sees whichever activity is
     * on top after the switch.
     */
    @Override
    public void activityOnResume() {
        mMainHandler.post(monitorStatus);
    }

    @Override
    public void activityOnPause() {
        mMainHandler.postDelayed(monitorStatus, 1000);
    }


    /**
     * Does nothing while a login is running; otherwise it posts to the main handler, so
     * connectionFailed runs on the main thread, one call at a time, where toasts and dialogs are
     * shown.
     */
    public void postConnectionFailed(final String reason) {
        if (!isLoging) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectionFailed(reason);
                }
            });
        }

    }

    /**
     * LOGOUT_PUSH, NETWORK_ERROR and LOGOUT cancel any alarm, close the connection and clear the
     * guard. Any other reason cancels the alarm if already authenticated; otherwise, if
     * credentials are stored, it sets an RTC_WAKEUP alarm and leaves the guard set. Example: three
     * failures in a row set alarms 2, 4 and 8 seconds out.
     */
    private void connectionFailed(String reason) {
        if (!isConnFail) {
            isConnFail = true;
            if (TextUtils.equals(reason, JobChatService.LOGOUT_PUSH)) {
                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(mPAlarmIntent);
                XMPP.closeConnection();
                ToastUtils.showToast(this,"账号在其他地方登录");
                isConnFail = false;
            } else if (TextUtils.equals(reason, JobChatService.NETWORK_ERROR)) {
                ToastUtils.showToast(this,"无网络连接");
                if (isAppOnForeground() && !isNetWorkDialogShowed) {
                    NetWorkUtil.openNetworkDialog(this);
                    // The dialog opens at most once per service instance.
                    isNetWorkDialogShowed = true;
                }
                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(mPAlarmIntent);
                XMPP.closeConnection();
                isConnFail = false;
            } else if (TextUtils.equals(reason, JobChatService.LOGOUT)) {
                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(mPAlarmIntent);
                XMPP.closeConnection();
                isConnFail = false;
            } else {
                if (XMPP.getConnection().isAuthenticated()) {
                    ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(mPAlarmIntent);
                    isConnFail = false;
                } else {
                    String account = Account.getLoginEmail(this);
                    String passWord = Account.getLoginPassWord(this);
                    String userID = Account.getUserID(this);
                    // Without stored credentials no alarm is set, so reconnecting stops here.
                    if (TextUtils.isEmpty(account) || TextUtils.isEmpty(passWord) || TextUtils.isEmpty(userID)) {
                        isConnFail = false;
                    } else {


                            //没有自动登录的情况下重连
                            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mReconnectTimeout * 1000, mPAlarmIntent);
                            // The current delay is used first and then doubled; from 256 the
                            // doubling gives 512, which is clamped to 300.
                            mReconnectTimeout = mReconnectTimeout * 2;
                            if (mReconnectTimeout > RECONNECT_MAXIMUM) {
                                mReconnectTimeout = RECONNECT_MAXIMUM;

                            }

                    }
                }
            }
        }
    }

    /**
     * login runs first and may set isLoging, which silences failures until its result arrives;
     * clearing the guard afterward lets the next failure set another alarm.
     */
    private class ReconnectAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent i) {
            login();
            isConnFail = false;
        }

    }

    /**
     * Registered for ACTION_NOTIFY in onCreate and unregistered in onDestroy; onReceive returns
     * without acting on the intent.
     */
    private class NotifyReceiver extends BroadcastReceiver {


        private ConcurrentHashMap<String, String> users = new ConcurrentHashMap<>();
        private UserBiz userBiz = null;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }





}
