/*
 * Tests of the "my collections" screen. `openCollections` seeds two favourites of a matter in the
 * server store, logs in and walks Me → collections until both rows show. It also sets the shared
 * fields `me` and `matter`, so it must run first in each test. `check` enters edit mode through
 * the menu and ticks one row. The tests then delete a checked collection, or forward one to the
 * feed and to a matter, and compare the screen with the server store.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.solsazo.jobchat.activity.CollectMsgActivity;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.ShareMessageToWhereActivity;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.standin.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import zrc.widget.ZrcListView;

public class CollectTest extends AppTestCase {

	/**
	 * Both fields are null until `openCollections` assigns them.
	 */
	private Store.User me;
	private Store.Matter matter;

	/** Two collected messages of a matter; logs in and opens Me -> my collections. */
	private CollectMsgActivity openCollections() {
		me = addUser("钱七");
		matter = server.getStore().addMatter("年度总结", me.id);
		for (String text : new String[] { "第一条", "第二条" }) {
			// Each favourite's log id is "m-" plus its text, and its body is a word message
			// carrying that id.
			server.getStore().addFavourite(me.id, matter.roomId, me.id, "m-" + text,
					"{\"id\":\"m-" + text + "\",\"type\":\"word\",\"body\":\"" + text + "\",\"userId\":\"" + me.id
							+ "\",\"time\":\"1700000000\"}");
		}
		MainActivity main = logIn(me.email, "secret1");
		main.findViewById(R.id.layout_me).performClick();
		idle();
		main.findViewById(R.id.me_collect).performClick();
		CollectMsgActivity collect = openStarted(CollectMsgActivity.class);
		waitUntil("two collections", () -> rows(collect).getCount() == 2);
		return collect;
	}

	private static ZrcListView list(CollectMsgActivity collect) {
		return (ZrcListView) collect.findViewById(R.id.collect_list);
	}

	private static android.widget.ListAdapter rows(CollectMsgActivity collect) {
		return list(collect).getAdapter();
	}

	/** Edit mode, then the check box of row i. */
	private static void check(CollectMsgActivity collect, int i) {
		// The edit menu item switches the screen into edit mode, which makes the rows' check boxes
		// usable.
		shadowOf(collect).clickMenuItem(R.id.action_edit);
		rows(collect).getView(i, null, list(collect)).findViewById(R.id.collect_check).performClick();
	}

	@Test
	public void listsEditsAndDeletesMyCollections() {
		CollectMsgActivity collect = openCollections();
		assertEquals(View.GONE, collect.findViewById(R.id.collect_menu).getVisibility());
		check(collect, 0);
		// Checking a row shows the bottom menu with delete and forward.
		assertEquals(View.VISIBLE, collect.findViewById(R.id.collect_menu).getVisibility());
		collect.findViewById(R.id.collect_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("one collection left", () -> rows(collect).getCount() == 1);
		assertEquals(1, server.getStore().favouritesOf(me.id).size());
		// Row 0 held the second favourite, so the first one is what remains.
		assertEquals("m-第一条", server.getStore().favouritesOf(me.id).get(0).logId);
		// Back leaves edit mode and hides the bottom menu again.
		collect.onBackPressed();
		assertEquals(View.GONE, collect.findViewById(R.id.collect_menu).getVisibility());
	}

	@Test
	public void forwardsACollectionToTheFeedAndToAMatterAsANewMessage() throws Exception {
		CollectMsgActivity collect = openCollections();
		// The share screen lists the matters from `matterDao`, so they must be synced before
		// forwarding.
		waitUntil("the matters of act 601", () -> JobChatService.matterDao.count() >= 1);
		// Row 1 holds the first favourite.
		check(collect, 1);
		collect.findViewById(R.id.collect_transpond).performClick();
		ShareMessageToWhereActivity share = openStarted(ShareMessageToWhereActivity.class);
		share.findViewById(R.id.rl_share_message_to_where_dynamic).performClick();
		waitUntil("shared to the feed", share::isFinishing);
		assertEquals("第一条", server.getStore().shares(me.id).get(0).content);

		// No row is checked again, so the second forward relies on the earlier selection still
		// being held.
		collect.findViewById(R.id.collect_transpond).performClick();
		share = openStarted(ShareMessageToWhereActivity.class);
		ListView matters = (ListView) share.findViewById(R.id.lv_share_message_to_where_matter);
		// Picks the first matter, the only one that exists.
		matters.performItemClick(null, 0, 0);
		waitUntil("sent to the matter", share::isFinishing);
		waitUntil("the message in the room",
				() -> server.getStore().getMessages().stream().anyMatch(m -> matter.roomId.equals(m.to)));
		Store.LoggedMessage sent = server.getStore().getMessages().stream()
				.filter(m -> matter.roomId.equals(m.to)).findFirst().get();
		ChatMessageBody body = new ChatMessageBody(sent.body);
		assertEquals("第一条", body.getBody());
		// Forwarding sends a new message with a fresh id rather than reusing the favourite's log
		// id.
		assertNotEquals("m-第一条", body.getId());
	}
}
