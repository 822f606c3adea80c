/*
 * Exercises the share feed on the main screen and the screen for writing a share, against the
 * server store. Helpers log in, switch to the share page, and reach rows through the
 * HeaderViewListAdapter's wrapped adapter, because the list carries a footer. They tap freshly
 * made row views whose listeners act on the same adapter. Tests cover paging and the title-menu
 * filters; collecting, liking, commenting and deleting; a like notice that leads back to the feed;
 * publishing and editing with a picture; the input limits; and an avatar tap that opens one user's
 * shares. Results are checked both in the rows' MShare items and in the store.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solsazo.jobchat.activity.AddShareActivity;
import com.solsazo.jobchat.activity.InfoActivity;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.UserAllShareActivity;
import com.solsazo.jobchat.entity.MShare;
import com.solsazo.jobchat.standin.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTestCase {

	/** Logs in and moves to the share page; returns the main screen. */
	private MainActivity openFeed(Store.User user) {
		// Callers still wait for rows after this, because the feed's data comes from the server.
		MainActivity main = logIn(user.email, "secret1");
		main.findViewById(R.id.layout_share).performClick();
		idle();
		return main;
	}

	private static ListView feed(Activity main) {
		return (ListView) main.findViewById(R.id.share_list);
	}

	private static ListAdapter rows(ListView list) {
		// The outer adapter adds the footer, so counts and positions taken here cover data rows
		// only.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static void waitRows(ListView list, int n) {
		// Polls for exactly n rows; a count past n keeps waiting until the timeout.
		waitUntil(n + " rows", () -> rows(list).getCount() == n);
	}

	/** Taps a view of row i (a fresh row view; its taps go to the same adapter). */
	private static void tapInRow(ListView list, int i, int id) {
		// A view made by getView is tapped, not the one on screen. idle() then runs whatever the
		// tap posted.
		rows(list).getView(i, null, list).findViewById(id).performClick();
		idle();
	}

	private static MShare row(ListView list, int i) {
		return (MShare) rows(list).getItem(i);
	}

	private void pickTitle(MainActivity main, int item) {
		// The action bar's centre opens a popup of titles. As the tests check, item 1 filters to
		// the user's own shares and item 2 to the collected ones.
		main.findViewById(R.id.rl_actionbar_center).performClick();
		ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_titles);
		menu.performItemClick(null, item, item);
	}

	@Test
	public void browsesTheFeedPageByPageAndFiltersIt() {
		Store.User me = addUser("王五");
		Store.User other = server.getStore().addUser("o" + me.email, null, "secret1", "赵六", me.companyId);
		Store store = server.getStore();
		// The text holds a backslash followed by n, not a newline. The feed must show it as a real
		// line break.
		Store.Share mine = store.addShare(me.id, "我的\\n第一条");
		// Twenty-one shares from the other user plus one own make 22 rows, so a first page of 20
		// leaves 2 for the second page.
		for (int i = 0; i < 21; i++) {
			store.addShare(other.id, "分享" + i);
		}
		// With shares listed newest first, index 5 of 分享20 down to 分享0 is 分享15, which the
		// collected filter must return.
		store.getShare(store.shares(other.id).get(5).id).collectedBy.add(me.id);
		MainActivity main = openFeed(me);
		ListView list = feed(main);
		waitRows(list, 20);
		// The newest share heads the feed, so page one starts at 分享20.
		assertEquals("分享20", row(list, 0).getContent());
		// load more: the footer's "查看更多"
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		((ViewGroup) footer).getChildAt(0).performClick();
		waitRows(list, 22);
		TextView content = (TextView) rows(list).getView(21, null, list).findViewById(R.id.share_context);
		// Row 21 is the own share, added before all others, so it comes last.
		assertEquals("我的\n第一条", content.getText().toString());

		pickTitle(main, 1);
		waitRows(list, 1);
		assertEquals(mine.id, row(list, 0).getId());
		pickTitle(main, 2);
		waitUntil("the collected share", () -> rows(list).getCount() == 1 && "分享15".equals(row(list, 0).getContent()));
		// The collected filter marks its row with is_fav 1.
		assertEquals(1, row(list, 0).getIs_fav());
	}

	@Test
	public void collectsLikesCommentsAndDeletesAShare() {
		Store.User me = addUser("王五");
		Store.User other = server.getStore().addUser("o" + me.email, null, "secret1", "赵六", me.companyId);
		Store.Share theirs = server.getStore().addShare(other.id, "他的");
		Store.Share mine = server.getStore().addShare(me.id, "我的");
		MainActivity main = openFeed(me);
		ListView list = feed(main);
		// Newest first: row 0 is my share and row 1 is theirs.
		waitRows(list, 2);

		tapInRow(list, 1, R.id.share_collect);
		// The store changes first; the row item's like count and flag follow on a later refresh,
		// hence the separate waits.
		waitUntil("collected", () -> theirs.collectedBy.contains(me.id));
		tapInRow(list, 1, R.id.share_favour);
		waitUntil("liked", () -> theirs.likedBy.contains(me.id));
		waitUntil("the feed shows the like", () -> "1".equals(row(list, 1).getZan_count()) && row(list, 1).getIs_fav() == 1);
		// a collected and liked share takes no second tap
		View shown = rows(list).getView(1, null, list);
		// Once collected and liked, the row disables both buttons, so a second tap cannot send
		// again.
		assertFalse(shown.findViewById(R.id.share_collect).isClickable());
		assertFalse(shown.findViewById(R.id.share_favour).isClickable());

		// The comment tap shows the input bar on the main screen. The blank text sent first must
		// add nothing, because the wait below expects exactly one comment.
		tapInRow(list, 1, R.id.share_comment);
		View bar = main.findViewById(R.id.rl_communication_msg_edit);
		assertEquals(View.VISIBLE, bar.getVisibility());
		((EditText) main.findViewById(R.id.et_communication_editmsg)).setText("   ");
		main.findViewById(R.id.btn_communication_sendmsg).performClick();
		((EditText) main.findViewById(R.id.et_communication_editmsg)).setText("好");
		main.findViewById(R.id.btn_communication_sendmsg).performClick();
		waitUntil("the comment in the feed", () -> row(list, 1).getShareComments().size() == 1);
		assertEquals(1, theirs.comments.size());
		assertEquals("王五", row(list, 1).getShareComments().get(0).getUser_name());
		// After a comment is sent, the bar is hidden again and the comment carries the commenter's
		// name.
		assertEquals(View.GONE, bar.getVisibility());

		// only my own share has the edit icon; 删除 in its foot menu, then confirm
		assertEquals(View.GONE, rows(list).getView(1, null, list).findViewById(R.id.share_eidit).getVisibility());
		// Item 1 of the foot menu plus the alert's positive button deletes the share, leaving one
		// row and nothing in the store.
		tapInRow(list, 0, R.id.share_eidit);
		Dialog foot = ShadowDialog.getLatestDialog();
		((AdapterView<?>) foot.findViewById(R.id.dialog_list)).performItemClick(null, 1, 1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitRows(list, 1);
		assertEquals(null, server.getStore().getShare(mine.id));
	}

	@Test
	public void aLikeGivesTheAuthorANoticeThatOpensTheSharePage() {
		Store.User author = addUser("王五");
		Store.User me = server.getStore().addUser("o" + author.email, null, "secret1", "赵六", author.companyId);
		Store.Share theirs = server.getStore().addShare(author.id, "他的");
		ListView list = feed(openFeed(me));
		waitRows(list, 1);
		tapInRow(list, 0, R.id.share_favour);
		waitUntil("liked", () -> theirs.likedBy.contains(me.id));
		// Ends the liker's session so the author can log in within the same test.
		closeApp();

		MainActivity main = logIn(author.email, "secret1");
		// Home on the main screen opens the notice list.
		shadowOf(main).clickMenuItem(android.R.id.home);
		InfoActivity info = openStarted(InfoActivity.class);
		ListView notices = (ListView) info.findViewById(R.id.zListView);
		waitUntil("the notice of the like", () -> notices.getAdapter().getCount() == 1);
		// Tapping the notice finishes the list with a result. The result is handed to the main
		// screen by hand, and the main screen then moves its pager to page 2.
		notices.getAdapter().getView(0, null, notices).findViewById(R.id.fl_inform_content).performClick();
		assertTrue(info.isFinishing());
		shadowOf(main).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), null);
		assertEquals(2, ((ViewPager) main.findViewById(R.id.pub_view_pager)).getCurrentItem());
	}

	@Test
	public void publishesAShareWithAPictureAndEditsIt() throws Exception {
		Store.User me = addUser("王五");
		MainActivity main = openFeed(me);
		ListView list = feed(main);
		waitRows(list, 0);
		shadowOf(main).clickMenuItem(R.id.action_share_add);
		// The intent is peeked, not consumed, so openStarted can still use it and the later result
		// can be routed against it.
		Intent open = shadowOf(app).peekNextStartedActivity();
		AddShareActivity add = openStarted(AddShareActivity.class);
		((EditText) add.findViewById(R.id.share_content)).setText("新的分享");

		// a picture from the gallery, cropped into tempimage.png, then uploaded
		add.onContextItemSelected(new RoboMenuItem(R.id.photo_pick_photo));
		// The crop must be pointed at tempimage.png in external storage. A few PNG header bytes
		// are enough to create that file.
		File picked = new File(Environment.getExternalStorageDirectory(), "tempimage.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		}
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(add).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked.getAbsolutePath(), crop.getData().getPath());
		// The cropped bitmap is uploaded, and the grid shows one image once the server replies.
		shadowOf(add).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
		GridView images = (GridView) add.findViewById(R.id.share_images);
		waitUntil("the uploaded picture", () -> images.getAdapter().getCount() == 1);

		shadowOf(add).clickMenuItem(R.id.share_publish);
		waitUntil("published", add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The publish result is routed to the main screen by hand, keyed to the intent that opened
		// the screen, before the feed shows the new row.
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		waitRows(list, 1);
		assertEquals("新的分享", row(list, 0).getContent());
		String url = row(list, 0).getImages().get(0);
		// The row's image is the URL returned by the upload, not the local file.
		assertTrue(url, url.startsWith("http://"));

		// edit: the foot menu's 编辑 opens the same screen with the share
		tapInRow(list, 0, R.id.share_eidit);
		((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, 0, 0);
		// Item 0 of the foot menu opens the same screen with the share. Publishing there updates
		// the row in place and the store's content.
		Intent editIntent = shadowOf(app).peekNextStartedActivity();
		AddShareActivity edit = openStarted(AddShareActivity.class);
		((EditText) edit.findViewById(R.id.share_content)).setText("改过的");
		shadowOf(edit).clickMenuItem(R.id.share_publish);
		waitUntil("edited", edit::isFinishing);
		shadowOf(main).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idle();
		assertEquals("改过的", row(list, 0).getContent());
		assertEquals("改过的", server.getStore().shares(me.id).get(0).content);
	}

	@Test
	public void anEmptyShareNinePicturesAndFiveHundredCharactersAreTheLimits() {
		Store.User me = addUser("王五");
		logIn(me.email, "secret1");
		AddShareActivity empty = Robolectric.buildActivity(AddShareActivity.class).setup().get();
		// With no content, publish only shows a toast and the screen stays open.
		shadowOf(empty).clickMenuItem(R.id.share_publish);
		idle();
		assertEquals("分享内容不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());
		MShare nine = new MShare();
		nine.setContent("九张");
		// Nine images already attached make the add-file button refuse with a toast, since nine is
		// the limit.
		nine.setImages(new ArrayList<>(Arrays.asList("a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9")));
		AddShareActivity add = Robolectric.buildActivity(AddShareActivity.class,
				new Intent(app, AddShareActivity.class).putExtra("mShare", nine)).setup().get();
		add.findViewById(R.id.share_addfile).performClick();
		idle();
		assertEquals("最多添加9张图片，长按删除已选图片", ShadowToast.getTextOfLatestToast());
		// Typing 501 characters leaves 500 in the field and raises the limit toast.
		char[] text = new char[501];
		Arrays.fill(text, '字');
		EditText content = (EditText) add.findViewById(R.id.share_content);
		content.setText(new String(text));
		idle();
		assertEquals(500, content.getText().length());
		assertEquals("字数限制为500,超过了限制", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAvatarInTheFeedOpensThatUsersShares() {
		Store.User me = addUser("王五");
		Store.User other = server.getStore().addUser("o" + me.email, null, "secret1", "赵六", me.companyId);
		server.getStore().addShare(other.id, "他的一");
		server.getStore().addShare(me.id, "我的");
		server.getStore().addShare(other.id, "他的二");
		MainActivity main = openFeed(me);
		ListView list = feed(main);
		waitRows(list, 3);
		// Row 0 is the other user's newest share. Tapping its avatar opens his shares, with an
		// "entity" extra carrying that row's MShare.
		tapInRow(list, 0, R.id.usericon);
		UserAllShareActivity his = openStarted(UserAllShareActivity.class);
		assertEquals(other.id, ((MShare) his.getIntent().getSerializableExtra("entity")).getUserId());
		View screen = his.getWindow().getDecorView();
		waitUntil("his shares", () -> shows(screen, "他的一") && shows(screen, "他的二"));
		assertFalse(shows(screen, "我的"));
		// Row 1 is my own share, and tapping my avatar starts nothing.
		tapInRow(list, 1, R.id.usericon);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
