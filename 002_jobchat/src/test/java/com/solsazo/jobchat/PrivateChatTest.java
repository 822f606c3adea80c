/*
 * Tests one-to-one chat between the logged-in user and a teammate, whose side is a second XMPP
 * connection from otherOnline, also used through other. A private chat is a Matter of type "chat"
 * whose room id is the partner id, "#", and the own id. Messages are checked in the local database
 * with stored(room, text) and on screen with shows(chat, text). The tests cover the partner's
 * first message opening the chat, delivery marks, offline delivery at the next login, history
 * loaded by pulling down, and the info page's clear and make-a-matter actions.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import com.solsazo.jobchat.view.XListView;
import com.solsazo.jobchat.standin.StandInServer;
import com.solsazo.jobchat.standin.Store;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class PrivateChatTest extends AppTestCase {

	@Test
	public void aPartnersFirstMessageMakesTheChatAndBothSidesGoOn() throws Exception {
		Store.User me = addUser("甲");
		Store.User partner = teammate(me, "乙");
		// The collector is created before the chat opens so the reply sent from it is caught; it
		// keeps chat-type messages only.
		PacketCollector inbox = otherOnline(partner).createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		PrivateChatActivity chat = openPrivateChat(me, partner);
		String room = partner.id + "#" + me.id;
		Matter m = (Matter) chat.getIntent().getSerializableExtra("matter");
		assertEquals(room, m.getRoom_id());
		assertEquals("chat", m.getType());
		assertEquals(partner.id, m.getMember_list());
		waitUntil("the first message shown", () -> shows(chat, "你好"));
		// The first message is never sent here, so it comes from opening the chat; the stored copy
		// names the partner as sender.
		assertEquals("乙", stored(room, "你好").getFrom_leaguer());

		send(chat, "收到");
		// nextResult waits up to 10000 ms for the packet sent from the chat screen.
		Message got = (Message) inbox.nextResult(10000);
		// The wire body is JSON carrying the text under "body".
		assertEquals("收到", new JSONObject(got.getBody()).getString("body"));
		// The stored copy's send status turns "1" once delivery is confirmed.
		waitUntil("marked delivered", () -> stored(room, "收到", g -> "1".equals(g.getSend_statu())));
		assertEquals("甲", stored(room, "收到").getFrom_leaguer());

		// A chat message addressed to the user's id at the server's domain, from the partner's
		// connection, appears in the open chat.
		Message reply = new Message(me.id + "@" + StandInServer.DOMAIN, Message.Type.chat);
		reply.setBody(body("p1", "好的", partner, ""));
		other.sendPacket(reply);
		waitUntil("the reply shown", () -> shows(chat, "好的"));
	}

	@Test
	public void aMessageSentWhileOfflineArrivesAsAPrivateOneAtTheNextLogin() throws Exception {
		Store.User me = addUser("甲");
		Store.User partner = teammate(me, "丁");
		logIn(me.email, "secret1");
		waitUntil("the contacts in the user table", () -> Factory.newUserBiz(app).getUserById(partner.id) != null);
		closeApp();
		Message hello = new Message(me.id + "@" + StandInServer.DOMAIN, Message.Type.chat);
		// A fixed packet id lets the stored copy be matched to this exact packet later.
		hello.setPacketID("offline" + me.id);
		hello.setBody(body("p3", "不在时说的", partner, ""));
		otherOnline(partner).sendPacket(hello);
		// The app is closed, so the server keeps the message as one offline chat for the user.
		waitUntil("kept for the absent", () -> server.getStore().offlineChats(me.id).size() == 1);

		MainActivity main = logIn(me.email, "secret1");
		String room = partner.id + "#" + me.id;
		// The next login fetches the offline chat, after which the server's list is empty.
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
		old.body = body("h" + from.id, text, from, "");
		// Seven days in milliseconds; the last factor is long, so the final multiplication is done
		// in long.
		old.time = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L;
		server.getStore().logMessage(old);
		return old;
	}

	/** Pulls the chat list down, as for older messages. */
	private static void pullDown(PrivateChatActivity chat) {
		((XListView) chat.findViewById(R.id.lv_communication_chat_content)).startRefresh();
	}

	@Test
	public void pullingDownLoadsOlderMessagesFromTheServer() throws Exception {
		Store.User me = addUser("甲");
		Store.User partner = teammate(me, "乙");
		Store.LoggedMessage old = oldMessage(partner, me, "上周的话");
		PrivateChatActivity chat = openPrivateChat(me, partner);
		waitUntil("the first message shown", () -> shows(chat, "你好"));
		pullDown(chat);
		waitUntil("the history of act 658", () -> shows(chat, "上周的话"));
		// The stored date keeps whole seconds only: a time of 5123 ms becomes 5000.
		assertEquals(old.time / 1000 * 1000, (long) stored(partner.id + "#" + me.id, "上周的话").getDate());
	}

	@Test
	public void theInfoPageClearsTheHistoryAndMakesAMatterWithThePartner() throws Exception {
		Store.User me = addUser("甲");
		Store.User partner = teammate(me, "乙");
		Store.LoggedMessage old = oldMessage(partner, me, "旧话");
		PrivateChatActivity chat = openPrivateChat(me, partner);
		String room = partner.id + "#" + me.id;
		waitUntil("the first message shown", () -> shows(chat, "你好"));
		pullDown(chat);
		waitUntil("the history shown", () -> shows(chat, "旧话"));

		chat.findViewById(R.id.tv_privatechat_clean).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming removes the history both locally and from the server's message log.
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
		idle();
		Dialog creating = ShadowDialog.getLatestDialog();
		// A ProgressDialog shows while the matter is created and is closed by the time the hub is
		// started.
		assertTrue(creating instanceof ProgressDialog);
		Intent next = started(ProjectCommunicationActivity.class);
		assertFalse(creating.isShowing());
		Matter made = (Matter) Robolectric.buildActivity(ProjectCommunicationActivity.class, next).setup().get()
				.getIntent().getSerializableExtra("matter");
		assertEquals("三人小组", made.getTitle());
		// The new matter's members are exactly the two chat participants.
		assertEquals(java.util.Set.of(me.id, partner.id), server.getStore().getMatter(made.getRoom_id()).members);
	}
}
