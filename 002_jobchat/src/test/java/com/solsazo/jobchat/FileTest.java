/*
 * Exercises sending and managing files in matter and private chats, from the chat's type panel
 * through the server and back into the app's local message database. A send is driven by clicking
 * a panel box and feeding the resulting Intent back as if a picker, camera, recorder or composer
 * answered. The test then polls until the local GroupChatMessage row for that room and type
 * reaches the sent status. The URL in that message's body is then fetched from the server to
 * compare the uploaded bytes. File list and info screens are opened from the chat, and the results
 * the info screens set are handed back to the list by hand.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.solsazo.jobchat.activity.PrivateChatActivity;
import com.solsazo.jobchat.activity.PrivateFileInfoActivity;
import com.solsazo.jobchat.activity.ProjectCommunicationActivity;
import com.solsazo.jobchat.activity.ProjectFileActivity;
import com.solsazo.jobchat.activity.ProjectFileInfoActivity;
import com.solsazo.jobchat.activity.ProjectMsgTextActivity;
import com.solsazo.jobchat.entity.ProjectFile;
import com.solsazo.jobchat.dao.GroupChatMessage;
import com.solsazo.jobchat.entity.ChatMessageBody;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.standin.Store;
import com.solsazo.jobchat.util.FileFromLocalUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class FileTest extends AppTestCase {

	/** Picks a file through the chat's type panel: the box opens the picker, which answers with the file. */
	private static void pick(Activity chat, int box, File f) {
		// The type boxes sit in the panel this button opens, so it is clicked first.
		chat.findViewById(R.id.ib_communication_spread_operation).performClick();
		chat.findViewById(box).performClick();
		// The box's click queued the picker Intent. The result is delivered for that same Intent
		// with the file's URI as data, and idle() lets the chat handle it on the main looper.
		Intent picker = shadowOf(chat).getNextStartedActivity();
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		idle();
	}

	/** The sent message of that type, once the echo marked it sent. */
	private static ChatMessageBody sent(String roomId, String type) {
		// Clearing the session drops entities it already cached, so loadAll reads each row's
		// current send status rather than an older copy.
		JobChatService.daoSession.clear();
		for (GroupChatMessage g : JobChatService.groupChatDao.loadAll()) {
			ChatMessageBody b = new ChatMessageBody(g.getBody());
			// Only rows of the given room whose body type matches and whose send_statu is "1"
			// count. The first such row in loadAll order is returned, and null means none has been
			// marked sent yet.
			if (roomId.equals(g.getGroup_name()) && type.equals(b.getType()) && "1".equals(g.getSend_statu())) {
				return b;
			}
		}
		return null;
	}

	private static byte[] fetch(String url) throws Exception {
		// The URL is the one the server put into the message body, so reading it returns the bytes
		// the server stored.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private File write(String name, byte[] data) throws Exception {
		// Files go under the app's cache dir, and an existing file of the same name is
		// overwritten.
		File f = new File(app.getCacheDir(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void aGalleryPictureIsCompressedAndTheCompressedFileSent() throws Exception {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("周报", me.id);
		ProjectCommunicationActivity chat = openChat(me, m);
		File photo = write("photo.png", new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		// listFiles returns null while the image cache dir does not exist, which the count below
		// treats as zero files.
		File[] before = FileFromLocalUtil.getImageCachePath().listFiles();

		pick(chat, R.id.cb_communication_msg_image, photo);
		waitUntil("the picture's message sent", () -> sent(m.roomId, "img") != null);
		File[] after = FileFromLocalUtil.getImageCachePath().listFiles();
		// The send adds exactly one file to the image cache.
		assertEquals((before == null ? 0 : before.length) + 1, after.length);
		// The newest file by lastModified is taken as the compressed copy. When times are equal,
		// the earlier one in the listing stays.
		File compressed = after[0];
		for (File f : after) {
			if (f.lastModified() > compressed.lastModified()) {
				compressed = f;
			}
		}
		ChatMessageBody b = sent(m.roomId, "img");
		// The message names the compressed file and uploads its bytes, and those bytes differ from
		// the picked photo's.
		assertEquals(compressed.getName(), b.getSubject());
		assertArrayEquals(Files.readAllBytes(compressed.toPath()), fetch(b.getBody()));
		assertFalse(java.util.Arrays.equals(Files.readAllBytes(photo.toPath()), fetch(b.getBody())));
	}

	@Test
	public void aFileOfAnAllowedFormatUnder2MIsSent() throws Exception {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("周报", me.id);
		ProjectCommunicationActivity chat = openChat(me, m);

		pick(chat, R.id.cb_communication_msg_file, write("tool.exe", new byte[] {1}));
		// A .exe file is turned down by its extension with a toast, read right after the idle() at
		// the end of pick.
		assertEquals("不支持.exe格式文件", ShadowToast.getTextOfLatestToast());
		// Exactly 2 * 1024 * 1024 = 2097152 bytes is already refused, so a file of exactly 2M does
		// not pass.
		pick(chat, R.id.cb_communication_msg_file, write("big.pdf", new byte[2 * 1024 * 1024]));
		assertEquals("不支持大于2M文件", ShadowToast.getTextOfLatestToast());

		byte[] data = "%PDF-1.4 plan".getBytes("UTF-8");
		pick(chat, R.id.cb_communication_msg_file, write("plan.pdf", data));
		waitUntil("the file's message sent", () -> sent(m.roomId, "file") != null);
		ChatMessageBody b = sent(m.roomId, "file");
		assertEquals("plan.pdf", b.getSubject());
		// The size is the byte count as text: "%PDF-1.4 plan" is 13 UTF-8 bytes, so the size is
		// "13".
		assertEquals(data.length + "", b.getSize());
		assertArrayEquals(data, fetch(b.getBody()));
	}

	@Test
	public void aCameraPictureIsCompressedAndSent() throws Exception {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("周报", me.id);
		ProjectCommunicationActivity chat = openChat(me, m);
		chat.findViewById(R.id.ib_communication_spread_operation).performClick();
		chat.findViewById(R.id.cb_communication_msg_camera).performClick();

		Intent camera = shadowOf(chat).getNextStartedActivity();
		// The camera Intent names, in EXTRA_OUTPUT, the file the picture must be written to.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The test plays the camera by writing a blank 64 by 48 JPEG to that path. The result
		// carries no data because the picture is already in place.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, "jpg", shot);
		byte[] taken = Files.readAllBytes(shot.toPath());
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

		waitUntil("the picture's message sent", () -> sent(m.roomId, "img") != null);
		ChatMessageBody b = sent(m.roomId, "img");
		// The compressed picture replaces the shot in the same file. The message keeps that name
		// and uploads the file's current bytes, which differ from what was taken.
		assertEquals(shot.getName(), b.getSubject());
		assertArrayEquals(Files.readAllBytes(shot.toPath()), fetch(b.getBody()));
		assertFalse(java.util.Arrays.equals(taken, fetch(b.getBody())));
	}

	/** Holds the recorder down while the microphone gives a clip of that many ms, then lets go. */
	private void record(ProjectCommunicationActivity chat, int ms) throws Exception {
		View button = chat.findViewById(R.id.btn_communication_chat_recorder);
		// ACTION_DOWN on the recorder button starts recording. The fragment's MediaRecorder then
		// holds the output path the clip must be written to.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// communicationFragment and its mediaRecorder are read by reflection, so renaming either
		// field breaks this helper.
		Object fragment = ReflectionHelpers.getField(chat, "communicationFragment");
		File clip = new File(shadowOf((MediaRecorder) ReflectionHelpers.getField(fragment, "mediaRecorder")).getOutputPath());
		// The clip is an AMR header plus one byte of the length, cast down: 200 gives -56, and
		// 1500 gives 1500 - 1280 = 220, stored as -36.
		Files.write(clip.toPath(), new byte[] {'#', '!', 'A', 'M', 'R', '\n', (byte) ms});
		// Registering the clip's URI with that duration lets a MediaPlayer report ms as the clip's
		// length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(ms, 0));
		// ACTION_UP carries eventTime ms, so the press lasted that long. One second of looper time
		// then lets the send run.
		button.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void aVoiceClipIsSentUnlessTooShortAndPlaysFromTheCache() throws Exception {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("周报", me.id);
		ProjectCommunicationActivity chat = openChat(me, m);
		chat.findViewById(R.id.ib_communication_spread_operation).performClick();
		chat.findViewById(R.id.cb_communication_msg_audio).performClick();
		idle();

		// The 200 ms clip is too short; only the 1500 ms clip becomes the voice message, so the
		// matter ends with a single file.
		record(chat, 200);
		record(chat, 1500);
		waitUntil("the clip's message sent", () -> sent(m.roomId, "voice") != null);
		ChatMessageBody b = sent(m.roomId, "voice");
		assertEquals("1500", b.getSize());
		assertArrayEquals(new byte[] {'#', '!', 'A', 'M', 'R', '\n', (byte) 1500}, fetch(b.getBody()));
		assertEquals(1, m.files.size());

		// Tapping the sent clip plays the recorded copy in the audio cache.
		String cached = new File(FileFromLocalUtil.getAudioCachePath(), b.getSubject()).getAbsolutePath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(1500, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created from here on is recorded, so the first one is the player that
		// the tap starts.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ListView list = (ListView) chat.findViewById(R.id.lv_communication_chat_content);
		// The chat list has header views, so the data adapter is the one that the
		// HeaderViewListAdapter wraps.
		ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if ("voice".equals(new ChatMessageBody(((GroupChatMessage) a.getItem(i)).getBody()).getType())) {
				// A fresh row view is built for each voice message and its audio background is
				// tapped. At this point there is only one such message.
				a.getView(i, null, list).findViewById(R.id.iv_item_communication_type_audio_background).performClick();
			}
		}
		assertEquals(DataSource.toDataSource(cached), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// A shorter second clip, started after the first, ends first; a tap on the first then
		// stops the first.
		Thread.sleep(1000); // a recording is named after the second it starts in
		record(chat, 1200);
		List<View> clips = new ArrayList<>();
		// Both clips' cache paths are registered with their message size as the duration, 1500 and
		// 1200, so each player a tap creates knows its clip's length. The rows are rebuilt until
		// two voice messages are listed.
		waitUntil("the second clip listed", () -> {
			clips.clear();
			for (int i = 0; i < a.getCount(); i++) {
				ChatMessageBody v = new ChatMessageBody(((GroupChatMessage) a.getItem(i)).getBody());
				if ("voice".equals(v.getType())) {
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(FileFromLocalUtil.getAudioCachePath(),
							v.getSubject()).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(Integer.parseInt(v.getSize()), 0));
					clips.add(a.getView(i, null, list).findViewById(R.id.iv_item_communication_type_audio_background));
				}
			}
			return clips.size() == 2;
		});
		// Earlier players are dropped, so index 0 is the player of the first tap below.
		players.clear();
		clips.get(0).performClick();
		clips.get(1).performClick();
		// 1300 ms passes the end of the 1200 ms clip but not the end of the 1500 ms clip.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		clips.get(0).performClick();
		// The first clip's player was still running, and the tap on it ends that player, leaving
		// it in END.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	/** The matter's file list, opened from the chat's menu. */
	private ProjectFileActivity openFiles(ProjectCommunicationActivity chat) {
		// The files screen is reached through the chat's menu_matter_file item.
		shadowOf(chat).clickMenuItem(R.id.menu_matter_file);
		return openStarted(ProjectFileActivity.class);
	}

	private static List<String> titles(ProjectFileActivity files) {
		ListView list = (ListView) files.findViewById(R.id.lv_file_list);
		List<String> out = new ArrayList<>();
		// The adapter may still be null before the list loads, which gives an empty list. Items
		// that are not ProjectFile are skipped.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof ProjectFile) {
				out.add(((ProjectFile) list.getAdapter().getItem(i)).getTitle());
			}
		}
		return out;
	}

	@Test
	public void theMattersFilesListAllFilesAndMine() throws Exception {
		Store.User me = addUser("甲");
		Store.User other = addUser("乙");
		// Both users are members, and the other user's file is added straight into the store, so
		// the list mixes uploaders.
		Store.Matter m = server.getStore().addMatter("周报", me.id, other.id);
		server.getStore().addFile(m.roomId, "l1", "other.pdf", "http://x/other.pdf", 3, other.id);
		ProjectCommunicationActivity chat = openChat(me, m);
		pick(chat, R.id.cb_communication_msg_file, write("mine.pdf", new byte[] {1, 2}));
		waitUntil("the file's message sent", () -> sent(m.roomId, "file") != null);

		ProjectFileActivity files = openFiles(chat);
		// The file sent from this chat is listed first.
		waitUntil("the files of act 607", () -> titles(files).size() == 2);
		assertEquals("mine.pdf", titles(files).get(0));
		// The my-files tab keeps only what the logged-in user uploaded. The all-files tab brings
		// both back in the same order.
		files.findViewById(R.id.rb_file_my_file).performClick();
		assertEquals(List.of("mine.pdf"), titles(files));
		files.findViewById(R.id.rb_file_all_file).performClick();
		assertEquals(List.of("mine.pdf", "other.pdf"), titles(files));
	}

	/** Sends a file to the chat and opens the matter's files. */
	private ProjectFileActivity sendAndListFile(Store.User me, Store.Matter m, byte[] data) throws Exception {
		ProjectCommunicationActivity chat = openChat(me, m);
		pick(chat, R.id.cb_communication_msg_file, write("plan.pdf", data));
		waitUntil("the file's message sent", () -> sent(m.roomId, "file") != null);
		ProjectFileActivity files = openFiles(chat);
		// The list is expected to hold only the file just sent, so the matter must start with no
		// files.
		waitUntil("the files of act 607", () -> titles(files).size() == 1);
		return files;
	}

	/** Taps the first file of the list and waits for its info. */
	private ProjectFileInfoActivity openFirst(ProjectFileActivity files) {
		((ListView) files.findViewById(R.id.lv_file_list)).performItemClick(null, 0, 0);
		ProjectFileInfoActivity info = openStarted(ProjectFileInfoActivity.class);
		// The like box's text is filled when the file info arrives, so non-empty text marks the
		// screen as loaded.
		waitUntil("the info of act 644", () -> ((CheckBox) info.findViewById(R.id.cb_project_file_info_zan))
				.getText().length() > 0);
		return info;
	}

	private static void press(android.view.View v) {
		// The view is pressed only while the click runs, as under a finger, and released
		// afterward.
		v.setPressed(true);
		v.performClick();
		v.setPressed(false);
	}

	@Test
	public void theUploaderLikesCommentsRenamesAndDeletesAFile() throws Exception {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("周报", me.id);
		ProjectFileActivity files = sendAndListFile(me, m, new byte[2048]);
		ProjectFileInfoActivity info = openFirst(files);
		Store.MatterFile f = m.files.get(0);
		ImageView icon = (ImageView) info.findViewById(R.id.iv_project_file_info_file_icon);
		// The .pdf extension selects the big PDF icon, and 2048 bytes show as 2048 / 1024 =
		// "2.0kb".
		assertEquals(R.drawable.msg_type_file_pdf_bigimage, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("2.0kb", ((TextView) info.findViewById(R.id.tv_project_file_info_file_size)).getText().toString());

		CheckBox zan = (CheckBox) info.findViewById(R.id.cb_project_file_info_zan);
		press(zan);
		// The like count in the box's text becomes "1" once the server answers, and the server
		// records who liked the file.
		waitUntil("the like of act 645", () -> "1".equals(zan.getText().toString()));
		assertTrue(f.likedBy.contains(me.id));

		((EditText) info.findViewById(R.id.et_project_file_info_comment)).setText("看过了");
		info.findViewById(R.id.btn_project_file_info_send).performClick();
		ListView comments = (ListView) info.findViewById(R.id.lv_project_file_info_comments);
		// A sent comment appears both in the comments list and in the file's stored comments.
		waitUntil("the comments of 634 and 633", () -> comments.getAdapter().getCount() == 1);
		assertEquals("看过了", f.comments.get(0).content);

		info.findViewById(R.id.tv_project_file_info_rename_file).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("终稿");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the rename of act 608", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// Only the bare name was typed, and the file keeps its .pdf extension.
		assertEquals("终稿.pdf", f.title);
		assertEquals("终稿.pdf", ((TextView) info.findViewById(R.id.tv_project_file_info_file_name)).getText());

		// Back in the list, the row shows the new name and still its uploader.
		info.onBackPressed();
		// The list gets the info screen's result by hand, with code 104 and the info's result
		// Intent, after which the row shows the new title.
		shadowOf(files).receiveResult(info.getIntent(), 104, shadowOf(info).getResultIntent());
		assertEquals(List.of("终稿.pdf"), titles(files));
		ListView list = (ListView) files.findViewById(R.id.lv_file_list);
		assertEquals("甲", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.tv_item_project_file_leaguer_name)).getText().toString());

		info = openFirst(files);
		info.findViewById(R.id.tv_project_file_info_delete_file).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ProjectFileInfoActivity deleting = info;
		// Deleting finishes the info screen with result code 102 and removes the file from the
		// matter. After that, sent finds no sent file message for the room.
		waitUntil("the delete of act 608", deleting::isFinishing);
		assertEquals(102, shadowOf(deleting).getResultCode());
		assertTrue(m.files.isEmpty());
		assertEquals(null, sent(m.roomId, "file"));
	}

	@Test
	public void onlyTheUploaderRenamesOrDeletes() throws Exception {
		Store.User me = addUser("甲");
		Store.User other = addUser("乙");
		Store.Matter m = server.getStore().addMatter("周报", other.id, me.id);
		// The only file belongs to the other user, who also created the matter.
		server.getStore().addFile(m.roomId, "l" + m.roomId, "other.pdf", "http://x/other.pdf", 3, other.id);
		ProjectFileActivity files = openFiles(openChat(me, m));
		waitUntil("the files of act 607", () -> titles(files).size() == 1);
		ProjectFileInfoActivity info = openFirst(files);
		info.findViewById(R.id.tv_project_file_info_rename_file).performClick();
		// idle() lets the refusal toast show before it is read. The matter still has its file
		// afterward, so neither action took effect.
		idle();
		assertEquals("你不是上传者,你没有权限重命名", ShadowToast.getTextOfLatestToast());
		info.findViewById(R.id.tv_project_file_info_delete_file).performClick();
		idle();
		assertEquals("你不是上传者,你没有权限删除", ShadowToast.getTextOfLatestToast());
		assertEquals(1, m.files.size());
	}

	@Test
	public void aFileIsDownloadedOnceThenOpensFromTheCache() throws Exception {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("周报", me.id);
		byte[] data = "%PDF-1.4 the whole plan".getBytes("UTF-8");
		ProjectFileInfoActivity info = openFirst(sendAndListFile(me, m, data));
		// Downloads land in the file cache under the file's title.
		File local = new File(FileFromLocalUtil.getFileCachePath(), "plan.pdf");

		info.findViewById(R.id.iv_project_file_info_file_icon).performClick();
		// The first tap downloads the file and reports the local path in a toast.
		waitUntil("the download", () -> ("已下载至: " + local.getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));

		info.findViewById(R.id.iv_project_file_info_file_icon).performClick();
		// With the local copy present, the second tap opens it with ACTION_VIEW instead of
		// downloading it again.
		Intent view = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(local), view.getData());
	}

	@Test
	public void aTextNoteIsWrittenAndSentAsATxt() throws Exception {
		Store.User me = addUser("甲");
		Store.Matter m = server.getStore().addMatter("周报", me.id);
		ProjectCommunicationActivity chat = openChat(me, m);
		chat.findViewById(R.id.ib_communication_spread_operation).performClick();
		chat.findViewById(R.id.cb_communication_msg_text).performClick();
		Intent compose = shadowOf(chat).getNextStartedActivity();
		// The composer is built from the very Intent the chat started, so its result can be
		// delivered back for that Intent.
		ProjectMsgTextActivity text = Robolectric.buildActivity(ProjectMsgTextActivity.class, compose).setup().get();
		((EditText) text.findViewById(R.id.et_project_msg_text)).setText("会议纪要");
		text.findViewById(R.id.btn_project_msg_text_send).performClick();
		// Sending sets the composer's result, which the test passes to the chat by hand.
		shadowOf(chat).receiveResult(compose, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());

		waitUntil("the note's message sent", () -> sent(m.roomId, "text") != null);
		// The note is uploaded as a file of its UTF-8 bytes, and the message body points to it.
		assertArrayEquals("会议纪要".getBytes("UTF-8"), fetch(sent(m.roomId, "text").getBody()));
	}

	@Test
	public void aPrivateChatsFileIsListedAndOnlyItsUploaderEditsIt() throws Exception {
		Store.User me = addUser("甲");
		Store.User partner = teammate(me, "乙");
		// The partner's file is added to the store directly, before the chat opens.
		server.getStore().addPrivateFile("l" + partner.id, "theirs.pdf", "http://x/theirs.pdf", 3, partner.id, me.id);
		PrivateChatActivity chat = openPrivateChat(me, partner);
		pick(chat, R.id.cb_communication_msg_file, write("mine.txt", new byte[] {1, 2}));
		// A private chat's room is the partner's id, then "#", then the user's id. A .txt file
		// goes out as a "text" message.
		waitUntil("the file's message sent", () -> sent(partner.id + "#" + me.id, "text") != null);

		chat.findViewById(R.id.tv_privatechat_file).performClick();
		ProjectFileActivity files = openStarted(ProjectFileActivity.class);
		waitUntil("the files of act 660", () -> titles(files).size() == 2);
		// The user's own file is listed before the partner's.
		assertEquals(List.of("mine.txt", "theirs.pdf"), titles(files));
		ListView list = (ListView) files.findViewById(R.id.lv_file_list);
		list.performItemClick(null, 1, 0);
		PrivateFileInfoActivity theirs = openStarted(PrivateFileInfoActivity.class);
		theirs.findViewById(R.id.tv_privte_file_info_rename_file).performClick();
		idle();
		assertEquals("你不是上传者,你没有权限重命名", ShadowToast.getTextOfLatestToast());
		theirs.findViewById(R.id.tv_private_file_info_delete_file).performClick();
		idle();
		assertEquals("你不是上传者,你没有权限删除", ShadowToast.getTextOfLatestToast());

		list.performItemClick(null, 0, 0);
		Intent open = started(PrivateFileInfoActivity.class);
		PrivateFileInfoActivity info = Robolectric.buildActivity(PrivateFileInfoActivity.class, open).setup().get();
		// The store lists the partner's file first, so index 1 is the user's own.
		Store.MatterFile f = server.getStore().privateFilesOf(me.id, partner.id).get(1);
		CheckBox collect = (CheckBox) info.findViewById(R.id.cb_private_file_collect);
		press(collect);
		// Each pressed tap flips the favourite: the first adds the user and the second removes
		// them, each confirmed by its own toast.
		waitUntil("the favourite of act 220", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(f.favouredBy.contains(me.id));
		press(collect);
		waitUntil("its undoing", () -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(f.favouredBy.isEmpty());

		info.findViewById(R.id.tv_privte_file_info_rename_file).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.et_alert_dialog_content)).setText("终稿");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the rename of act 661", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("终稿.txt", f.title);
		info.onBackPressed();
		info.onBackPressed();
		// The result goes back for the Intent that opened this screen, with code 104.
		shadowOf(files).receiveResult(open, 104, shadowOf(info).getResultIntent());
		list.performItemClick(null, 0, 0);
		PrivateFileInfoActivity again = openStarted(PrivateFileInfoActivity.class);
		// The reopened screen gets the file's ChatMessageBody under "cmb", still of type "text".
		assertEquals("text", ((ChatMessageBody) again.getIntent().getSerializableExtra("cmb")).getType());
		// Text files download to the text cache under their new name.
		File local = new File(FileFromLocalUtil.getTextCachePath(), "终稿.txt");
		again.findViewById(R.id.iv_private_file_info_file_icon).performClick();
		waitUntil("the download", () -> ("已下载至: " + local.getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(local.toPath()));
		again.findViewById(R.id.iv_private_file_info_file_icon).performClick();
		// Once downloaded, a text file opens in the composer, with its local path passed as
		// "filePath".
		assertEquals(local.getAbsolutePath(), started(ProjectMsgTextActivity.class).getStringExtra("filePath"));

		again.findViewById(R.id.tv_private_file_info_delete_file).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the delete of act 661", () -> again.isFinishing());
		assertEquals(102, shadowOf(again).getResultCode());
		// Only the partner's file remains after the delete.
		assertEquals(1, server.getStore().privateFilesOf(me.id, partner.id).size());
	}
}
