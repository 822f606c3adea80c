/*
 * Tests the members tab of a matter's hub and the member picker reached from it. The matters'
 * member sets live in the server's Store, so tests assert on m.members directly. pick follows the
 * real result path: it clicks invite and builds the picker from the intent the hub started. It
 * then toggles rows by real name, confirms, and feeds the picker's result back to the hub. The
 * asserts then combine the latest toast, the server's members, the tab's row count and the chat
 * line stored for the room.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.solsazo.jobchat.activity.ContactDetailsActivity;
import com.solsazo.jobchat.activity.ContactsActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.activity.UserAllShareActivity;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.standin.Store;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import zrc.widget.ZrcListView;

/**
 * The members tab of a matter's hub, a member's details, inviting and removing members through
 * the picker (act 637 rules, roll-back on failure) and the picker's filter in matter mode.
 */
public class MemberTest extends AppTestCase {

	@Test
	public void listsMembersAndShowsAMembersDetails() {
		Store.User me = addUser("Chen Ming");
		// Li is added with no e-mail and no mobile, while the other member's mobile is dialled
		// below; the two details screens differ on exactly that.
		Store.User li = server.getStore().addUser(null, null, "secret1", "Li Na", me.companyId);
		Store.Matter m = server.getStore().addMatter("Weekly", me.id, li.id);
		ZrcListView list = membersTab(openChat(logIn(me.email, "secret1"), m));
		waitUntil("the members of act 636", () -> list.getAdapter().getCount() == 2);

		// Position 1 opens the second member, Li, as the later extra check shows; position 0 is
		// the logged-in user.
		list.performItemClick(null, 1, 0);
		ContactDetailsActivity details = openStarted(ContactDetailsActivity.class);
		details.findViewById(R.id.bt_personal_data_send_phone).performClick();
		idle();
		// With no number, the phone button shows a toast instead of starting a dial.
		assertEquals("号码为空", ShadowToast.getTextOfLatestToast());
		details.findViewById(R.id.bt_personal_data_visit_share).performClick();
		assertEquals(li.id, ((User) started(UserAllShareActivity.class).getSerializableExtra("contact")).getUserId());

		list.performItemClick(null, 0, 0);
		openStarted(ContactDetailsActivity.class).findViewById(R.id.bt_personal_data_send_phone).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// With a number, the button starts ACTION_DIAL with a tel: Uri of the member's mobile.
		assertEquals("tel:" + me.mobile, dial.getDataString());
	}

	@Test
	public void theCreatorsPickReplacesTheMembersAndKeepsTheCreator() {
		Store.User me = addUser("Creator");
		Store.User a = server.getStore().addUser(null, null, "secret1", "Ann", me.companyId);
		Store.User b = server.getStore().addUser(null, null, "secret1", "Bob", me.companyId);
		Store.User c = server.getStore().addUser(null, null, "secret1", "Cid", me.companyId);
		Store.Matter m = server.getStore().addMatter("Plan", me.id, a.id, b.id);
		ProjectCommunicationActivity hub = openChat(logIn(me.email, "secret1"), m);
		ZrcListView list = membersTab(hub);
		waitUntil("the members", () -> list.getAdapter().getCount() == 3);

		// Toggling the creator, Bob and Cid gives members in the order creator, Ann, Cid: the
		// creator is kept, Bob is dropped and Cid is appended.
		pick(hub, "Creator", "Bob", "Cid");
		waitUntil("the invite of act 637", () -> ShadowToast.getTextOfLatestToast().startsWith("已经为您移除成员:Bob"));
		assertEquals(Arrays.asList(me.id, a.id, c.id), Arrays.asList(m.members.toArray()));
		// Still three rows, one removed and one added.
		assertEquals(3, list.getAdapter().getCount());
		waitUntil("the chat line", () -> stored(m.roomId, "Creator移除了:Bob 邀请了:Cid ") != null);
	}

	@Test
	public void aMemberOnlyAddsAndAFailedInviteRollsBack() {
		Store.User me = addUser("Helper");
		Store.User owner = server.getStore().addUser(null, null, "secret1", "Owner", me.companyId);
		Store.User b = server.getStore().addUser(null, null, "secret1", "Bob", me.companyId);
		server.getStore().addUser(null, null, "secret1", "Cid", me.companyId);
		server.getStore().addUser(null, null, "secret1", "Dan", me.companyId);
		Store.Matter m = server.getStore().addMatter("Plan", owner.id, me.id, b.id);
		ProjectCommunicationActivity hub = openChat(logIn(me.email, "secret1"), m);
		ZrcListView list = membersTab(hub);
		waitUntil("the members", () -> list.getAdapter().getCount() == 3);

		pick(hub, "Bob", "Cid");
		// The helper is not the creator, so Cid is added but Bob stays; four members remain, and
		// the toast names the removal that was refused.
		waitUntil("the invite", () -> "邀请成功,但是您没有权限移除:Bob 这些成员".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, m.members.size());
		waitUntil("the chat line", () -> stored(m.roomId, "Helper邀请了:Cid 加入") != null);

		// Dropping the user from the server's member set makes the next invite fail. The tab keeps
		// four rows and the server three, so the local add is rolled back.
		m.members.remove(me.id);
		pick(hub, "Dan");
		waitUntil("the failed invite", () -> "邀请失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(3, m.members.size());
	}

	@Test
	public void thePickerOfAMattersMembersFilters() {
		Store.User me = addUser("Chen Ming");
		Store.User li = server.getStore().addUser(null, null, "secret1", "Li Na", me.companyId);
		Store.Matter m = server.getStore().addMatter("Weekly", me.id, li.id);
		ProjectCommunicationActivity hub = openChat(logIn(me.email, "secret1"), m);
		((EditText) hub.findViewById(R.id.et_communication_editmsg)).append("@");
		ContactsActivity picker = openStarted(ContactsActivity.class);
		ListAdapter rows = ((ZrcListView) picker.findViewById(R.id.country_lvcountry)).getAdapter();
		waitUntil("the members of act 636", () -> rows.getCount() == 2);

		EditText filter = (EditText) picker.findViewById(R.id.filter_edit);
		filter.setText("Li");
		// The count changes right after setText, so the filter applies without a wait.
		assertEquals(1, rows.getCount());
		assertEquals(li.id, ((User) rows.getItem(0)).getUserId());
		filter.setText("");
		assertEquals(2, rows.getCount());
	}

	/**
	 * Switches to the members tab and idles before the lookup; the list may still be empty, so
	 * callers wait on its count.
	 */
	private static ZrcListView membersTab(ProjectCommunicationActivity hub) {
		hub.findViewById(R.id.tv_project_tab_leaguer).performClick();
		idle();
		return (ZrcListView) hub.findViewById(R.id.lv_projectProgress_leaguer);
	}

	/** "Invite", toggles the named people in the picker (team list, act 218), done; the result goes back to the hub. */
	private void pick(ProjectCommunicationActivity hub, String... toggle) {
		hub.findViewById(R.id.rl_projectProgress_inviteLeaguer).performClick();
		Intent intent = started(ContactsActivity.class);
		// The hub's own intent builds the picker, so it gets the same extras, and it is used again
		// to deliver the result.
		ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
		ZrcListView list = (ZrcListView) picker.findViewById(R.id.country_lvcountry);
		ListAdapter rows = list.getAdapter();
		// At least four rows means the team is loaded before any toggling.
		waitUntil("the team of act 218", () -> rows.getCount() >= 4);
		for (String name : toggle) {
			// Every row with a matching real name is clicked, so a repeated name would be toggled
			// on each of its rows.
			for (int i = 0; i < rows.getCount(); i++) {
				if (name.equals(((User) rows.getItem(i)).getRealName())) {
					rows.getView(i, null, list).findViewById(R.id.cb_contacts_sort_check).performClick();
				}
			}
		}
		shadowOf(picker).clickMenuItem(R.id.select_friend_ok);
		// Hands the picker's result code and intent to the hub, as if the picker had finished.
		shadowOf(hub).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}
}
