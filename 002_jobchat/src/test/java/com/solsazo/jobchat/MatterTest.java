/*
 * Tests the matter list on the main screen's first page and the matter hub a row opens. The list's
 * state is read from the static JobChatService.matters, and the server's state from Store objects
 * the tests hold and poll. openList logs in and waits for the synced count, so each test starts
 * from a loaded list. openMatter and returnTo follow the system path of starting a screen for
 * result and handing that result back to main; the list changes are awaited after returnTo. Local
 * persistence is checked with Factory.newMatterBiz(app) queries by room id.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solsazo.jobchat.activity.AddMatterActivty;
import com.solsazo.jobchat.activity.ContactsActivity;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.MatterActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.fragment.MatterFragment;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.standin.Store;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import zrc.widget.ZrcListView;

public class MatterTest extends AppTestCase {

	/**
	 * Set by openList or directly by a test; list(), openMatter and returnTo read it, so they need
	 * a logged-in main first.
	 */
	private MainActivity main;

	/** Logs the user in and waits until the matter list shows the given number of matters. */
	private MatterFragment openList(Store.User user, int count) {
		main = logIn(user.email, "secret1");
		// Waits on JobChatService.matters, which holds only matters, while the list rows also
		// include the account header at position 0.
		waitUntil(count + " matters in the list", () -> JobChatService.matters.size() == count);
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
		// pages, so this finds the fragment of page 0.
		return (MatterFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pub_view_pager + ":0");
	}

	private static String titles() {
		StringBuilder sb = new StringBuilder();
		for (Matter m : JobChatService.matters) {
			// Joins titles with commas in list order, so "a,b" checks both content and order; an
			// empty list gives "".
			sb.append(sb.length() == 0 ? "" : ",").append(m.getTitle());
		}
		return sb.toString();
	}

	private ZrcListView list() {
		return (ZrcListView) main.findViewById(R.id.matter_list);
	}

	/** Taps matter row i (the account header is row 0) and opens the hub it starts. */
	private ProjectCommunicationActivity openMatter(int i) {
		// Position i + 1 skips the header row; the same value is passed as the row id.
		list().performItemClick(null, i + 1, i + 1);
		return openStarted(ProjectCommunicationActivity.class);
	}

	/** Hands the screen's result back to the main screen, as the system would. */
	private void returnTo(Activity from, Intent started) {
		// Uses main's shadow because these screens were started for result from main; the code and
		// intent are whatever from set before finishing.
		shadowOf(main).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	@Test
	public void theListShowsTheSyncedMattersNewestFirstAndTheHeaderOpensTheProfile() throws Exception {
		Store.User user = addUser("王五");
		Store.Matter older = server.getStore().addMatter("季度计划", user.id);
		// An old create and change time make the other matter the newer one, so the expected order
		// checks newest first.
		older.createTime = older.changeTime = "1000";
		server.getStore().addMatter("年会筹备", user.id);
		openList(user, 2);
		assertEquals("年会筹备,季度计划", titles());
		assertTrue(main.findViewById(R.id.ll_matter_no_matter).getVisibility() != android.view.View.VISIBLE);

		list().performItemClick(null, 0, 0);
		// Tapping row 0, the header, starts a screen with the logged-in user's id as "uid".
		assertEquals(user.id, shadowOf(app).getNextStartedActivity().getStringExtra("uid"));
	}

	@Test
	public void theListFollowsTheStoreAfterTheMainScreenIsPausedAndResumed() throws Exception {
		Store.User user = addUser("王五");
		server.getStore().addMatter("季度计划", user.id);
		Store.User partner = teammate(user, "赵六");
		ActivityController<MainActivity> controller = logInWithController(user.email, "secret1");
		main = controller.get();
		waitUntil("1 matters in the list", () -> JobChatService.matters.size() == 1);

		// Paused (another window on top) and resumed without being stopped.
		controller.pause().resume();
		// The partner's first message stores a new private matter; the list must show it.
		openPrivateChat(main, partner);
	}

	@Test
	public void filtersAndSearchByTitleOrPinyin() {
		Store.User user = addUser("王五");
		server.getStore().addMatter("季度计划", user.id);
		server.getStore().addMatter("年会筹备", user.id).starredBy.add(user.id);
		MatterFragment fragment = openList(user, 2);

		// A title fragment finds one matter; "nianhui" finds the other by pinyin, while "chou" is
		// asserted to leave the list empty.
		fragment.onQueryTextChange("计划");
		idle();
		assertEquals("季度计划", titles());
		fragment.onQueryTextChange("");
		// Clearing the query reloads the whole list asynchronously, so this waits for both matters
		// instead of idling once.
		waitUntil("the whole list", () -> JobChatService.matters.size() == 2);
		fragment.onQueryTextChange("nianhui");
		idle();
		assertEquals("年会筹备", titles());
		fragment.onQueryTextChange("chou");
		idle();
		assertEquals("", titles());

		Bundle starred = new Bundle();
		starred.putString("is_star", "1");
		// The filter value is the String "1" under "is_star"; only the second matter was starred
		// on the server, so only it remains.
		fragment.selectItem(starred);
		waitUntil("the starred matters", () -> "年会筹备".equals(titles()));
		Bundle unread = new Bundle();
		unread.putBoolean("unread", true);
		// This filter uses a boolean extra, and in this setup it leaves the list empty.
		fragment.selectItem(unread);
		waitUntil("no unread matters", () -> JobChatService.matters.isEmpty());
	}

	@Test
	public void starringAMatterStoresItAndTheStarredFilterShowsIt() {
		Store.User user = addUser("王五");
		Store.Matter matter = server.getStore().addMatter("季度计划", user.id);
		server.getStore().addMatter("年会筹备", user.id);
		MatterFragment fragment = openList(user, 2);
		// The row of the first matter is found by title rather than assumed from the order.
		int row = "季度计划".equals(JobChatService.matters.get(0).getTitle()) ? 0 : 1;

		ListAdapter adapter = list().getAdapter();
		// getView builds a fresh row view for position row + 1 (header skipped); clicking its star
		// is checked on the server and then in the local database.
		adapter.getView(row + 1, null, list()).findViewById(R.id.iv_item_matter_star).performClick();
		waitUntil("the star on the server", () -> matter.starredBy.contains(user.id));
		waitUntil("the local star", () -> "1".equals(Factory.newMatterBiz(app).queryMatterById(matter.roomId).getIs_star()));
		Bundle starred = new Bundle();
		starred.putString("is_star", "1");
		fragment.selectItem(starred);
		waitUntil("the starred matter", () -> "季度计划".equals(titles()));
	}

	@Test
	public void createsAMatterWithMembersAndItsRoom() {
		Store.User user = addUser("王五");
		Store.User member = server.getStore().addUser("zl" + user.id + "@example.com", null, "secret1", "赵六", user.companyId);
		openList(user, 0);
		main.findViewById(R.id.iv_guid_add_matter).performClick();
		// Peeking leaves the intent for openStarted to consume; the copy is kept so returnTo can
		// deliver the add screen's result to main.
		Intent started = shadowOf(app).peekNextStartedActivity();
		AddMatterActivty add = openStarted(AddMatterActivty.class);

		add.findViewById(R.id.rl_add_matter_members).performClick();
		Intent contacts = shadowOf(add).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
		User picked = new User();
		picked.setUserId(member.id);
		picked.setRealName("赵六");
		ArrayList<User> users = new ArrayList<User>();
		users.add(picked);
		// The picker result is fed straight to the add screen with code 1000 and the "check_users"
		// list, and the member text then shows the picked name.
		shadowOf(add).receiveResult(contacts, 1000, new Intent().putExtra("check_users", users));
		assertEquals("赵六", ((TextView) add.findViewById(R.id.tv_add_matter_members)).getText().toString());

		shadowOf(add).clickMenuItem(R.id.action_commit);
		idle();
		// The first commit has no title, so the screen must stay open.
		assertFalse("an empty title is refused", add.isFinishing());
		((EditText) add.findViewById(R.id.et_add_matter_title)).setText("新品发布");
		shadowOf(add).clickMenuItem(R.id.action_commit);
		waitUntil("the matter to be created", add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		Matter created = (Matter) shadowOf(add).getResultIntent().getSerializableExtra("matter");
		Store.Matter stored = server.getStore().getMatter(created.getRoom_id());
		assertTrue(stored.members.contains(user.id) && stored.members.contains(member.id));
		// Creation also leaves an entry for the new room id in JobChatService.multiUserChats.
		assertTrue(JobChatService.multiUserChats.containsKey(created.getRoom_id()));

		returnTo(add, started);
		waitUntil("the new matter in the list", () -> "新品发布".equals(titles()));
	}

	@Test
	public void myMattersListsTheEndedMattersTwentyAPage() {
		Store.User user = addUser("王五");
		for (int i = 0; i < 21; i++) {
			// Status "0" is what ending a matter sets in the hub test below, so these 21 ended
			// matters stay off the main list and openList waits for 0.
			server.getStore().addMatter("旧事项" + i, user.id).status = "0";
		}
		openList(user, 0);
		main.findViewById(R.id.me_matter).performClick();
		MatterActivity mine = openStarted(MatterActivity.class);
		ZrcListView list = (ZrcListView) mine.findViewById(R.id.matter_list);
		// 21 matters at 20 per page: the first load shows 20 rows, and onLoadMore adds the
		// remaining 1.
		waitUntil("the first page", () -> list.getAdapter().getCount() == 20);
		mine.onLoadMore();
		waitUntil("the second page", () -> list.getAdapter().getCount() == 21);
	}

	@Test
	public void theHubRenamesChangesTheLogoAndEndsTheMatter() throws Exception {
		Store.User user = addUser("王五");
		Store.Matter matter = server.getStore().addMatter("季度计划", user.id);
		openList(user, 1);
		ProjectCommunicationActivity hub = openMatter(0);
		assertEquals(4, ((ViewPager) hub.findViewById(R.id.vp_project_communication)).getAdapter().getCount());

		shadowOf(hub).clickMenuItem(R.id.menu_matter_rename);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("年度计划");
		// Confirming the dialog changes the title on the server's matter first, then locally, and
		// the hub's result code becomes 1106 for main.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitUntil("the new title", () -> "年度计划".equals(matter.title));
		waitUntil("the local title", () -> "年度计划".equals(Factory.newMatterBiz(app).queryMatterById(matter.roomId).getTitle()));
		assertEquals(1106, shadowOf(hub).getResultCode());

		File logo = File.createTempFile("logo", ".png");
		// Three bytes are enough for a picked file; only a non-empty logo on the server and the
		// same value locally are checked.
		Files.write(logo.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(hub).clickMenuItem(R.id.menu_matter_logo);
		Intent pick = shadowOf(hub).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Delivers the file's Uri as the ACTION_GET_CONTENT result, as a picker app would.
		shadowOf(hub).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
		waitUntil("the logo on the server", () -> !matter.logo.isEmpty());
		waitUntil("the local logo", () -> matter.logo.equals(Factory.newMatterBiz(app).queryMatterById(matter.roomId).getLogo()));

		shadowOf(hub).clickMenuItem(R.id.menu_matter_over);
		waitUntil("the matter to end", () -> "0".equals(matter.status));
		waitUntil("the result 1103", () -> shadowOf(hub).getResultCode() == 1103);
		// openMatter started the hub for result from main; that intent is taken from main's shadow
		// so returnTo can hand over code 1103.
		returnTo(hub, shadowOf(main).getNextStartedActivityForResult().intent);
		waitUntil("the ended matter off the list", () -> JobChatService.matters.isEmpty());
		assertEquals(1, JobChatService.matterDao.count() - 1);
	}

	@Test
	public void quitAndQuitAndDeleteLeaveTheMatter() {
		Store.User user = addUser("王五");
		Store.User other = addUser("赵六");
		// Both matters list the other user first and this user as a member, so this user can only
		// quit them.
		Store.Matter first = server.getStore().addMatter("季度计划", other.id, user.id);
		Store.Matter second = server.getStore().addMatter("年会筹备", other.id, user.id);
		openList(user, 2);
		int[] items = { R.id.menu_matter_quit, R.id.menu_matter_quit_delete };
		for (int i = 0; i < items.length; i++) {
			// left is the number of matters expected after each pass: 1 after quitting, 0 after
			// quitting and deleting.
			int item = items[i], left = 1 - i;
			// After the first pass one matter remains, so row 0 again holds a matter.
			ProjectCommunicationActivity hub = openMatter(0);
			// Taken before the menu click, so returnTo can pass the hub's 1103 back to main.
			Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
			shadowOf(hub).clickMenuItem(item);
			waitUntil("the hub to close", hub::isFinishing);
			assertEquals(1103, shadowOf(hub).getResultCode());
			returnTo(hub, started);
			waitUntil("the matter off the list", () -> JobChatService.matters.size() == left);
		}
		// Together the two passes remove this user from both matters' member sets on the server.
		assertFalse(first.members.contains(user.id) || second.members.contains(user.id));
		assertNull(Factory.newMatterBiz(app).queryMatterById(first.roomId));
	}
}
