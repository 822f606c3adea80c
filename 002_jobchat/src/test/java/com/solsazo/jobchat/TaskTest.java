/*
 * Drives a matter's task screens through their views against the server's store, then checks both
 * the store's fields and the messages sent to the matter's room. Most tests seed users, a matter
 * and tasks in the store and log in. openTasks then opens the matter's progress tab and leaves the
 * screen in the hub field. openTask, popups, dialogs and the result hand-offs all act on that hub.
 * Results from child screens are passed back by hand with receiveResult, pairing each with the
 * intent that was started for it. Task and comment rows are built fresh through their adapters, so
 * each check sees a new binding.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.MatterActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.activity.ProjectProgressActivity;
import com.solsazo.jobchat.activity.ProjectTaskCommentActivity;
import com.solsazo.jobchat.activity.ProjectTaskRepeatChoiceActivity;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.entity.ProjectTaskInfo;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.standin.Store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zrc.widget.ZrcListView;

public class TaskTest extends AppTestCase {

	/**
	 * Set by openTasks, or by the ended-matter test itself. It must be set before openTask results
	 * are delivered or the hub's views are read.
	 */
	private ProjectCommunicationActivity hub;

	/** Logs in, opens the only matter from the home list and waits for its task list. */
	private ZrcListView openTasks(Store.User user, Store.Matter matter, int tasks) {
		MainActivity main = logIn(user.email, "secret1");
		// Clicking waits until the service's matter list holds exactly this one matter, so
		// position 1 is the seeded matter.
		waitUntil("the matter in the list", () -> JobChatService.matters.size() == 1
				&& matter.roomId.equals(JobChatService.matters.get(0).getRoom_id()));
		((ZrcListView) main.findViewById(R.id.matter_list)).performItemClick(null, 1, 1);
		hub = openStarted(ProjectCommunicationActivity.class);
		hub.findViewById(R.id.tv_project_tab_progress).performClick();
		ZrcListView list = (ZrcListView) hub.findViewById(R.id.lv_projectProgress_content);
		// With tasks, the adapter holds one extra row after them; for 2 tasks that is count 3,
		// with the summary at index 2. An empty list has no extra row, so 0 tasks means count 0.
		waitUntil(tasks + " tasks", () -> adapter(list).getCount() == (tasks == 0 ? 0 : tasks + 1));
		return list;
	}

	private static ListAdapter adapter(ZrcListView list) {
		// When the list wraps its adapter with header rows, the inner adapter is returned so that
		// indexes count tasks from 0; otherwise the adapter is used as is.
		ListAdapter a = list.getAdapter();
		return a instanceof android.widget.HeaderViewListAdapter
				? ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static String name(ZrcListView list, int i) {
		// Valid only for task indexes; the summary row after them is not a ProjectTaskInfo.
		return ((ProjectTaskInfo) adapter(list).getItem(i)).getName();
	}

	/** The row view of task i, as the list binds it. */
	private static View row(ZrcListView list, int i) {
		// A null convertView makes the adapter bind a new row on every call, which is how the test
		// repeats a bind as scrolling would.
		return adapter(list).getView(i, null, list);
	}

	/** Presses a row's check box as a finger would. */
	private static void press(View row, int id) {
		CheckBox box = (CheckBox) row.findViewById(id);
		box.setPressed(true);
		box.performClick();
	}

	/** The task messages sent to the matter's room. */
	private static ChatMessageBody lastTaskMessage(Store.Matter matter) {
		// All logged messages are scanned in order, and the last one sent to the room whose body
		// has type "task" is kept. The result is null while none has arrived, which the callers
		// wait on.
		ChatMessageBody last = null;
		for (Store.LoggedMessage m : server.getStore().getMessages()) {
			if (matter.roomId.equals(m.to) && "task".equals(new ChatMessageBody(m.body).getType())) {
				last = new ChatMessageBody(m.body);
			}
		}
		return last;
	}

	private static void typeTaskName(String name) {
		// The task name is typed into the newest alert dialog, so the add-task dialog must be the
		// latest one shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_alert_dialog_content)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void theListIsSortedByStarCountsDoneTasksAndCreatesATaskWithAChatMessage() {
		Store.User user = addUser("王五");
		Store.Matter matter = server.getStore().addMatter("季度计划", user.id);
		// Times are epoch seconds, the same unit later tests multiply by 1000. With both ends set,
		// the duration text joins two dates with "至".
		matter.beginTime = "1700000000";
		matter.endTime = "1800000000";
		// A status of "0" marks the task done, the value that completing a task writes in the test
		// below.
		server.getStore().addTask(matter.roomId, "写提纲", user.id, null).status = "0";
		// A level of "1" is a star, the value the star box writes in the test below. The starred
		// task is expected first even though it was added second.
		server.getStore().addTask(matter.roomId, "订会场", user.id, null).level = "1";
		ZrcListView list = openTasks(user, matter, 2);
		assertEquals("订会场", name(list, 0));
		// Index 2 is the summary row after the two tasks, and it counts the one done task.
		assertTrue(shows(row(list, 2), "已完成1个"));
		// Scrolling binds the done task's row again; the footer still counts it once.
		row(list, 1);
		assertTrue(shows(row(list, 2), "已完成1个"));
		assertTrue(((TextView) hub.findViewById(R.id.tv_projectprogress_duration)).getText().toString().contains("至"));

		hub.findViewById(R.id.rl_projectProgress_addTask).performClick();
		// An empty name is refused with a toast and creates no task.
		typeTaskName("");
		assertEquals("请输入任务名称", ShadowToast.getTextOfLatestToast());
		typeTaskName("发通知");
		// Three tasks in the store make 4 adapter rows: the tasks plus the summary row.
		waitUntil("the new task", () -> matter.tasks.size() == 3 && adapter(list).getCount() == 4);
		waitUntil("the task message", () -> lastTaskMessage(matter) != null);
		assertEquals("发通知", lastTaskMessage(matter).getSubject());
		// The new task is the third in the matter's list, and the chat message carries its id.
		assertEquals(matter.tasks.get(2).id, lastTaskMessage(matter).getTaskId());
		assertEquals("王五创建了一个任务", lastTaskMessage(matter).getBody());
	}

	@Test
	public void anEndedMatterTakesNoNewTask() {
		Store.User user = addUser("王五");
		Store.Matter matter = server.getStore().addMatter("季度计划", user.id);
		// A matter status of "0" marks it ended. Tasks use the same value to mean done.
		matter.status = "0";
		server.getStore().addTask(matter.roomId, "写提纲", user.id, null);
		MainActivity main = logIn(user.email, "secret1");
		// The ended matter is reached through the Me page's own matter list rather than the home
		// list, where openTasks waits for it.
		main.findViewById(R.id.me_matter).performClick();
		ZrcListView mine = (ZrcListView) openStarted(MatterActivity.class).findViewById(R.id.matter_list);
		waitUntil("the ended matter", () -> mine.getAdapter().getCount() == 1);
		// This list is clicked at position 0, without the home list's one-row offset.
		mine.performItemClick(null, 0, 0);
		hub = openStarted(ProjectCommunicationActivity.class);
		hub.findViewById(R.id.rl_projectProgress_addTask).performClick();
		// Idling lets the click's toast and the hiding of the add button take effect before they
		// are checked.
		idle();
		assertEquals("事项已结束,请查看聊天记录", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, hub.findViewById(R.id.rl_projectProgress_addTask).getVisibility());
		// Its tasks can no longer be completed, not even by their creator.
		ZrcListView list = (ZrcListView) hub.findViewById(R.id.lv_projectProgress_content);
		// Count 2 is the one task plus its summary row.
		waitUntil("the task", () -> adapter(list).getCount() == 2);
		assertFalse(row(list, 0).findViewById(R.id.cb_item_project_progress_complete).isEnabled());
	}

	@Test
	public void onlyTheCreatorOrAssigneeCompletesAndAnyMemberStars() {
		Store.User user = addUser("王五");
		// The second user shares the first user's company, and both are put in the matter.
		Store.User other = server.getStore().addUser("o" + user.email, "", "secret1", "赵六", user.companyId);
		Store.Matter matter = server.getStore().addMatter("季度计划", user.id, other.id);
		Store.Task mine = server.getStore().addTask(matter.roomId, "写提纲", user.id, null);
		Store.Task theirs = server.getStore().addTask(matter.roomId, "订会场", other.id, null);
		ZrcListView list = openTasks(user, matter, 2);
		// Row 0 is the logged-in user's own task, so it can be completed. Row 1 was created by the
		// other member with no assignee, so its box is disabled.
		assertTrue(row(list, 0).findViewById(R.id.cb_item_project_progress_complete).isEnabled());
		assertFalse(row(list, 1).findViewById(R.id.cb_item_project_progress_complete).isEnabled());

		press(row(list, 0), R.id.cb_item_project_progress_complete);
		waitUntil("the task done", () -> "0".equals(mine.status));
		waitUntil("the done message", () -> lastTaskMessage(matter) != null);
		assertEquals("被王五设为完成", lastTaskMessage(matter).getBody());

		// Starring is allowed on row 1 even though its completion box is disabled.
		press(row(list, 1), R.id.cb_item_project_progress_stick);
		waitUntil("the star", () -> "1".equals(theirs.level));
		// Once starred, the other member's task moves above the done one.
		waitUntil("the starred task on top", () -> "订会场".equals(name(list, 0)));
		assertEquals("1", theirs.level);
	}

	/** Taps task row i and waits for its edit popup (act 631). */
	private View openTask(ZrcListView list, int i) {
		// The index is shifted by one for the header position at the list's top.
		list.performItemClick(null, i + 1, i + 1);
		waitUntil("the edit popup", () -> shadowOf(app).getLatestPopupWindow() != null
				&& shadowOf(app).getLatestPopupWindow().isShowing());
		// The popup's content view holds the edit fields, which the tests below find by id.
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	@Test
	public void theEditPopupTicksAnIndicatorSavesTheTaskAndDeletesIt() {
		Store.User user = addUser("王五");
		Store.User other = server.getStore().addUser("o" + user.email, "", "secret1", "赵六", user.companyId);
		Store.Matter matter = server.getStore().addMatter("季度计划", user.id, other.id);
		Store.Task task = server.getStore().addTask(matter.roomId, "写提纲", user.id, null);
		// The benchmark becomes the popup's first indicator check box.
		Store.Benchmark draft = server.getStore().addBenchmark(task, "初稿");
		ZrcListView list = openTasks(user, matter, 1);
		View popup = openTask(list, 0);
		assertTrue(shows(popup, "写提纲"));

		// The indicator boxes are added in benchmark order, so child 0 is "初稿".
		CheckBox indicator = (CheckBox) ((ViewGroup) popup.findViewById(R.id.ll_edit_task_indicators)).getChildAt(0);
		assertEquals("初稿", indicator.getText().toString());
		indicator.performClick();
		// Ticking an indicator sets the benchmark's status to "1" without pressing save.
		waitUntil("the indicator ticked", () -> "1".equals(draft.status));

		popup.findViewById(R.id.tv_edit_task_assignee).performClick();
		User picked = new User();
		picked.setUserId(other.id);
		picked.setRealName(other.realName);
		ArrayList<User> users = new ArrayList<User>();
		users.add(picked);
		// The picker is started for a result. Its answer, request code 1000 with the chosen users
		// under "check_users", is handed to the hub by hand.
		shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivity(), 1000,
				new Intent().putExtra("check_users", users));
		assertTrue(shows(popup, "负责人: 赵六"));
		popup.findViewById(R.id.tv_edit_task_end_time).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 0 is January and the date is 2030-01-15.
		picker.updateDate(2030, 0, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shows(popup, "截止时间: 2030-01-15"));
		((EditText) popup.findViewById(R.id.et_edit_task_indicator)).setText("定稿");
		((EditText) popup.findViewById(R.id.et_edit_task_info)).setText("先写三章");
		popup.findViewById(R.id.bt_edit_task_save).performClick();
		// The act writes the indicators after the info, under the store's lock.
		waitUntil("the task saved", () -> {
			synchronized (server.getStore()) {
				return "先写三章".equals(task.info);
			}
		});
		assertEquals(other.id, task.assignerId);
		// The stored end time is in seconds; multiplying by 1000 gives a Date that is formatted in
		// the default time zone.
		assertEquals("2030-01-15", new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(task.endTime) * 1000)));
		assertEquals("初稿,定稿", task.benchmarks.get(0).title + "," + task.benchmarks.get(1).title);

		// The popup is opened again for the delete.
		popup = openTask(list, 0);
		popup.findViewById(R.id.bt_edit_task_delete).performClick();
		// Deleting the only task leaves no summary row, so the adapter count drops to 0.
		waitUntil("the task deleted", () -> matter.tasks.isEmpty() && adapter(list).getCount() == 0);
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void repeatDaysComeBackFromTheirScreenAndAreSaved() {
		Store.User user = addUser("王五");
		Store.Matter matter = server.getStore().addMatter("季度计划", user.id);
		Store.Task task = server.getStore().addTask(matter.roomId, "周报", user.id, null);
		View popup = openTask(openTasks(user, matter, 1), 0);
		popup.findViewById(R.id.tv_edit_task_repeat).performClick();
		// The intent started for a result is kept so the repeat screen's answer can be paired with
		// it.
		Intent started = shadowOf(hub).getNextStartedActivityForResult().intent;
		ProjectTaskRepeatChoiceActivity repeat = openStarted(ProjectTaskRepeatChoiceActivity.class);
		for (int id : new int[] { R.id.rl_project_task_repeat_choice_monday,
				R.id.rl_project_task_repeat_choice_wednesday, R.id.rl_project_task_repeat_choice_sunday }) {
			repeat.findViewById(id).performClick();
		}
		shadowOf(repeat).clickMenuItem(R.id.menu_project_task_repeat_choice_complete);
		shadowOf(hub).receiveResult(started, shadowOf(repeat).getResultCode(), shadowOf(repeat).getResultIntent());
		// Days are numbered from Monday as 1 to Sunday as 7, so Monday, Wednesday and Sunday read
		// "1,3,7".
		assertTrue(shows(popup, "重复: 1,3,7"));
		popup.findViewById(R.id.bt_edit_task_save).performClick();
		waitUntil("the repeat days saved", () -> "1,3,7".equals(task.checkWeek));
	}

	/** Picks a day in the date dialog that the view opens. */
	private static void pickDate(View view, int year, int month, int day) {
		// The view's click must open a DatePickerDialog, since the newest dialog is cast to one.
		view.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void theMatterDatesAreSavedAndAnnouncedInTheChat() {
		Store.User user = addUser("王五");
		Store.Matter matter = server.getStore().addMatter("季度计划", user.id);
		server.getStore().addTask(matter.roomId, "写提纲", user.id, null);
		openTasks(user, matter, 1);
		// Tapping the title starts the dates screen for a result.
		hub.findViewById(R.id.rl_projectProgress_title).performClick();
		Intent started = shadowOf(hub).getNextStartedActivityForResult().intent;
		ProjectProgressActivity dates = openStarted(ProjectProgressActivity.class);
		pickDate(dates.findViewById(R.id.rl_projectProgress_beginTime), 2030, 0, 15);
		// An end of 2030-01-10 comes before the 2030-01-15 begin, so it is refused with the hint
		// toast.
		pickDate(dates.findViewById(R.id.rl_projectProgress_endTime), 2030, 0, 10);
		assertEquals(hub.getString(R.string.project_progress_time_hint), ShadowToast.getTextOfLatestToast());
		// Month 1 is February, so the range becomes 2030-01-15 to 2030-02-15.
		pickDate(dates.findViewById(R.id.rl_projectProgress_endTime), 2030, 1, 15);
		// The menu item with id 2 saves, and the screen finishes once the store has the dates.
		shadowOf(dates).clickMenuItem(2);
		waitUntil("the dates saved", dates::isFinishing);
		assertEquals("2030-01-15", new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(matter.beginTime) * 1000)));

		shadowOf(hub).receiveResult(started, shadowOf(dates).getResultCode(), shadowOf(dates).getResultIntent());
		assertTrue(shows(hub.findViewById(R.id.rl_projectProgress_title), "2030-01-15至2030-02-15"));
		// After the dates come back, the hub sets its own result code to 1106.
		assertEquals(1106, shadowOf(hub).getResultCode());
		waitUntil("the dates message", () -> server.getStore().getMessages().stream().anyMatch(m -> matter.roomId.equals(m.to)
				&& "王五将事项时间设置为:2030-01-15到2030-02-15".equals(new ChatMessageBody(m.body).getBody())));
	}

	/** Taps the delete button of comment row i's swipe menu. */
	private static void swipeDelete(ListView list, int i) {
		// The row is built fresh. Its child 1 is the swipe menu, and that menu's child 0 is the
		// delete button.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
		idle();
	}

	@Test
	public void commentsArePostedAndOnlyTheSenderOrMatterCreatorDeletesThem() {
		Store.User user = addUser("王五");
		Store.User other = server.getStore().addUser("o" + user.email, "", "secret1", "赵六", user.companyId);
		// The other user creates the matter, so the logged-in user is only a member and the sender
		// of their own comments.
		Store.Matter matter = server.getStore().addMatter("季度计划", other.id, user.id);
		Store.Task task = server.getStore().addTask(matter.roomId, "写提纲", user.id, null);
		// A small date makes the older comment sort below newer ones.
		server.getStore().addTaskComment(task, other.id, "请尽快").date = "1000";
		View popup = openTask(openTasks(user, matter, 1), 0);
		popup.findViewById(R.id.bt_edit_task_comment).performClick();
		ProjectTaskCommentActivity comments = openStarted(ProjectTaskCommentActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.lv_project_task_comment);
		waitUntil("the comment", () -> list.getAdapter().getCount() == 1);

		((EditText) comments.findViewById(R.id.et_project_task_comment_content)).setText("今天写完");
		comments.findViewById(R.id.bt_project_task_comment).performClick();
		waitUntil("the posted comment", () -> task.comments.size() == 2 && list.getAdapter().getCount() == 2);
		// Newest comments are listed first, so row 1 is the other user's comment, which this user
		// can't delete.
		swipeDelete(list, 1);
		assertEquals("这不是你评论的内容,不能删除", ShadowToast.getTextOfLatestToast());
		swipeDelete(list, 0);
		// Deleting one's own comment asks for confirmation first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the own comment deleted", () -> task.comments.size() == 1 && list.getAdapter().getCount() == 1);
		assertEquals("请尽快", task.comments.get(0).content);

		comments.onBackPressed();
		// Going back sets the result code to 1109.
		assertEquals(1109, shadowOf(comments).getResultCode());
	}

	@Test
	public void twoCommentsDeletedInQuickSuccessionEachTakeTheirOwnRow() {
		Store.User user = addUser("王五");
		Store.Matter matter = server.getStore().addMatter("季度计划", user.id);
		Store.Task task = server.getStore().addTask(matter.roomId, "写提纲", user.id, null);
		// Dates 3000, 2000 and 1000 list the comments as "一", "二", "三", newest first.
		server.getStore().addTaskComment(task, user.id, "一").date = "3000";
		server.getStore().addTaskComment(task, user.id, "二").date = "2000";
		server.getStore().addTaskComment(task, user.id, "三").date = "1000";
		openTask(openTasks(user, matter, 1), 0).findViewById(R.id.bt_edit_task_comment).performClick();
		ProjectTaskCommentActivity comments = openStarted(ProjectTaskCommentActivity.class);
		ListView list = (ListView) comments.findViewById(R.id.lv_project_task_comment);
		waitUntil("the comments", () -> list.getAdapter().getCount() == 3);

		// The first delete is confirmed and the second row's delete pressed before any reply.
		swipeDelete(list, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Row 1 is still "二" while the first delete is unanswered. Removing "一" and "二" must leave
		// "三", so the two deletes don't both hit one shifted row.
		swipeDelete(list, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("both deleted", () -> task.comments.size() == 1 && list.getAdapter().getCount() == 1);
		assertEquals("三", task.comments.get(0).content);
		assertTrue(shows(list.getAdapter().getView(0, null, list), "三"));
	}
}
