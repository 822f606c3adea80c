/*
 * Walks the team screens under Robolectric against the server's store. Each test seeds users,
 * departments or managers in the store, logs in, and goes from the Me page to the team screen,
 * then on to the screen under test. Results from the contacts picker and from the department
 * screen are delivered by hand with receiveResult. Helpers drive dialog list items, the member row
 * menu, and raw touch events for dragging. Checks read both the views and the store's fields.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.solsazo.jobchat.activity.AdddepartmentActivity;
import com.solsazo.jobchat.activity.ContactsActivity;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.MemberManageActivity;
import com.solsazo.jobchat.activity.TemActivity;
import com.solsazo.jobchat.activity.TemStructureActivity;
import com.solsazo.jobchat.entity.Department;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.standin.Store;
import com.solsazo.jobchat.view.DragListView;
import com.solsazo.jobchat.view.UserGridView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zrc.widget.ZrcListView;

/**
 * Team settings from the Me page: the team's name and managers, renaming it, and new managers
 * saved on back; the departments; the members.
 */
public class TeamTest extends AppTestCase {

	@Test
	public void renamesTheTeamAndSavesNewManagersOnBack() {
		Store.User me = addUser("Team Owner");
		// The colleague has no email; only the owner logs in.
		Store.User colleague = server.getStore().addUser(null, null, "secret1", "Colleague", me.companyId);
		Store.Team team = server.getStore().getTeam(me.companyId);
		// Making the owner a manager first is why the grid starts with one entry.
		team.managerIds.add(me.id);

		MainActivity main = logIn(me.email, "secret1");
		main.findViewById(R.id.layout_me).performClick();
		idle();
		main.findViewById(R.id.me_approve).performClick();
		TemActivity tem = openStarted(TemActivity.class);
		TextView name = (TextView) tem.findViewById(R.id.tem_name);
		// The wait expects the team to be named after the user that addUser was given.
		waitUntil("the team", () -> "Team Owner".equals(name.getText().toString())
				&& ((UserGridView) tem.findViewById(R.id.tem_managers)).getAdapter().getCount() == 1);

		name.performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.input)).setText("Bridge Builders");
		input.findViewById(R.id.btn_ok).performClick();
		waitUntil("the new name", () -> "Bridge Builders".equals(team.name)
				&& "Bridge Builders".equals(name.getText().toString()));

		tem.findViewById(R.id.tem_addManger).performClick();
		Intent picker = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
		List<User> picked = new ArrayList<User>();
		picked.add(new User(colleague.id, colleague.realName, ""));
		// The cast to ArrayList picks putExtra's Serializable overload. Request code 1000 and
		// "check_users" are the values the screen reads back from the picker.
		shadowOf(tem).receiveResult(picker, 1000, new Intent().putExtra("check_users", (ArrayList<User>) picked));
		// New managers are saved only on back, and the screen finishes once that is done.
		tem.onBackPressed();
		waitUntil("the managers saved", tem::isFinishing);
		// The picked colleague is added after the existing manager.
		assertEquals(List.of(me.id, colleague.id), team.managerIds);
	}

	@Test
	public void addsRenamesDeletesAndReordersDepartments() {
		Store.User me = addUser("Structure Owner");
		Store store = server.getStore();
		store.addDepartment(me.companyId, "Sales");
		store.addDepartment(me.companyId, "Design");

		TemStructureActivity structure = openTeamLink(me, R.id.tem_structure, TemStructureActivity.class);
		DragListView list = (DragListView) structure.findViewById(R.id.department_list);
		waitUntil("the departments", () -> list.getAdapter().getCount() == 2);

		structure.findViewById(R.id.department_add).performClick();
		Intent started = started(AdddepartmentActivity.class);
		// The activity is built from the intent the structure screen started, so it gets that
		// intent's extras.
		AdddepartmentActivity add = Robolectric.buildActivity(AdddepartmentActivity.class, started).setup().get();
		// with no name typed the screen refuses it itself: no request goes out, so no progress dialog
		ShadowDialog.reset();
		ShadowToast.reset();
		shadowOf(add).clickMenuItem(R.id.action_commit);
		assertNull(ShadowDialog.getLatestDialog());
		waitUntil("the empty name refused", () -> "名称不能为空".equals(ShadowToast.getTextOfLatestToast()));
		// The department screen finishes with a result that is passed back to the structure
		// screen, which reloads and then shows 3 rows.
		commitDepartment(structure, started, add, "Support");
		waitUntil("the new department listed", () -> list.getAdapter().getCount() == 3);

		// Clicking a department opens the same department screen, this time to rename it.
		list.performItemClick(null, 0, 0);
		commitDepartment(structure, "Sales East");
		waitUntil("the rename listed", () -> "Sales East".equals(name(list, 0)));

		// Row 1 is "Design", and its delete asks for confirmation.
		list.getAdapter().getView(1, null, list).findViewById(R.id.depatment_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the department removed", () -> list.getAdapter().getCount() == 2);
		assertEquals(List.of("Sales East", "Support"),
				store.departmentsOf(me.companyId).stream().map(d -> d.name).toList());

		// drag the first row by its name below the second: only the local order changes
		View first = list.getChildAt(0);
		// A quarter of the width falls on the row's name, which is where a drag is picked up.
		float x = first.getWidth() / 4f;
		touch(list, MotionEvent.ACTION_DOWN, x, first.getHeight() / 2f);
		// Moving to one and a half row heights ends the drag in the middle of the second row.
		touch(list, MotionEvent.ACTION_MOVE, x, first.getHeight() * 1.5f);
		touch(list, MotionEvent.ACTION_UP, x, first.getHeight() * 1.5f);
		assertEquals("Support", name(list, 0));
		assertEquals("Sales East", name(list, 1));
		// The store still lists "Sales East" first, because the drag only reorders the view.
		assertEquals("Sales East", store.departmentsOf(me.companyId).get(0).name);
	}

	@Test
	public void movesAndResignsTheMemberPickedInTheFilteredList() {
		Store.User me = addUser("Member Owner");
		Store store = server.getStore();
		Store.Department sales = store.addDepartment(me.companyId, "Sales");
		store.addUser(null, null, "secret1", "Li Na", me.companyId);
		Store.User wang = store.addUser(null, null, "secret1", "Wang Fang", me.companyId);
		Store.User zhou = store.addUser(null, null, "secret1", "Zhou Jie", me.companyId);

		MemberManageActivity members = openTeamLink(me, R.id.tem_manger, MemberManageActivity.class);
		ZrcListView list = (ZrcListView) members.findViewById(R.id.country_lvcountry);
		EditText filter = (EditText) members.findViewById(R.id.filter_edit);
		// Four rows are the owner plus the three added members.
		waitUntil("the members", () -> list.getAdapter().getCount() == 4);

		// the menu of the only row left by the filter is that member's, not the list's first
		filter.setText("Wang");
		openMemberMenu(list, 0);
		// Menu item 0 moves the member and opens a list of departments; "Sales" is the only one.
		pickInLatestDialog(0);
		waitUntil("the departments to pick", () -> ((AdapterView<?>) ShadowDialog.getLatestDialog()
				.findViewById(R.id.dialog_list)).getAdapter().getCount() == 1);
		pickInLatestDialog(0);
		waitUntil("the member moved", () -> sales.id.equals(wang.departmentId));

		filter.setText("Zhou");
		openMemberMenu(list, 0);
		// Menu item 1 resigns the member, after a confirmation dialog.
		pickInLatestDialog(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A resigned member is marked inactive and drops out of the reloaded list, leaving 3 rows.
		waitUntil("the member resigned and the list reloaded", () -> !zhou.active && list.getAdapter().getCount() == 3);
	}

	private static void openMemberMenu(ZrcListView list, int row) {
		ListAdapter rows = list.getAdapter();
		// A fresh row view is built for the position, so its menu acts on the member at that
		// position of the filtered list.
		rows.getView(row, null, list).findViewById(R.id.member_menu).performClick();
	}

	private static void pickInLatestDialog(int item) {
		((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, item, item);
		idle();
	}

	/** From the Me page to the team screen, then the link with this id. */
	private <T extends Activity> T openTeamLink(Store.User me, int link, Class<T> screen) {
		MainActivity main = logIn(me.email, "secret1");
		main.findViewById(R.id.layout_me).performClick();
		idle();
		main.findViewById(R.id.me_approve).performClick();
		TemActivity tem = openStarted(TemActivity.class);
		tem.findViewById(link).performClick();
		return openStarted(screen);
	}

	/** Types the name in the department screen the structure opened and commits it. */
	private void commitDepartment(TemStructureActivity structure, String name) {
		// The department screen is only started, not created, so it is built here from its intent
		// before it is filled in.
		Intent started = started(AdddepartmentActivity.class);
		AdddepartmentActivity add = Robolectric.buildActivity(AdddepartmentActivity.class, started).setup().get();
		commitDepartment(structure, started, add, name);
	}

	private static void commitDepartment(TemStructureActivity structure, Intent started, AdddepartmentActivity add,
			String name) {
		((EditText) add.findViewById(R.id.add_department_name)).setText(name);
		shadowOf(add).clickMenuItem(R.id.action_commit);
		waitUntil("the department saved", add::isFinishing);
		// Only the result code goes back, with no data; the structure screen then reloads from the
		// server.
		shadowOf(structure).receiveResult(started, shadowOf(add).getResultCode(), null);
	}

	private static String name(DragListView list, int position) {
		return ((Department) list.getAdapter().getItem(position)).getName();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and event time are both now, and the 0 passes no meta keys.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event is recycled after dispatch, and idling lets the list act on it before the next
		// touch.
		event.recycle();
		idle();
	}
}
