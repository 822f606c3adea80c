/*
 * Tests the notices screen reached from the main screen's home item: paging, reading, deleting,
 * search, clear-all and the notice settings. Each test seeds the server Store, opens the screen,
 * and polls the ZrcListView adapter, because rows and replies arrive asynchronously. Rows are read
 * through views built fresh from the adapter, so each check sees its current data. Results that
 * the details screen sets are handed back to the list by hand.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solsazo.jobchat.activity.InfoActivity;
import com.solsazo.jobchat.activity.InformDetailsActivity;
import com.solsazo.jobchat.activity.InformSettingActivity;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.PersonalCenterActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.standin.Store;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import zrc.widget.ZrcListView;

/**
 * Notices: the list from the main screen's home button, opening and deleting one, search with the
 * notices menu, and the notice settings.
 */
public class InformTest extends AppTestCase {

	private Store store() {
		return server.getStore();
	}

	/** A user who is in a matter of someone else's per title, so the stand-in gave a notice for each. */
	private Store.User userWithMatters(String... titles) {
		Store.User me = addUser("Notice Reader");
		Store.User boss = server.getStore().addUser(null, null, "secret1", "Boss", me.companyId);
		for (String title : titles) {
			// Each matter is created by a colleague in the same company with the reader as a
			// member, one per title, in the given order.
			store().addMatter(title, boss.id, me.id);
		}
		return me;
	}

	/** From the app's start to the notices screen through the main screen's home button. */
	private InfoActivity openNotices(Store.User me, int rows) {
		MainActivity main = logIn(me.email, "secret1");
		// The home item of main's options menu opens the notices list.
		shadowOf(main).clickMenuItem(android.R.id.home);
		InfoActivity info = openStarted(InfoActivity.class);
		// An exact row count is awaited, since the first page arrives only after a server reply.
		waitUntil(rows + " notices", () -> list(info).getAdapter().getCount() == rows);
		return info;
	}

	private static ZrcListView list(InfoActivity info) {
		return (ZrcListView) info.findViewById(R.id.zListView);
	}

	private static View row(InfoActivity info, int position) {
		ZrcListView list = list(info);
		// Passing no convertView builds a new row on each call, so repeated calls see the
		// adapter's latest items.
		return list.getAdapter().getView(position, null, list);
	}

	private static Menu menu(InfoActivity info) {
		// A RoboMenu filled through onCreatePanelMenu holds the items the options menu would,
		// which gives access to their action views and to onMenuItemSelected.
		Menu menu = new RoboMenu(info);
		info.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	@Test
	public void listsTwentyNoticesAPageAndLoadsMore() {
		// There are 21 matters, one more than a page holds.
		String[] titles = new String[21];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = "Matter " + i;
		}
		InfoActivity info = openNotices(userWithMatters(titles), 20);
		View first = row(info, 0);
		// The newest notice, for the last matter created, is on top and still shows its unread
		// marker.
		assertEquals("Matter 20", ((TextView) first.findViewById(R.id.tv_inform_matter_content)).getText());
		assertEquals(View.VISIBLE, first.findViewById(R.id.tv_inform_read).getVisibility());
		// Selecting row 19, the last of the first page, makes the list load the next page, which
		// adds the remaining notice.
		list(info).setSelection(19);
		waitUntil("the second page", () -> list(info).getAdapter().getCount() == 21);
	}

	@Test
	public void openingANoticeReadsItAndOpensItsMatterAndALongPressDeletesOne() {
		Store.User me = userWithMatters("Bridge", "Tunnel");
		InfoActivity info = openNotices(me, 2);
		// The store lists Tunnel, the later matter, first, matching the row order.
		Store.Matter tunnel = store().mattersOf(me.id, null).get(0);
		// The test waits until the app holds the matter locally before the tap opens it.
		waitUntil("the matters synced", () -> Factory.newMatterBiz(app).queryMatterById(tunnel.roomId) != null);

		row(info, 0).findViewById(R.id.fl_inform_content).performClick();
		// The chat is started through the application, so the app's shadow holds its Intent.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ProjectCommunicationActivity.class.getName(), started.getComponent().getClassName());
		waitUntil("the notice read", () -> store().informsOf(me.id, null).get(0).read);
		// The server's read flag changes first, and then the row's unread marker, once the reply
		// is handled.
		waitUntil("the row read", () -> row(info, 0).findViewById(R.id.tv_inform_read).getVisibility() == View.GONE);

		// A long press on the older notice asks for confirmation before deleting. After the toast,
		// only Tunnel remains, both on the screen and in the store.
		row(info, 1).findViewById(R.id.fl_inform_content).performLongClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the toast", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list(info).getAdapter().getCount());
		List<Store.Inform> left = store().informsOf(me.id, null);
		assertEquals(1, left.size());
		assertEquals("Tunnel", left.get(0).content);
	}

	@Test
	public void aReplyActsOnItsOwnNoticeWhenAnotherRowIsPressedBeforeItArrives() {
		Store.User me = userWithMatters("Bridge", "Tunnel");
		InfoActivity info = openNotices(me, 2);

		// Row 1 is tapped, and row 0 long-pressed (then kept) before the read reply is handled.
		row(info, 1).findViewById(R.id.fl_inform_content).performClick();
		row(info, 0).findViewById(R.id.fl_inform_content).performLongClick();
		// The long press is dismissed with the negative button, so only the tapped row's read
		// request is in flight.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil("the notice read", () -> store().informsOf(me.id, null).get(1).read);
		waitUntil("row 1 read", () -> row(info, 1).findViewById(R.id.tv_inform_read).getVisibility() == View.GONE);
		// The reply marked row 1, the notice that was tapped, and not row 0, which was pressed
		// last.
		assertEquals(View.VISIBLE, row(info, 0).findViewById(R.id.tv_inform_read).getVisibility());

		// Row 1's delete is confirmed, and row 0 long-pressed after the request went out but
		// before its reply is handled.
		row(info, 1).findViewById(R.id.fl_inform_content).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Posting the long press to the main looper runs it after the delete request is sent but
		// before its reply is handled.
		new Handler(Looper.getMainLooper()).post(() -> row(info, 0).findViewById(R.id.fl_inform_content).performLongClick());
		waitUntil("the toast", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// Bridge, in row 1, is the notice deleted, even though row 0 was pressed while the reply
		// was pending.
		assertEquals("Tunnel", store().informsOf(me.id, null).get(0).content);
		assertEquals(1, list(info).getAdapter().getCount());
		assertEquals("Tunnel", ((TextView) row(info, 0).findViewById(R.id.tv_inform_matter_content)).getText().toString());
	}

	@Test
	public void aNoticeAboutAUserOpensThatUsersPage() {
		Store.User me = addUser("Notice Reader");
		Store.User newcomer = teammate(me, "Newcomer");
		// A notice of type "user" points at the newcomer's id.
		store().addInform(me.id, "user", newcomer.id, "新成员", "Newcomer 加入了团队");
		InfoActivity info = openNotices(me, 1);
		row(info, 0).findViewById(R.id.fl_inform_content).performClick();
		// Tapping it opens the newcomer's personal page, with their id passed as "uid".
		assertEquals(newcomer.id, started(PersonalCenterActivity.class).getStringExtra("uid"));
	}

	@Test
	public void searchesAndClearsAllFromTheNoticesMenu() {
		Store.User me = userWithMatters("Bridge", "Tunnel", "Bridge two");
		InfoActivity info = openNotices(me, 3);
		Menu menu = menu(info);
		SearchView search = (SearchView) menu.findItem(R.id.menu_inform_search).getActionView();
		// Submitting "Bridge" matches two of the three notices: Bridge and Bridge two.
		search.setQuery("Bridge", true);
		waitUntil("the search results", () -> list(info).getAdapter().getCount() == 2);

		info.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_action_info));
		InformDetailsActivity details = openStarted(InformDetailsActivity.class);
		details.findViewById(R.id.rl_inform_details_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the details screen to close", details::isFinishing);
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
		// Clearing everything closes the details screen with result code 1108 and empties the
		// store.
		assertEquals(1108, shadowOf(details).getResultCode());
		assertTrue(store().informsOf(me.id, null).isEmpty());

		// The list gets that 1108 result by hand and reloads to no rows.
		shadowOf(info).receiveResult(new Intent(info, InformDetailsActivity.class), 1108, null);
		waitUntil("the emptied list", () -> list(info).getAdapter().getCount() == 0);
	}

	@Test
	public void noticeSettingsLoadAndSaveEachSwitch() {
		Store.User me = userWithMatters("Bridge");
		// The matter switch is stored as "0" before the screen loads, while the system switch
		// keeps the store's value.
		store().setNotice(me, "matter_notice", "0");
		InfoActivity info = openNotices(me, 1);
		info.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(info).findItem(R.id.menu_action_info));
		openStarted(InformDetailsActivity.class).findViewById(R.id.rl_inform_details_setting).performClick();
		InformSettingActivity settings = openStarted(InformSettingActivity.class);
		ToggleButton matter = (ToggleButton) settings.findViewById(R.id.tb_inform_setting_matter_notice);
		// The switches reflect the stored values: matter off, system on.
		waitUntil("the loaded switches", () -> !matter.isChecked()
				&& ((ToggleButton) settings.findViewById(R.id.tb_inform_setting_system)).isChecked());

		// The switch is pressed during the click, as under a finger. The save stores "1", and no
		// switch is left at "0".
		matter.setPressed(true);
		matter.performClick();
		waitUntil("the saved switch", () -> "1".equals(store().notices(me).get("matter_notice")));
		assertTrue(matter.isChecked());
		assertFalse(store().notices(me).containsValue("0"));
	}
}
