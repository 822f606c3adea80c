/*
 * Checks the profile screen reached from the Me page, avatar picking and upload, the Me page's row
 * navigation, and a chat mention that leads to a member page, a task and back to the chat. Each
 * test logs in as a freshly added user and acts through views, dialogs and Robolectric shadows. It
 * then reads the server store and the app's saved Account values, so every change is confirmed on
 * both sides. Polling waits cover asynchronous server replies, and idle() flushes the main looper
 * before toasts are read.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solsazo.jobchat.activity.CollectMsgActivity;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.MatterActivity;
import com.solsazo.jobchat.activity.PersonalCenterActivity;
import com.solsazo.jobchat.activity.PersonalDataActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.activity.SettingActivity;
import com.solsazo.jobchat.activity.TemActivity;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.standin.Store;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ProfileTest extends AppTestCase {

	/** From the Me page to the profile screen, shown from the act-209 profile form. */
	private PersonalCenterActivity openProfile(MainActivity main, String realName) {
		// The profile fields arrive from a server reply, so the helper waits until the name view
		// shows the expected real name before returning the screen.
		main.findViewById(R.id.ll_user_message).performClick();
		PersonalCenterActivity pc = openStarted(PersonalCenterActivity.class);
		waitUntil("the profile form", () -> realName.equals(text(pc, R.id.user_name)));
		return pc;
	}

	/**
	 * Throws ClassCastException if the id does not belong to a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only the latest dialog is reached, so this must follow the row click that opened the input
	 * dialog.
	 */
	private static void typeInDialog(String value) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText(value);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void editsTheProfileAndBackSavesIt() {
		Store.User user = addUser("李四");
		MainActivity main = logIn(user.email, "secret1");
		PersonalCenterActivity pc = openProfile(main, "李四");
		assertEquals(user.email, text(pc, R.id.user_email));
		// A new user shows this gender label; the later pick at list position 1 switches it.
		assertEquals("男", text(pc, R.id.user_gender));

		pc.findViewById(R.id.layout_name).performClick();
		typeInDialog("王五");
		pc.findViewById(R.id.layout_position).performClick();
		typeInDialog("经理");
		pc.findViewById(R.id.layout_gender).performClick();
		ListView genders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		// The label changes as soon as the item is picked, before any save, so edits are held on
		// the screen until back is pressed.
		genders.performItemClick(genders.getChildAt(1), 1, 1);
		assertEquals("女", text(pc, R.id.user_gender));

		// Pressing back triggers the save. The screen finishes only after the server reply, and
		// the store's user then holds the new name, position and sex code "1" for the second
		// gender entry.
		pc.onBackPressed();
		waitUntil("the profile saved", pc::isFinishing);
		assertEquals("王五", user.realName);
		assertEquals("经理", user.position);
		assertEquals("1", user.sex);
		// Account, the app's local copy of the login data, is refreshed in a separate step after
		// the save, so it needs its own wait.
		waitUntil("the login form refreshed", () -> "王五".equals(Account.getRealName(app)));
		((android.support.v4.app.Fragment) ReflectionHelpers.getField(main, "meFragment")).onStart();
		assertEquals("王五", text(main, R.id.me_realName));
	}

	@Test
	public void aNameOverTenCharactersIsRefused() {
		Store.User user = addUser("李四");
		PersonalCenterActivity pc = openProfile(logIn(user.email, "secret1"), "李四");
		pc.findViewById(R.id.layout_name).performClick();
		// The input is eleven characters, one past the limit of ten, so a toast is shown and the
		// name view keeps its old value.
		typeInDialog("一二三四五六七八九十十");
		idle();
		assertEquals("姓名不能超过十个字符", ShadowToast.getTextOfLatestToast());
		assertEquals("李四", text(pc, R.id.user_name));
		// Nothing changed, so back finishes the screen at once and the store keeps the old name.
		pc.onBackPressed();
		assertTrue(pc.isFinishing());
		assertEquals("李四", user.realName);
	}

	@Test
	public void aPictureFromTheGalleryIsCroppedAndUploadedAsTheAvatar() throws Exception {
		Store.User user = addUser("李四");
		PersonalCenterActivity pc = openProfile(logIn(user.email, "secret1"), "李四");
		// Choosing the gallery item starts a chooser for result. The wrapped gallery intent
		// carries an EXTRA_OUTPUT file URI, and the test must write a real image there as a picker
		// would.
		pc.onContextItemSelected(new RoboMenuItem(R.id.photo_pick_photo));
		ShadowActivity shadow = shadowOf(pc);
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		Uri out = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(new File(out.getPath()))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		// Returning the picked file makes the screen start the system crop action. The crop result
		// hands the cropped bitmap back in the "data" extra.
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(out));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadow.receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

		// The upload ends with the success toast. The store's avatar then points at the local HTTP
		// server, and Account picks up the new value after a further async step.
		waitUntil("the upload", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(user.avatar, user.avatar.startsWith("http://127.0.0.1:"));
		waitUntil("the new avatar in the settings", () -> user.avatar.equals(Account.getUserIcon(app)));
	}

	@Test
	public void theMePageRowsOpenTheirScreens() {
		Store.User user = addUser("李四");
		MainActivity main = logIn(user.email, "secret1");
		// rows and screens are parallel arrays: a tap on rows[i] must start screens[i]. Each check
		// consumes the next intent in the app-wide started queue.
		int[] rows = { R.id.user_icon, R.id.me_collect, R.id.me_matter, R.id.me_approve, R.id.me_setting };
		Class<?>[] screens = { PersonalCenterActivity.class, CollectMsgActivity.class, MatterActivity.class,
				TemActivity.class, SettingActivity.class };
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aMentionInTheChatOpensTheMemberWhoGetsATaskThatTheChatOpens() throws Exception {
		Store.User me = addUser("李四");
		// The member shares the user's company and gets an e-mail and phone made unique by the
		// user's id.
		Store.User member = server.getStore().addUser("member" + me.id + "@example.com", "138" + me.id, "secret1",
				"赵六", me.companyId);
		Store.Matter matter = server.getStore().addMatter("季度计划", me.id, member.id);
		// A group-chat message is logged on the server before login, so it arrives as history in
		// the matter's room, dated one minute back.
		Store.LoggedMessage mention = new Store.LoggedMessage();
		mention.type = "groupchat";
		mention.to = matter.roomId;
		mention.from = me.id;
		// body() builds the payload with the mention text and the mentioned member's id, which the
		// chat turns into a link.
		mention.body = body("m" + me.id, "@赵六 看一下", me, member.id);
		mention.time = System.currentTimeMillis() - 60000;
		server.getStore().logMessage(mention);
		MainActivity main = logIn(me.email, "secret1");
		ProjectCommunicationActivity chat = openChat(main, matter);
		waitUntil("the mention in the chat", () -> shows(chat, "@赵六 看一下"));

		ListView list = (ListView) chat.findViewById(R.id.lv_communication_chat_content);
		// Row 1 is taken as the mention. The first URLSpan in its text is clicked directly, as a
		// tap on the link would do.
		TextView content = (TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.tv_item_communication_content);
		((android.text.Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class)[0].onClick(content);
		// Resolving the started intent through the package manager proves the link lands on
		// PersonalDataActivity.
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(PersonalDataActivity.class.getName(),
				app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

		// Robolectric does not launch started intents, so the page is built by hand from the link
		// intent. It must not finish, and it must show the member's name and e-mail.
		PersonalDataActivity page = Robolectric.buildActivity(PersonalDataActivity.class, link).setup().get();
		assertFalse(page.isFinishing());
		assertEquals("赵六", text(page, R.id.tv_personal_data_leaguer_name));
		assertEquals(member.email, text(page, R.id.tv_personal_data_email_name));

		// The positive button of the alert dialog sends the task to the server.
		page.findViewById(R.id.bt_personal_data_allocate_task).performClick();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_alert_dialog_content)).setText("写周报");
		((Button) dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)).performClick();
		String ok = app.getString(R.string.project_progress_fragment_add_task_ok);
		waitUntil("the task created", () -> ok.equals(ShadowToast.getTextOfLatestToast()));
		// The store records the task under the matter, assigned to the member. It also gives the
		// member an inform whose origin is the matter's chat room.
		assertEquals("写周报", matter.tasks.get(0).name);
		assertEquals(member.id, matter.tasks.get(0).assignerId);
		Store.Inform notice = server.getStore().informsOf(member.id, null).get(0);
		assertEquals("新任务", notice.title);
		assertEquals(matter.roomId, notice.originId);

		// The task message in the matter's chat opens the task.
		ProjectCommunicationActivity again = openChat(main, matter);
		// getProjectTaskPostion returns -1 until the task list has loaded. Both that list and the
		// second chat item must be present before a tap can find the task.
		waitUntil("the task message and the task list", () -> shown(again).size() == 2
				&& again.getProjectTaskPostion(matter.tasks.get(0).id) != -1);
		((ListView) again.findViewById(R.id.lv_communication_chat_content)).performItemClick(null, 2, 0);
		waitUntil("the task's edit popup", () -> shadowOf(app).getLatestPopupWindow() != null
				&& shadowOf(app).getLatestPopupWindow().isShowing());
		assertEquals("写周报", ((TextView) shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_edit_task_name)).getText().toString());
	}
}
