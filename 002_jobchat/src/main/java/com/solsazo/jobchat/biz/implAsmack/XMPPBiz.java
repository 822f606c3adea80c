/*
 * Wraps a single shared XMPP connection, reached through XMPP.getConnection(), with the chat
 * operations the app needs. sendPacket is the request/reply path: it checks network and login
 * state, sends an IQ and blocks until the IQ with the same packet ID returns or ten seconds pass.
 * The rest handles multi-user chat: listing hosted rooms and their items, joining or creating
 * rooms, reading occupants on a background thread, kicking and inviting. getHisMessage drains the
 * server's offline store into the private-chat and group-chat handlers held by JobChatService.
 * Created rooms are recorded in JobChatService.multiUserChats.
 */
package com.solsazo.jobchat.biz.implAsmack;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.solsazo.jobchat.activity.LoginActivity;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.util.ExceptionUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.NetWorkUtil;
import com.solsazo.jobchat.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.packet.DiscoverItems;

public class XMPPBiz {
	public static ExecutorService executorService = Executors
			.newSingleThreadExecutor();

	public static XMPPBiz xmppBiz = null;
	private Context context;

	private XMPPBiz(Context context) {
		this.context = context;
	}

	/**
	 * The context passed on the first call is kept for the life of the singleton; contexts passed
	 * later are ignored.
	 */
	public static synchronized XMPPBiz getInstance(Context context) {
		if (XMPPBiz.xmppBiz == null) {
			XMPPBiz.xmppBiz = new XMPPBiz(context);
		}
		return xmppBiz;
	}

	/**
	 * 负责发送数据包到服务器
	 */
	public JobchatIQ sendPacket(Packet packet) {
		// A network state of 0 reports the failure to the service and returns null at once,
		// without touching the connection.
		if (NetWorkUtil.getNetworkState(JobChatApplication.getInstance()) == 0) {
			JobChatApplication.getServiceInstance().postConnectionFailed(
					"network error");

			return null;
		}

		JobchatIQ result = null;
		// When the connection is down, result stays null; if the password is not remembered, the
		// user is also logged out and sent to LoginActivity.
		if (!XMPP.getConnection().isConnected()) {
			if (JobChatApplication.getServiceInstance() != null) {
				JobChatApplication.getServiceInstance().postConnectionFailed(
						"disconnected without warning");
				if (!Account.getIsRememberPassWord(context)) {
					ToastUtils.showToast(context, "登陆已过期,请重新登陆");
					JobChatApplication.logout();
					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
				}

			}
		} else if (!XMPP.getConnection().isAuthenticated()) {
			JobChatApplication.getServiceInstance().postConnectionFailed(
					"disconnected without warning");

			return null;
		} else {
			// The collector is created before sending so a fast reply cannot arrive unseen;
			// filtering on the packet ID and the IQ type matches only the reply to this request.
			PacketFilter packetFilter = new AndFilter(new PacketIDFilter(
					packet.getPacketID()), new PacketTypeFilter(IQ.class));
			PacketCollector collector = XMPP.getConnection()
					.createPacketCollector(packetFilter);

			XMPP.getConnection().sendPacket(packet);

			// nextResult gives null if nothing matches within 10000 ms; cancel then removes the
			// collector from the connection.
			result = (JobchatIQ) collector.nextResult(10000L);

			collector.cancel();
		}

		return result;
	}

	// 初始化群组
	public ArrayList<HostedRoom> initHostRoom() {
		// Returns the room list, which is empty when the service hosts no rooms, or null after an
		// XMPPException has been handled.
		ArrayList<HostedRoom> roominfos = new ArrayList<HostedRoom>();// 所有的群组信息
		Collection<HostedRoom> hostrooms;
		try {
			hostrooms = MultiUserChat.getHostedRooms(XMPP.getConnection(),
					XMPP.getConnection().getServiceName());
			for (HostedRoom entry : hostrooms) {
				roominfos.add(entry);
				JobChatLog.d("info名字：" + entry.getName() + " - ID:"
						+ entry.getJid());
			}
			JobChatLog.d("info服务会议数量:" + roominfos.size());
			return roominfos;
		} catch (XMPPException e) {
			ExceptionUtil.handleException(e);
		}
		return null;
	}

	// 初始化群组房间
	public ArrayList<DiscoverItems.Item> init(String jid) {
		ArrayList<DiscoverItems.Item> listDiscoverItems = new ArrayList<DiscoverItems.Item>();
		ServiceDiscoveryManager discoManager = ServiceDiscoveryManager
				.getInstanceFor(XMPP.getConnection());
		try {
			// Lists the items the service at this JID advertises; as with initHostRoom, a failure
			// gives null rather than an empty list.
			DiscoverItems discoItems = discoManager.discoverItems(jid);
			Iterator<DiscoverItems.Item> it = discoItems.getItems();
			while (it.hasNext()) {
				DiscoverItems.Item item = it.next();
				JobChatLog.d("info房间名字：" + item.getName() + " - ID:"
						+ item.getEntityID());
				listDiscoverItems.add(item);
			}
			return listDiscoverItems;
		} catch (XMPPException e) {
			ExceptionUtil.handleException(e);
		}
		return null;
	}

	// 加入聊天室
	public MultiUserChat joinMultiUserChat(String user, String password,
			String roomsName, XMPPConnection connection) {
		MultiUserChat muc = null;
		try {
			// 使用XMPPConnection创建一个MultiUserChat窗口
			muc = new MultiUserChat(connection, roomsName + "@conference."
					+ connection.getServiceName());
			// 不接收加入前的历史消息
			DiscussionHistory history = new DiscussionHistory();

			// Zero stanzas and a start time of now ask the room to send no messages posted before
			// this join.
			history.setMaxStanzas(0);
			history.setSince(new Date());

			// 用户加入聊天室
			muc.join(user, password, history,
					SmackConfiguration.getPacketReplyTimeout());
			JobChatLog.d("聊天室加入成功........");
		} catch (XMPPException e) {
			String error = e.toString();
			// Only the 404 text triggers createRoom; every other listed code is left without
			// action, and muc is still returned as null even when the room was created here, so
			// the caller has to join again.
			if ("recipient-unavailable(401)".equals(error)) {
			} else if ("recipient-unavailable(402)".equals(error)) {
			} else if ("recipient-unavailable(403)".equals(error)) {
			} else if ("recipient-unavailable(404)".equals(error)) {
				try {
					// 如果发现不存在便创建一个聊天室
					createRoom(roomsName);
				} catch (XMPPException e1) {
					e1.printStackTrace();
				}
			} else if ("recipient-unavailable(405)".equals(error)) {
			} else if ("recipient-unavailable(406)".equals(error)) {
			} else if ("recipient-unavailable(407)".equals(error)) {
			} else if ("recipient-unavailable(409)".equals(error)) {// 昵称已经存在
			} else if ("recipient-unavailable(503)".equals(error)) {
			}
			muc = null;
			ExceptionUtil.handleException(e);
			JobChatLog.d("聊天室加入失败........");
		}
		return muc;
	}

	// 获取所有的聊天室成员
	public void getAllMember(final MultiUserChat muc, final Handler handler) {
		JobChatLog.d("info获取聊天室的所有成员");
		final ArrayList<String> affiliates = new ArrayList<String>();
		affiliates.clear();
		// Reading occupants runs on a new thread; the handler receives the list in msg.obj, and
		// even after a failure it still gets whatever names were collected.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Iterator<String> it = muc.getOccupants();

					// 遍历出聊天室人员名称
					while (it.hasNext()) {
						// 聊天室成员名字
						String name = it.next();

						name = name.substring(name.indexOf("/") + 1);
						affiliates.add(name);
						JobChatLog.d("info成员名字:" + name);

					}
				} catch (Exception e) {

					ExceptionUtil.handleException(e);
				}

				Message msg = Message.obtain();
				msg.obj = affiliates;
				handler.sendMessage(msg);
			}
		}).start();
	}

	public static void createRoom(String roomName) throws XMPPException {
		if (XMPP.getConnection() == null) {
			return;
		}
		MultiUserChat muc = new MultiUserChat(XMPP.getConnection(), roomName
				+ "@conference." + XMPP.getConnection().getServiceName());
		// Creates the room with roomName as the owner's nickname, then joins it using the
		// account's real name before fetching the configuration form.
		muc.create(roomName);

		muc.join(Account.getRealName(JobChatApplication.getInstance()));
		Form form = muc.getConfigurationForm();

		Form submitForm = form.createAnswerForm();
		// Each non-hidden field that has a variable starts from its default answer, so only the
		// options set below differ from the server defaults.
		for (Iterator<FormField> fields = form.getFields(); fields.hasNext();) {
			FormField field = fields.next();
			if (!FormField.TYPE_HIDDEN.equals(field.getType())
					&& field.getVariable() != null) {
				submitForm.setDefaultAnswer(field.getVariable());
			}
		}
		submitForm.setAnswer("muc#roomconfig_persistentroom", true);
		submitForm.setAnswer("muc#roomconfig_membersonly", false);
		submitForm.setAnswer("muc#roomconfig_allowinvites", true);
		submitForm.setAnswer("muc#roomconfig_enablelogging", true);
		submitForm.setAnswer("x-muc#roomconfig_reservednick", true);
		submitForm.setAnswer("x-muc#roomconfig_canchangenick", false);
		submitForm.setAnswer("x-muc#roomconfig_registration", false);
		// 发送已完成的表单（有默认值）到服务器来配置聊天
		muc.sendConfigurationForm(submitForm);
		// A room that is already registered under this name keeps its existing MultiUserChat
		// entry.
		if (!JobChatService.multiUserChats.containsKey(roomName)) {
			JobChatService.multiUserChats.put(roomName, muc);
		}
	}

	// 获取历史信息
	public void getHisMessage() {

		if (XMPP.getConnection() == null) {
			return;
		}
		try {
			OfflineMessageManager offlineMessageManager = new OfflineMessageManager(
					XMPP.getConnection());
			Iterator<org.jivesoftware.smack.packet.Message> it = offlineMessageManager
					.getMessages();
			// With no stored messages the method returns without deleting anything on the server.
			int count = offlineMessageManager.getMessageCount();
			if (count <= 0) {
				return;
			}
			while (it.hasNext()) {
				org.jivesoftware.smack.packet.Message message = it.next();
				// Chat-type messages go to the private chat handler; every other type is stored as
				// a group chat message.
				if (message.getType() == org.jivesoftware.smack.packet.Message.Type.chat) {
					JobChatService.privateChatBiz.handleOfflineMessage(message);
				} else {
					JobChatService.communicationBiz.insertGroupChatMessage(message);
				}
			}
			// Deletion runs only after every message has been handed off; an exception during the
			// loop skips it, so the messages stay stored on the server.
			offlineMessageManager.deleteMessages();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 管理员踢人(解除参与者在房间中的座位)
	public void kickParticipant(MultiUserChat muc, String nickName) {
		try {
			muc.kickParticipant(nickName, "看你不爽就 踢了你");
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	// 邀请某人加房间
	public void invite(MultiUserChat muc, String userName, String reason) {
		// Builds a bare JID from the user name and service name, e.g. "bob" on "host" becomes
		// "bob@host".
		String userJid = userName + "@" + XMPP.getConnection().getServiceName();// 将名字转换为jid

		muc.invite(userJid, reason);// 邀请成员的jid联系人reason-邀请信息
	}

	/**
	 * Of these callbacks only joined, left and nicknameChanged act, writing the occupant's
	 * nickname, taken from the JID resource, to the log or, for a nickname change, to standard
	 * output.
	 */
	class MyParticipantStatusListener implements ParticipantStatusListener {

		public void adminGranted(String participant) {
		}

		public void adminRevoked(String participant) {
		}

		public void banned(String participant, String actor, String reason) {
		}

		public void joined(String participant) {
			JobChatLog.d(StringUtils.parseResource(participant)
					+ " has joined the room.");
		}

		public void kicked(String participant, String actor, String reason) {
		}

		public void left(String participant) {
			JobChatLog.d(StringUtils.parseResource(participant)
					+ " has left the room.");
		}

		public void membershipGranted(String participant) {
		}

		public void membershipRevoked(String participant) {
		}

		public void moderatorGranted(String participant) {
		}

		public void moderatorRevoked(String participant) {
		}

		public void nicknameChanged(String participant, String newNickname) {
			System.out.println(StringUtils.parseResource(participant)
					+ " is now known as " + newNickname + ".");
		}

		public void ownershipGranted(String participant) {
		}

		public void ownershipRevoked(String participant) {
		}

		public void voiceGranted(String participant) {
		}

		public void voiceRevoked(String participant) {
		}

	}

	/**
	 * Implements every UserStatusListener callback with an empty body, so events about the local
	 * user's own role or membership are received and ignored.
	 */
	class MyUserStatusListener implements UserStatusListener {

		public void kicked(String actor, String reason) {

		}

		public void voiceGranted() {

		}

		public void voiceRevoked() {

		}

		public void banned(String actor, String reason) {

		}

		public void membershipGranted() {

		}

		public void membershipRevoked() {

		}

		public void moderatorGranted() {

		}

		public void moderatorRevoked() {

		}

		public void ownershipGranted() {

		}

		public void ownershipRevoked() {

		}

		public void adminGranted() {

		}

		public void adminRevoked() {

		}

	}

}
