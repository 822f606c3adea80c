package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.PrivateChatActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.standin.StandInServer;
import com.solsazo.jobchat.standin.Store;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class PrivateChatTest extends AppTestCase {

	private XMPPConnection other;

	@After
	public void closeOther() {
		if (other != null) {
			other.disconnect();
		}
	}

	/** The partner: a plain Smack client, configured as the app's XMPP class does. */
	private XMPPConnection otherOnline(Store.User u) throws Exception {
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

	private static String body(String id, String text, Store.User from) throws Exception {
		return new JSONObject().put("id", id).put("type", "word").put("body", text).put("userId", from.id)
				.put("time", System.currentTimeMillis() / 1000 + "").put("call", "").toString();
	}

	private static boolean shows(PrivateChatActivity chat, String text) {
		ListView list = (ListView) chat.findViewById(R.id.lv_communication_chat_content);
		ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (text.equals(new ChatMessageBody(((GroupChatMessage) a.getItem(i)).getBody()).getBody())) {
				return true;
			}
		}
		return false;
	}

	private static GroupChatMessage stored(String roomId, String text) {
		JobChatService.daoSession.clear();
		for (GroupChatMessage g : JobChatService.groupChatDao.loadAll()) {
			if (roomId.equals(g.getGroup_name()) && text.equals(new ChatMessageBody(g.getBody()).getBody())) {
				return g;
			}
		}
		return null;
	}

	private static void send(PrivateChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.et_communication_editmsg)).setText(text);
		chat.findViewById(R.id.btn_communication_sendmsg).performClick();
		idle();
	}

	@Test
	public void theMemberPageStartsAPrivateChat() {
		Store.User me = addUser("甲");
		Store.User partner = teammate(me, "乙");
		PrivateChatActivity chat = openPrivateChat(me, partner);
		Matter m = (Matter) chat.getIntent().getSerializableExtra("matter");
		assertEquals(partner.id + "#" + me.id, m.getRoom_id());
		assertEquals("chat", m.getType());
		assertEquals(partner.id, m.getMember_list());
	}

	@Test
	public void twoMembersExchangePrivateMessages() throws Exception {
		Store.User me = addUser("甲");
		Store.User partner = teammate(me, "乙");
		PacketCollector inbox = otherOnline(partner).createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		PrivateChatActivity chat = openPrivateChat(me, partner);
		String room = partner.id + "#" + me.id;

		send(chat, "你好");
		Message got = (Message) inbox.nextResult(10000);
		assertEquals("你好", new JSONObject(got.getBody()).getString("body"));
		waitUntil("the message shown", () -> shows(chat, "你好"));
		waitUntil("marked delivered", () -> "1".equals(stored(room, "你好").getSend_statu()));

		Message reply = new Message(me.id + "@" + StandInServer.DOMAIN, Message.Type.chat);
		reply.setBody(body("p1", "收到", partner));
		other.sendPacket(reply);
		waitUntil("the reply shown", () -> shows(chat, "收到"));
		assertEquals("乙", stored(room, "收到").getFrom_leaguer());
	}

	@Test
	public void aMessageFromSomeoneNewCreatesTheChat() throws Exception {
		Store.User me = addUser("甲");
		Store.User partner = teammate(me, "丙");
		logIn(me.email, "secret1");
		waitUntil("the contacts in the user table", () -> Factory.newUserBiz(app).getUserById(partner.id) != null);
		Message hello = new Message(me.id + "@" + StandInServer.DOMAIN, Message.Type.chat);
		hello.setBody(body("p2", "在吗", partner));
		otherOnline(partner).sendPacket(hello);
		String room = partner.id + "#" + me.id;
		waitUntil("the message stored", () -> stored(room, "在吗") != null);
		Matter m = Factory.newMatterBiz(app).queryPrivateMatter(Factory.newUserBiz(app).getUserById(partner.id));
		assertEquals(room, m.getRoom_id());
		assertEquals(partner.id, m.getMember_list());
	}

	@Test
	public void aMessageSentWhileOfflineArrivesAsAPrivateOneAtTheNextLogin() throws Exception {
		Store.User me = addUser("甲");
		Store.User partner = teammate(me, "丁");
		logIn(me.email, "secret1");
		waitUntil("the contacts in the user table", () -> Factory.newUserBiz(app).getUserById(partner.id) != null);
		closeApp();
		Message hello = new Message(me.id + "@" + StandInServer.DOMAIN, Message.Type.chat);
		hello.setPacketID("offline" + me.id);
		hello.setBody(body("p3", "不在时说的", partner));
		otherOnline(partner).sendPacket(hello);
		waitUntil("kept for the absent", () -> server.getStore().offlineChats(me.id).size() == 1);

		MainActivity main = logIn(me.email, "secret1");
		String room = partner.id + "#" + me.id;
		waitUntil("fetched and purged", () -> server.getStore().offlineChats(me.id).isEmpty());
		closeApp();
		// Stored once, in the private chat, and not as a group message besides.
		assertEquals(1, JobChatService.groupChatDao.loadAll().stream()
				.filter(g -> "不在时说的".equals(new ChatMessageBody(g.getBody()).getBody())).count());
		assertEquals(hello.getPacketID(), stored(room, "不在时说的").getPacket_id());
		PrivateChatActivity chat = openPrivateChat(main, partner);
		waitUntil("shown", () -> shows(chat, "不在时说的"));
	}

	/** A private message the partner sent a week ago, on the stand-in's log only. */
	private static Store.LoggedMessage oldMessage(Store.User from, Store.User to, String text) throws Exception {
		Store.LoggedMessage old = new Store.LoggedMessage();
		old.type = "chat";
		old.to = to.id;
		old.from = from.id;
		old.body = body("h" + from.id, text, from);
		old.time = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L;
		server.getStore().logMessage(old);
		return old;
	}

	@Test
	public void anEmptyPrivateChatLoadsItsHistoryFromTheServer() throws Exception {
		Store.User me = addUser("甲");
		Store.User partner = teammate(me, "乙");
		Store.LoggedMessage old = oldMessage(partner, me, "上周的话");
		PrivateChatActivity chat = openPrivateChat(me, partner);
		waitUntil("the history of act 658", () -> shows(chat, "上周的话"));
		assertEquals(old.time / 1000 * 1000, (long) stored(partner.id + "#" + me.id, "上周的话").getDate());
	}

	@Test
	public void theInfoPageClearsTheHistoryAndMakesAMatterWithThePartner() throws Exception {
		Store.User me = addUser("甲");
		Store.User partner = teammate(me, "乙");
		Store.LoggedMessage old = oldMessage(partner, me, "旧话");
		PrivateChatActivity chat = openPrivateChat(me, partner);
		String room = partner.id + "#" + me.id;
		waitUntil("the history shown", () -> shows(chat, "旧话"));

		chat.findViewById(R.id.tv_privatechat_clean).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("cleared", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(stored(room, "旧话"));
		assertTrue(!server.getStore().getMessages().contains(old));

		chat.findViewById(R.id.ll_privatechat_add).performClick();
		Intent contacts = shadowOf(chat).getNextStartedActivity();
		// The contacts screen comes back with the two it was given checked.
		ArrayList<User> checked = new ArrayList<>((ArrayList<User>) contacts.getSerializableExtra("check_users"));
		assertEquals(2, checked.size());
		shadowOf(chat).receiveResult(contacts, 1000, new Intent().putExtra("check_users", checked));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_alert_dialog_content)).setText("三人小组");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Matter made = (Matter) openStarted(ProjectCommunicationActivity.class).getIntent().getSerializableExtra("matter");
		assertEquals("三人小组", made.getTitle());
		assertEquals(java.util.Set.of(me.id, partner.id), server.getStore().getMatter(made.getRoom_id()).members);
	}
}
