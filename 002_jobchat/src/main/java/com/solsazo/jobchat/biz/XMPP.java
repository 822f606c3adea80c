/*
 * Keeps one static Smack XMPPConnection for the app, built on first request from the stored or
 * default host, port and service name. The app's custom IQ provider is registered when the class
 * loads. Connects run through a single-thread executor and a lock on that executor, so concurrent
 * attempts run one at a time and any that find the connection already up return at once.
 * closeConnection disconnects with a time limit and clears the field, so the next getConnection
 * builds a fresh connection and starts connecting it.
 */
package com.solsazo.jobchat.biz;

import android.os.Looper;

import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.JobchatIQ;
import com.solsazo.jobchat.biz.implAsmack.JobchatIQProvider;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.SharedPreferencesHelper;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * 持有全局唯一的XMPP连接。
 * host、port、server 取自 SharedPreferences 中 CodeConstans.HOST/PORT/SERVER，没有时用默认值。
 * 在UI线程调用 connectServer 时连接在自己的线程上打开，返回时连接可能还没有建立。
 * 新建的连接也在连接线程上自己连服务器。
 */
public class XMPP {

	/**
	 * Guarded by the XMPP class lock; null before first use and after closeConnection.
	 */
	private static XMPPConnection connection;

	/**
	 * One worker thread, so queued CONNECT tasks run one after another; the same object also
	 * serves as the connect lock.
	 */
	private static ExecutorService connectService = Executors
			.newSingleThreadExecutor();

	private static final Runnable CONNECT = new Runnable() {
		@Override
		public void run() {
			connect();
		}
	};

	static {
		// Runs once when the class loads, before any connection exists, so incoming JobchatIQ
		// packets are parsed by JobchatIQProvider.
		ProviderManager.getInstance().addIQProvider(JobchatIQ.ELEMENT_NAME,
				JobchatIQ.NAMESPACE, new JobchatIQProvider());
	}

	/**
	 * 得到当前连接，从不为null
	 */
	public static synchronized XMPPConnection getConnection() {
		if (connection == null) {
			SharedPreferencesHelper preferences = SharedPreferencesHelper
					.getInstance(JobChatApplication.getInstance());
			String host = preferences.getStringValue(CodeConstans.HOST);
			String port = preferences.getStringValue(CodeConstans.PORT);
			String server = preferences.getStringValue(CodeConstans.SERVER);
			// A stored port that is not a number makes parseInt throw NumberFormatException out of
			// getConnection.
			ConnectionConfiguration config = new ConnectionConfiguration(
					host == null ? CodeConstans.DEFAULT_HOST : host,
					port == null ? CodeConstans.DEFAULT_PORT_INT : Integer.parseInt(port),
					server == null ? CodeConstans.DEFAULT_SERVER : server);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
			config.setSelfSignedCertificateEnabled(true);
			config.setVerifyChainEnabled(false);
			config.setVerifyRootCAEnabled(false);
			config.setNotMatchingDomainCheckEnabled(false);
			config.setExpiredCertificatesCheckEnabled(false);
			connection = new XMPPConnection(config);
			// Queued rather than run here because this method holds the class lock and may be on
			// the UI thread; the worker then calls connect, which re-enters getConnection and gets
			// this same connection.
			connectService.execute(CONNECT);
		}
		return connection;
	}

	/**
	 * 连接服务器（已连接时什么也不做）。
	 * 在UI线程上交给连接线程去连；在其他线程上连完才返回，之后的登录可以用上服务器的SASL机制
	 * （Smack 在协商TLS之前就已算作连上）
	 */
	public static void connectServer() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			connectService.execute(CONNECT);
		} else {
			connect();
		}
	}

	private static void connect() {
		// Locks the executor object, not the class, so other threads can still call getConnection
		// while a connect is in progress.
		synchronized (connectService) {
			XMPPConnection conn = getConnection();
			// Makes repeated or queued calls harmless: after one successful connect, a second
			// CONNECT finds the connection up and returns.
			if (conn.isConnected()) {
				return;
			}
			try {
				conn.connect();
				JobChatLog.d("XMPP connected: " + conn.getHost());
			} catch (XMPPException e) {
				// A failed connect is only passed to the handler and not rethrown; callers can
				// learn of it only through isConnected.
				ExceptionUtil.handleException(e);
			}
		}
	}

	/**
	 * 关闭连接，之后 getConnection 得到一个新的连接，它自己去连服务器
	 */
	public static synchronized void closeConnection() {
		// The class lock is held through disconnect, for up to about five seconds, so
		// getConnection callers wait until the old connection is cleared.
		if (connection != null) {
			if (connection.isConnected()) {
				disconnect(connection);
			}
			// Cleared even when not connected, so the next getConnection reads the current
			// preferences for a new configuration.
			connection = null;
		}
	}

	/**
	 * Smack 3.2.1 的 PacketWriter 会错过 disconnect 的唤醒而不发流的结束标签，服务器不关流，
	 * disconnect 就一直等着读线程。5 秒还没断开时关掉 socket，读线程退出，disconnect 随之结束
	 */
	private static void disconnect(final XMPPConnection conn) {
		// Disconnect runs on its own thread so this thread can stop waiting once the time limit
		// has passed.
		Thread closing = new Thread() {
			@Override
			public void run() {
				conn.disconnect();
			}
		};
		closing.start();
		try {
			closing.join(5000);
			if (closing.isAlive()) {
				// Reads the connection's private socket field by reflection; a missing field or a
				// null socket ends up in the exception handler.
				Field socket = XMPPConnection.class.getDeclaredField("socket");
				socket.setAccessible(true);
				((Socket) socket.get(conn)).close();
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(e);
		}
	}
}
