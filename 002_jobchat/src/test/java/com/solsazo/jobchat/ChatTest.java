/*
 * Robolectric tests of a matter's group chat. Each test seeds users, matters, tasks or logged
 * messages in `server.getStore()`, logs in through the app and opens the chat. Other members act
 * as plain Smack `MultiUserChat` clients in the same room. Results are checked on three sides:
 * what the chat list shows, what was stored locally (`stored`, `shown`, `shows`) and what the
 * server store logged. Steps that cross threads or the network are awaited with `waitUntil` and a
 * description. The helpers address the list by position, and the code treats position 1 as the
 * first shown message.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solsazo.jobchat.activity.ContactsActivity;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.MatterActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.dao.GroupChatMessageContentProvider;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.standin.StandInServer;
import com.solsazo.jobchat.standin.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import zrc.widget.ZrcListView;

public class ChatTest extends AppTestCase {

	/** The other member, a plain Smack client, in the matter's room. */
	private MultiUserChat otherInRoom(Store.User u, Store.Matter m) throws Exception {
		// The room address is the matter's `roomId` at the conference subdomain of
		// `StandInServer.DOMAIN`, joined over the connection `otherOnline(u)` returns.
		MultiUserChat muc = new MultiUserChat(otherOnline(u), m.roomId + "@conference." + StandInServer.DOMAIN);
		// The nickname is the user's real name.
		muc.join(u.realName);
		return muc;
	}

	private static ListView chatList(ProjectCommunicationActivity chat) {
		return (ListView) chat.findViewById(R.id.lv_communication_chat_content);
	}

	/** Long-presses the n-th shown message and taps an entry of the panel. */
	private static void longPress(ProjectCommunicationActivity chat, int n, int entry) {
		ListView list = chatList(chat);
		// Calls the long-click listener directly with a null view. Position `n + 1` makes `n`
		// count shown messages from zero; for example n = 1 picks list position 2, the second
		// message.
		list.getOnItemLongClickListener().onItemLongClick(list, null, n + 1, 0);
		// The entry is looked up in the whole activity, so the operation panel must be in its view
		// tree once the long press returns.
		chat.findViewById(entry).performClick();
		// Lets the work the click posted run before the caller asserts.
		idle();
	}

	@Test
	public void membersExchangeMessagesInTheMattersRoom() throws Exception {
		Store.User me = addUser("甲");
		Store.User other = addUser("乙");
		Store.Matter m = server.getStore().addMatter("周报", me.id, other.id);
		ProjectCommunicationActivity chat = openChat(logIn(me.email, "secret1"), m);
		MultiUserChat room = otherInRoom(other, m);

		send(chat, "大家好");
		waitUntil("the message shown", () -> shows(chat, "大家好"));
		// Waits up to 10000 ms for the room to relay the message. The wire body is JSON, and the
		// typed text sits in its "body" field.
		Message got = room.nextMessage(10000);
		assertEquals("大家好", new JSONObject(got.getBody()).getString("body"));
		// The send status becomes "1" only once the room echoes the message back to the sender.
		waitUntil("the echo marks it sent", () -> stored(m.roomId, "大家好", g -> "1".equals(g.getSend_statu())));

		room.sendMessage(body("b1", "收到", other, ""));
		waitUntil("the other's message in the chat", () -> shows(chat, "收到"));
		// The locally stored sender field holds the other member's real name.
		assertEquals("乙", stored(m.roomId, "收到").getFrom_leaguer());
	}

	@Test
	public void aPrivateChatOpenedBesideLeavesTheMattersFileRowsAsTheyWere() throws Exception {
		Store.User me = addUser("甲");
		Store.User partner = teammate(me, "乙");
		Store.Matter m = server.getStore().addMatter("周报", me.id, partner.id);
		MainActivity main = logIn(me.email, "secret1");
		ProjectCommunicationActivity chat = openChat(main, m);
		// A file message is the normal body with its type set to "file" and its subject set to the
		// file name.
		otherInRoom(partner, m).sendMessage(new JSONObject(body("f1", "http://x/plan.pdf", partner, ""))
				.put("type", "file").put("subject", "plan.pdf").toString());
		waitUntil("the file's message", () -> shows(chat, "http://x/plan.pdf"));

		// Opening a private chat alongside must not disturb the matter chat's list. `getView(1,
		// …)` rebuilds the first message's row, and its comment-count view has to stay visible.
		openPrivateChat(main, partner);
		ListView list = chatList(chat);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_item_communication_type_comment_count).getVisibility());
	}

	/** Whether the main screen's matter list marks the matter unread. */
	private static boolean markedUnread(MainActivity main, Store.Matter m) {
		ListView list = (ListView) main.findViewById(R.id.matter_list);
		// The main screen's matter list uses the same offset of one, so `indexOf(roomId) + 1` is
		// the matter's row.
		View row = list.getAdapter().getView(indexOf(m.roomId) + 1, null, list);
		return row.findViewById(R.id.v_item_matter_unread).getVisibility() == View.VISIBLE;
	}

	@Test
	public void messagesSentWhileAwayArriveAtTheNextLoginAndReadingClearsTheUnreadMark() throws Exception {
		Store.User me = addUser("甲");
		Store.User other = addUser("乙");
		Store.Matter m = server.getStore().addMatter("周报", other.id, me.id);
		MultiUserChat room = otherInRoom(other, m);
		// Sent before `me` logs in, so at that point the message exists only on the server side.
		room.sendMessage(body("b2", "明天开会", other, ""));

		MainActivity main = logIn(me.email, "secret1");
		waitUntil("the missed message stored", () -> stored(m.roomId, "明天开会") != null);
		// A message fetched at login is stored with is_read "0", and the matter list marks the
		// matter unread.
		assertEquals("0", stored(m.roomId, "明天开会").getIs_read());
		waitUntil("the unread mark", () -> indexOf(m.roomId) >= 0 && markedUnread(main, m));
		ProjectCommunicationActivity chat = openChat(main, m);
		waitUntil("the missed message shown", () -> shows(chat, "明天开会"));
		// Opening the chat reads the stored messages, and the unread mark must disappear.
		waitUntil("the unread mark gone", () -> !markedUnread(main, m));

		// A message that comes in while the chat is open is read there.
		room.sendMessage(body("b8", "好的", other, ""));
		waitUntil("the new message shown", () -> shows(chat, "好的"));
		// A message arriving while the chat is open is stored or updated as read, so the mark
		// never comes back.
		waitUntil("read in the list", () -> stored(m.roomId, "好的", g -> "1".equals(g.getIs_read())) && !markedUnread(main, m));
	}

	/** How many observers watch the stored messages. */
	private int watchingMessages() {
		// Counts the content observers registered on
		// `GroupChatMessageContentProvider.CONTENT_URI`, using Robolectric's shadow resolver.
		return shadowOf(app.getContentResolver()).getContentObservers(GroupChatMessageContentProvider.CONTENT_URI).size();
	}

	@Test
	public void aClosedChatStopsWatchingTheStoredMessages() {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("周报", me.id);
		MainActivity main = logIn(me.email, "secret1");
		ListView matters = (ListView) main.findViewById(R.id.matter_list);
		// Waits for both the matter row and the list's adapter, because the click below needs
		// both.
		waitUntil("the matter in the list", () -> indexOf(m.roomId) >= 0 && matters.getAdapter() != null);
		int before = watchingMessages();

		// The click starts the chat with an intent. `started(...)` fetches that intent, and a
		// fresh `ActivityController` is built from it, so the test owns the lifecycle and can
		// destroy the activity.
		matters.performItemClick(null, indexOf(m.roomId) + 1, 0);
		ActivityController<ProjectCommunicationActivity> chat = Robolectric
				.buildActivity(ProjectCommunicationActivity.class, started(ProjectCommunicationActivity.class)).setup();
		// An open chat adds exactly one observer, and destroying it must remove that observer
		// again.
		assertEquals(before + 1, watchingMessages());
		chat.pause().stop().destroy();
		assertEquals(before, watchingMessages());
	}

	@Test
	public void anEmptyChatLoadsItsHistoryFromTheServer() throws Exception {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("周报", me.id);
		Store.LoggedMessage old = new Store.LoggedMessage();
		old.type = "groupchat";
		old.to = m.roomId;
		old.from = me.id;
		old.body = body("b3", "上周的消息", me, "");
		// Backdates the message by one week in milliseconds (7 × 24 × 3600 × 1000 = 604800000).
		old.time = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L;
		server.getStore().logMessage(old);

		ProjectCommunicationActivity chat = openChat(logIn(me.email, "secret1"), m);
		waitUntil("the history of act 643", () -> shows(chat, "上周的消息"));
		// The stored date is the log time cut to whole seconds. For example, 1700000000123 is
		// stored as 1700000000000, because the history path carries seconds only.
		assertEquals(old.time / 1000 * 1000, (long) stored(m.roomId, "上周的消息").getDate());
	}

	@Test
	public void anEndedMatterOpenedFromMyMattersRefusesToSend() {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("已结束的事项", me.id);
		// Status "0" is set on the store's matter object after creation, which ends the matter.
		m.status = "0";
		MainActivity main = logIn(me.email, "secret1");
		main.findViewById(R.id.me_matter).performClick();
		MatterActivity mine = openStarted(MatterActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.matter_list);
		waitUntil("my ended matters of act 601", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 1);
		// This list is addressed without the offset of one, so position 0 is the first matter.
		list.performItemClick(null, 0, 0);
		ProjectCommunicationActivity chat = openStarted(ProjectCommunicationActivity.class);

		// An ended matter hides the message editor. The `send` below still tries, and it must
		// produce only the toast and store nothing.
		assertEquals(View.GONE, chat.findViewById(R.id.rl_communication_msg_edit).getVisibility());
		send(chat, "还能发吗");
		assertEquals("事项已结束,请查看聊天记录", ShadowToast.getTextOfLatestToast());
		assertEquals(null, stored(m.roomId, "还能发吗"));
	}

	@Test
	public void aMessageThatGotNoEchoFailsAndIsResent() throws Exception {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("周报", me.id);
		ProjectCommunicationActivity chat = openChat(logIn(me.email, "secret1"), m);
		// The stand-in's rooms take stanzas on a pool of threads, so the message waits until the
		// room has sent the user's own leaving presence back.
		PacketCollector left = XMPP.getConnection().createPacketCollector(
				p -> p instanceof Presence && ((Presence) p).getType() == Presence.Type.unavailable);
		// Leaving the service's own room object means the server no longer echoes this user's
		// messages. The collector is created first so the unavailable presence cannot slip past
		// before it is watched.
		JobChatService.multiUserChats.get(m.roomId).leave();
		assertNotNull(left.nextResult(10000));
		left.cancel();

		send(chat, "没人听见");
		// With no echo, the status turns to "-1" after the send times out.
		waitUntil("the failure after 10 s", () -> stored(m.roomId, "没人听见", g -> "-1".equals(g.getSend_statu())));
		String id = new ChatMessageBody(stored(m.roomId, "没人听见").getBody()).getId();

		// Removes the left room from `JobChatService.multiUserChats`, so no room object is kept
		// under this id when the resend runs.
		JobChatService.multiUserChats.remove(m.roomId);
		ListView list = chatList(chat);
		View row = list.getAdapter().getView(1, null, list);
		// Tapping the first row's check icon resends the failed message.
		row.findViewById(R.id.iv_item_communication_isCheck).performClick();
		waitUntil("the resent message delivered", () -> stored(m.roomId, "没人听见", g -> "1".equals(g.getSend_statu())));
		// The resend reuses the original message id and does not add a second row.
		assertEquals(id, new ChatMessageBody(stored(m.roomId, "没人听见").getBody()).getId());
		assertEquals(1, shown(chat).size());
	}

	@Test
	public void aMemberDeletesOnlyOwnMessagesAndCancelKeepsTheMessage() throws Exception {
		Store.User creator = addUser("丙");
		// This member logs in with a phone number, is created with a null email and belongs to the
		// creator's company.
		Store.User me = server.getStore().addUser(null, "13700000009", "secret1", "甲", creator.companyId);
		Store.Matter m = server.getStore().addMatter("周报", creator.id, me.id);
		ProjectCommunicationActivity chat = openChat(logIn("13700000009", "secret1"), m);
		otherInRoom(creator, m).sendMessage(body("b4", "创建者的", creator, ""));
		waitUntil("the creator's message", () -> shows(chat, "创建者的"));
		send(chat, "我的");
		waitUntil("mine sent", () -> stored(m.roomId, "我的", g -> "1".equals(g.getSend_statu())));

		// Cancel must close the panel and leave the message in place, so the delete that follows
		// still finds message 0.
		longPress(chat, 0, R.id.tv_communication_operation_cancle);
		// Message 0 is the creator's, so deleting it is refused with a toast and the message stays
		// shown.
		longPress(chat, 0, R.id.tv_communication_operation_delete);
		assertEquals("该条消息不是您发表的", ShadowToast.getTextOfLatestToast());
		assertTrue(shows(chat, "创建者的"));

		// Message 1 is the member's own. Deleting it asks for confirmation, then removes it
		// locally and from the server's message log.
		longPress(chat, 1, R.id.tv_communication_operation_delete);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the delete of act 672", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, shown(chat).size());
		assertEquals(null, stored(m.roomId, "我的"));
		assertTrue(server.getStore().getMessages().stream().noneMatch(l -> l.body.contains("我的")));
	}

	@Test
	public void theCreatorDeletesAMembersMessage() throws Exception {
		Store.User creator = addUser("丙");
		Store.User member = addUser("乙");
		Store.Matter m = server.getStore().addMatter("周报", creator.id, member.id);
		// The creator opens the chat through the `openChat` form that takes a user. Here a
		// member's message is deleted without the refusal the member got.
		ProjectCommunicationActivity chat = openChat(creator, m);
		otherInRoom(member, m).sendMessage(body("b7", "成员的", member, ""));
		waitUntil("the member's message", () -> shows(chat, "成员的"));

		longPress(chat, 0, R.id.tv_communication_operation_delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the delete of act 672", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, stored(m.roomId, "成员的"));
		assertTrue(server.getStore().getMessages().stream().noneMatch(l -> l.body.contains("成员的")));
	}

	@Test
	public void collectAMessage() throws Exception {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("周报", me.id);
		ProjectCommunicationActivity chat = openChat(logIn(me.email, "secret1"), m);
		send(chat, "值得收藏");
		waitUntil("sent", () -> stored(m.roomId, "值得收藏", g -> "1".equals(g.getSend_statu())));

		longPress(chat, 0, R.id.tv_communication_operation_collect);
		waitUntil("the collect of act 220", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The favourite's `logId` must equal the id inside the stored message body.
		String id = new ChatMessageBody(stored(m.roomId, "值得收藏").getBody()).getId();
		assertTrue(server.getStore().favouritesOf(me.id).stream().anyMatch(f -> id.equals(f.logId)));
	}

	@Test
	public void mentionAMember() throws Exception {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("周报", me.id);
		ProjectCommunicationActivity chat = openChat(logIn(me.email, "secret1"), m);
		EditText edit = (EditText) chat.findViewById(R.id.et_communication_editmsg);
		edit.setText("请看 ");
		// Appending "@" at the end of the text launches the contact picker for this matter.
		edit.append("@");
		edit.setSelection(edit.length()); // where typing leaves the cursor
		Intent picker = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(m.roomId, picker.getStringExtra("matterId"));
		ArrayList<User> picked = new ArrayList<>();
		picked.add(new User(me.id, me.realName, ""));
		// Returns the picked user under "check_users" with result code 1000. The editor then holds
		// "@甲 " after "请看 ".
		shadowOf(chat).receiveResult(picker, 1000, new Intent().putExtra("check_users", picked));
		// This address also contains "@", yet only the picked user counts as mentioned.
		edit.append("发到 jia@example.com"); // an address besides the one mention
		chat.findViewById(R.id.btn_communication_sendmsg).performClick();
		waitUntil("the mention of act 641", () -> "@成功".equals(ShadowToast.getTextOfLatestToast()));
		String text = "请看 @甲 发到 jia@example.com";
		// The body's call field holds the mentioned user's id, and the stored text has the mention
		// spelled out.
		assertEquals(me.id, new ChatMessageBody(stored(m.roomId, text).getBody()).getCall());

		// Its row binds, with the address as text of its own.
		waitUntil("the message shown", () -> shows(chat, text));
		ListView list = chatList(chat);
		// The bound row shows the whole text unchanged, address included.
		TextView content = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_item_communication_content);
		assertEquals(text, content.getText().toString());
	}

	@Test
	public void aMentionedMemberSeesTheMessageUnderAtMe() throws Exception {
		Store.User me = addUser("甲");
		Store.User other = addUser("乙");
		Store.Matter m = server.getStore().addMatter("周报", other.id, me.id);
		MultiUserChat room = otherInRoom(other, m);
		room.sendMessage(body("b5", "大家好", other, ""));
		room.sendMessage(body("b6", "@甲 看一下", other, ""));
		// Records on the server that message b6 mentions `me`. Message b5 has no mention, which is
		// why the @me list must hold exactly one item.
		server.getStore().addMentions("b6", Arrays.asList(me.id)); // as act 641 records it

		ProjectCommunicationActivity chat = openChat(logIn(me.email, "secret1"), m);
		// Switches to the @me tab, whose list loads the messages that mention the user.
		chat.findViewById(R.id.tv_project_tab_at_me).performClick();
		ZrcListView atMe = (ZrcListView) chat.findViewById(R.id.lv_at_me);
		waitUntil("the @me list of act 638", () -> atMe.getAdapter().getCount() == 1);
		GroupChatMessage got = (GroupChatMessage) atMe.getAdapter().getItem(0);
		assertEquals("@甲 看一下", new ChatMessageBody(got.getBody()).getBody());
		assertEquals("乙", got.getFrom_leaguer());
	}

	@Test
	public void aTaskMessageOpensItsTaskOrSaysItWasDeleted() throws Exception {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("周报", me.id);
		Store.Task task = server.getStore().addTask(m.roomId, "写提纲", me.id, null);
		Store.Task gone = server.getStore().addTask(m.roomId, "订会场", me.id, null);
		// The second task leaves the matter's task list, but its message stays logged.
		m.tasks.remove(gone);
		for (Store.Task t : Arrays.asList(task, gone)) {
			Store.LoggedMessage lm = new Store.LoggedMessage();
			lm.type = "groupchat";
			lm.to = m.roomId;
			lm.from = me.id;
			lm.body = new JSONObject(body("t" + t.id, t.name, me, "")).put("type", "task").put("taskId", t.id).toString();
			// The first task's message is 2 s old and the second's is 1 s old. The first task's
			// message is therefore shown at position 1 and the deleted task's at position 2.
			lm.time = System.currentTimeMillis() - (t == task ? 2000 : 1000);
			server.getStore().logMessage(lm);
		}
		ProjectCommunicationActivity chat = openChat(logIn(me.email, "secret1"), m);
		// Also waits until the task list is loaded, since clicking a task message looks the task
		// up there (-1 means not found).
		waitUntil("the task messages and the task list", () -> shown(chat).size() == 2
				&& chat.getProjectTaskPostion(task.id) != -1);
		ListView list = chatList(chat);

		// The deleted task's message only shows a toast.
		list.performItemClick(null, 2, 0);
		idle();
		assertEquals("任务已经被删除", ShadowToast.getTextOfLatestToast());
		// The existing task's message opens an edit popup that shows the task's name.
		list.performItemClick(null, 1, 0);
		waitUntil("the edit popup of act 631", () -> shadowOf(app).getLatestPopupWindow() != null
				&& shadowOf(app).getLatestPopupWindow().isShowing());
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals("写提纲", ((TextView) popup.findViewById(R.id.tv_edit_task_name)).getText().toString());
	}
}
