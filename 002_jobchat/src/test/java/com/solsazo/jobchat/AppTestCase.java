package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solsazo.jobchat.activity.AbsActionBarActivity;
import com.solsazo.jobchat.activity.LoginActivity;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.activity.PrivateChatActivity;
import com.solsazo.jobchat.activity.WelcomeActivity;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.application.JobChatBroadcastReceiver;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.biz.implAsmack.XMPPBiz;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.http.HttpCreater;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.standin.StandInServer;
import com.solsazo.jobchat.standin.Store;
import com.solsazo.jobchat.util.SharedPreferencesHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would under Robolectric: the server stand-in runs in this JVM and the
 * host setting points the app at it before JobChatService, bound by JobChatApplication, starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static StandInServer server;

	protected JobChatApplication app;
	protected JobChatService service;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = new StandInServer(StandInServer.freePort(), StandInServer.freePort());
			server.start();
		}
	}

	@Before
	public void startApp() throws Exception {
		server.setOfferedVersion("1.0");
		app = start(server.getXmppPort(), server.getHttpPort());
		service = JobChatApplication.getServiceInstance();
	}

	/**
	 * Points the app at the stand-in on this machine and lets the binding that JobChatApplication
	 * made create JobChatService (robolectric.bindRealServices), as Android would.
	 */
	static JobChatApplication start(int xmppPort, int httpPort) throws Exception {
		JobChatApplication app = (JobChatApplication) RuntimeEnvironment.getApplication();
		// Statics that outlive one application instance in this JVM.
		XMPP.closeConnection();
		XMPPBiz.xmppBiz = null;
		Field helper = SharedPreferencesHelper.class.getDeclaredField("preferencesHelper");
		helper.setAccessible(true);
		helper.set(null, null);
		JobChatApplication.allActivity.clear();
		JobChatService.matters.clear();
		AbsActionBarActivity.mListeners.clear();
		JobChatBroadcastReceiver.mListeners.clear();

		SharedPreferencesHelper preferences = SharedPreferencesHelper.getInstance(app);
		preferences.putValue(CodeConstans.HOST, "127.0.0.1");
		preferences.putValue(CodeConstans.PORT, String.valueOf(xmppPort));
		preferences.putValue(CodeConstans.SERVER, StandInServer.DOMAIN);
		preferences.putValue(HttpCreater.HTTP_PORT, String.valueOf(httpPort));
		idle();
		return app;
	}

	@After
	public void stopApp() {
		if (other != null) {
			// Smack 3.2.1's disconnect can wait forever (XMPP.disconnect); the test need not wait.
			new Thread(other::disconnect).start();
		}
		// Work still running would act on the next test's session.
		closeApp();
	}

	/**
	 * Lets the app's network work finish, then drops its connection, as the end of its process
	 * would.
	 */
	protected static void closeApp() {
		ThreadPoolExecutor network = (ThreadPoolExecutor) JobChatService.netWorkServices;
		waitUntil("the network work", () -> network.getActiveCount() == 0 && network.getQueue().isEmpty());
		XMPP.closeConnection();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper (and its delayed posts) until the condition holds, for at most 60 s.
	 */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	private static int users;

	/**
	 * A user of a new team on the stand-in, with an e-mail and phone number of its own and the
	 * password "secret1".
	 */
	protected static Store.User addUser(String realName) {
		users++;
		return server.getStore().addUser("user" + users + "@example.com",
				String.format("139%08d", users), "secret1", realName, null);
	}

	/**
	 * Whether a text view under the given view shows exactly this text.
	 */
	protected static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Waits until the app starts this screen and returns the intent it built.
	 */
	protected Intent started(Class<? extends Activity> screen) {
		waitUntil(screen.getSimpleName(), () -> {
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && screen.getName().equals(next.getComponent().getClassName());
		});
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Opens the screen that the app starts, with the intent it built.
	 */
	protected <T extends Activity> T openStarted(Class<T> screen) {
		return Robolectric.buildActivity(screen, started(screen)).setup().get();
	}

	/**
	 * A later start of the app, up to its login screen on an anonymous session.
	 */
	protected LoginActivity openLoginScreen() {
		Account.setIsFirstTime(app, true);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitUntil("the splash to move on", welcome::isFinishing);
		LoginActivity login = openStarted(LoginActivity.class);
		waitUntil("the anonymous session", () -> XMPP.getConnection().isAnonymous());
		return login;
	}

	/**
	 * Types the account and password on the login screen and taps "log in".
	 */
	protected void typeLogin(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.et_login_account)).setText(account);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		idle();
		ShadowToast.reset();
		login.findViewById(R.id.btn_login_land).performClick();
	}

	/**
	 * Logs the user in from the app's start and opens the main screen.
	 */
	protected MainActivity logIn(String account, String password) {
		return logInWithController(account, password).get();
	}

	/**
	 * Logs in as logIn does, keeping the main screen's controller to pause or resume it.
	 */
	protected ActivityController<MainActivity> logInWithController(String account, String password) {
		LoginActivity login = openLoginScreen();
		typeLogin(login, account, password);
		waitUntil("the main screen", login::isFinishing);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				started(MainActivity.class)).setup();
		waitUntil("the session key", () -> Account.getSekey(app) != null);
		return main;
	}

	protected static Store.User teammate(Store.User me, String name) {
		return server.getStore().addUser("p" + me.id + "@example.com", "137" + me.id, "secret1", name, me.companyId);
	}

	/** Another member: a plain Smack client, configured as the app's XMPP class does. */
	protected XMPPConnection other;

	protected XMPPConnection otherOnline(Store.User u) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getXmppPort(),
				StandInServer.DOMAIN);
		config.setSelfSignedCertificateEnabled(true);
		config.setVerifyChainEnabled(false);
		config.setVerifyRootCAEnabled(false);
		config.setNotMatchingDomainCheckEnabled(false);
		config.setExpiredCertificatesCheckEnabled(false);
		other = new XMPPConnection(config);
		other.connect();
		other.login(u.id, "secret1");
		return other;
	}

	/** A message body as the app writes it. */
	protected static String body(String id, String text, Store.User from, String call) throws Exception {
		return new JSONObject().put("id", id).put("type", "word").put("body", text).put("userId", from.id)
				.put("time", System.currentTimeMillis() / 1000 + "").put("call", call).toString();
	}

	/** The stored message of a room with this text, or null. */
	protected static GroupChatMessage stored(String roomId, String text) {
		// The app writes through its content provider; the session's cache would answer stale rows.
		JobChatService.daoSession.clear();
		for (GroupChatMessage g : JobChatService.groupChatDao.loadAll()) {
			if (roomId.equals(g.getGroup_name()) && text.equals(new ChatMessageBody(g.getBody()).getBody())) {
				return g;
			}
		}
		return null;
	}

	/** Whether the message of a room with this text is stored and the check holds for it. */
	protected static boolean stored(String roomId, String text, Predicate<GroupChatMessage> check) {
		GroupChatMessage g = stored(roomId, text);
		return g != null && check.test(g);
	}

	/** The messages that a chat's list shows. */
	protected static List<ChatMessageBody> shown(Activity chat) {
		ListView list = (ListView) chat.findViewById(R.id.lv_communication_chat_content);
		ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<ChatMessageBody> out = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			out.add(new ChatMessageBody(((GroupChatMessage) a.getItem(i)).getBody()));
		}
		return out;
	}

	protected static boolean shows(Activity chat, String text) {
		return shown(chat).stream().anyMatch(b -> text.equals(b.getBody()));
	}

	/** Types the text in a chat and taps send. */
	protected static void send(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.et_communication_editmsg)).setText(text);
		chat.findViewById(R.id.btn_communication_sendmsg).performClick();
		idle();
	}

	/** Logged in, the partner writes first, and the chat that makes is tapped in the matter list. */
	protected PrivateChatActivity openPrivateChat(Store.User me, Store.User partner) throws Exception {
		return openPrivateChat(logIn(me.email, "secret1"), partner);
	}

	protected PrivateChatActivity openPrivateChat(MainActivity main, Store.User partner) throws Exception {
		waitUntil("the contacts in the user table", () -> Factory.newUserBiz(app).getUserById(partner.id) != null);
		if (other == null) {
			otherOnline(partner);
		}
		Message hello = new Message(Account.getUserID(app) + "@" + StandInServer.DOMAIN, Message.Type.chat);
		hello.setBody(body("hi" + partner.id, "你好", partner, ""));
		other.sendPacket(hello);
		return tapMatter(main, partner.id + "#" + Account.getUserID(app), PrivateChatActivity.class);
	}

	/** Logs in, taps the matter in the matter list and opens its chat. */
	protected ProjectCommunicationActivity openChat(Store.User me, Store.Matter m) {
		return openChat(logIn(me.email, "secret1"), m);
	}

	/** From the main screen, taps the matter in the matter list and opens its chat. */
	protected ProjectCommunicationActivity openChat(MainActivity main, Store.Matter m) {
		ProjectCommunicationActivity chat = tapMatter(main, m.roomId, ProjectCommunicationActivity.class);
		waitUntil("the rooms joined at login", () -> JobChatService.multiUserChats.containsKey(m.roomId));
		return chat;
	}

	private <T extends Activity> T tapMatter(MainActivity main, String roomId, Class<T> screen) {
		ListView list = (ListView) main.findViewById(R.id.matter_list);
		waitUntil("the matter in the list", () -> indexOf(roomId) >= 0 && list.getAdapter() != null);
		list.performItemClick(null, indexOf(roomId) + 1, 0);
		return openStarted(screen);
	}

	protected static int indexOf(String roomId) {
		for (int i = 0; i < JobChatService.matters.size(); i++) {
			if (roomId.equals(JobChatService.matters.get(i).getRoom_id())) {
				return i;
			}
		}
		return -1;
	}
}
