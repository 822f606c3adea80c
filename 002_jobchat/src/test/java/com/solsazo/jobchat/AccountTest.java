package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solsazo.jobchat.activity.ChangePasswrodActivity;
import com.solsazo.jobchat.activity.FindPasswordActivity;
import com.solsazo.jobchat.activity.LoginActivity;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.RegisterActivity;
import com.solsazo.jobchat.activity.RegisterSendEmailOkActivity;
import com.solsazo.jobchat.activity.SettingActivity;
import com.solsazo.jobchat.activity.WelcomeActivity;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.register.RegisterAccountSettingActivity;
import com.solsazo.jobchat.register.RegisterCheckPhoneActivity;
import com.solsazo.jobchat.register.RegisterSetTemNameActivity;
import com.solsazo.jobchat.register.RegisterSetpswActivity;
import com.solsazo.jobchat.server.JobChatService;
import com.solsazo.jobchat.standin.StandInServer;
import com.solsazo.jobchat.standin.Store;
import com.solsazo.jobchat.util.FileFromLocalUtil;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Creating a team by phone, registering by e-mail, a forgotten and a changed password, the app
 * update: each from the login screen that a later start opens, against the stand-in.
 */
public class AccountTest extends AppTestCase {

	/** Lets the network work that this test started end before the next test starts. */

	@Test
	public void createATeamByPhoneThenLogInAsItsFirstUser() {
		String phone = "13812345678";
		openLoginScreen().findViewById(R.id.tv_login_register).performClick();
		RegisterCheckPhoneActivity checkPhone = openStarted(RegisterCheckPhoneActivity.class);
		type(checkPhone, R.id.checkphone_et_phone, phone);
		selectMenuItem(checkPhone, R.id.action_next);

		RegisterSetpswActivity code = openStarted(RegisterSetpswActivity.class);
		TextView again = code.findViewById(R.id.register_pwd_sendagain);
		assertEquals("重发(59)", again.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("重    发", again.getText().toString());
		String first = server.getStore().getSmsCode(phone);
		again.performClick();
		waitUntil("a second code", () -> !first.equals(server.getStore().getSmsCode(phone)));
		waitUntil("the resend's dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		digits(code).setText(server.getStore().getSmsCode(phone));
		code.findViewById(R.id.register_pwd_next).performClick();
		// The code is checked off the main thread: its progress dialog is still up on return.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		RegisterSetTemNameActivity team = openStarted(RegisterSetTemNameActivity.class);
		type(team, R.id.et_register_temname, "Blue Team");
		team.findViewById(R.id.btn_register_next).performClick();
		RegisterAccountSettingActivity person = openStarted(RegisterAccountSettingActivity.class);
		assertEquals(phone, ((TextView) person.findViewById(R.id.et_register_account)).getText().toString());
		type(person, R.id.et_register_real_name, "ZhangSan");
		type(person, R.id.et_register_password, "secret99");
		person.findViewById(R.id.btn_register_complete).performClick();
		// The registration too runs off the main thread.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		LoginActivity login = openStarted(LoginActivity.class);
		Store.User user = server.getStore().findByAccount(phone);
		assertEquals("Blue Team", server.getStore().getTeam(user.companyId).name);
		assertEquals(user.id, Account.getUserID(app));
		typeLogin(login, phone, "secret99");
		started(MainActivity.class);
		assertTrue(XMPP.getConnection().getUser().startsWith(user.id + "@" + StandInServer.DOMAIN));
	}

	@Test
	public void registerByEmail() {
		openLoginScreen().findViewById(R.id.tv_login_register).performClick();
		RegisterCheckPhoneActivity checkPhone = openStarted(RegisterCheckPhoneActivity.class);
		checkPhone.findViewById(R.id.checkphone_tv_email).performClick();
		assertTrue(checkPhone.isFinishing());
		RegisterActivity register = openStarted(RegisterActivity.class);
		type(register, R.id.et_register_email, "new@team.cn");
		selectMenuItem(register, R.id.menu_register_continue);

		RegisterSendEmailOkActivity sent = openStarted(RegisterSendEmailOkActivity.class);
		assertTrue(server.getStore().getEmailRegistrations().contains("new@team.cn"));
		assertEquals("new@team.cn", ((TextView) sent.findViewById(R.id.tv_register_email)).getText().toString());
		sent.findViewById(R.id.btn_register_login).performClick();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(LoginActivity.class).getFlags());
		// The address went out once from this screen: a second request is refused on the spot.
		check(register, R.id.btn_register_continue, "此邮箱账号已提交，请重新输入");
	}

	@Test
	public void forgottenPassword() {
		server.getStore().addUser("wang@team.cn", "13900000002", "secret1", "WangWu", null);
		openLoginScreen().findViewById(R.id.tv_login_forget_password).performClick();
		FindPasswordActivity find = openStarted(FindPasswordActivity.class);
		check(find, R.id.btn_findpwd_submit, "账号不存在", R.id.et_findpwd_email, "nobody@team.cn");
		check(find, R.id.btn_findpwd_submit, "重置密码的邮件已发送至wang@team.cn", R.id.et_findpwd_email,
				"wang@team.cn");
		assertTrue(server.getStore().getPasswordResets().contains("wang@team.cn"));
		check(find, R.id.btn_findpwd_submit, "此邮箱账号已提交，请重新输入");
	}

	@Test
	public void changePasswordLogsOutAndOnlyTheNewOneLogsIn() {
		Store.User user = server.getStore().addUser("li@team.cn", "13900000003", "secret1", "LiSi", null);
		typeLogin(openLoginScreen(), "li@team.cn", "secret1");
		started(MainActivity.class);
		// The Me tab's setting row opens this screen.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("li@team.cn", ((TextView) settings.findViewById(R.id.setting_email)).getText().toString());
		settings.findViewById(R.id.setting_changeps).performClick();

		ChangePasswrodActivity change = openStarted(ChangePasswrodActivity.class);
		type(change, R.id.changepwd_inputcurrentpwd, "secret1");
		type(change, R.id.changepwd_inputnewpwd, "secret2");
		check(change, R.id.changepwd_commitpwd, "密码已修改，请重新登录", R.id.changepwd_confirmpwd,
				"secret2");
		LoginActivity login = openStarted(LoginActivity.class);
		assertTrue(change.isFinishing() && settings.isFinishing());
		assertNull(Account.getSekey(app));
		anonymous();

		typeLogin(login, "li@team.cn", "secret1");
		waitUntil("the old password refused", () -> app.getString(R.string.login_password_fail)
				.equals(ShadowToast.getTextOfLatestToast()));
		typeLogin(login, "li@team.cn", "secret2");
		started(MainActivity.class);
		assertTrue(XMPP.getConnection().getUser().startsWith(user.id + "@" + StandInServer.DOMAIN));
	}

	@Test
	public void aNewerVersionIsDownloadedAndItsSignatureChecked() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A three-part name, compared part by part with the installed 1.0.
		server.setOfferedVersion("1.0.1");
		Account.setIsFirstTime(app, true);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		waitUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本 1.0.1\n服务器替身提供的版本\n", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The stand-in's file is no package signed as this app: it is deleted, nothing is
		// installed, and the app goes on to the login screen.
		idle();
		ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
		started(LoginActivity.class);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(download.getProgress() > 0 && download.getProgress() == download.getMax());
		assertFalse(new File(FileFromLocalUtil.getApkCachePath(), "work.apk").exists());

		// The settings row offers the version the start stored, through the download manager.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_versionCode).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否确认下载更新", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(server.httpBase() + "/apk/work.apk",
				shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
		assertEquals(Uri.fromFile(new File(FileFromLocalUtil.getApkCachePath(), "work.apk")),
				shadowOf(shadowOf(downloads).getRequest(0)).getDestination());
		Account.setApkVersion(app, "1.0");
		check(settings, R.id.setting_versionCode, "当前已是最新版本 1.0");
	}

	@Test
	public void registrationAndPasswordChecksShowTheirMessages() {
		serviceConnected();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		anonymous();
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		for (Activity email : new Activity[] { register, find }) {
			int field = email == register ? R.id.et_register_email : R.id.et_findpwd_email;
			int button = email == register ? R.id.btn_register_continue : R.id.btn_findpwd_submit;
			check(email, button, app.getString(R.string.register_email_is_empty), field, "");
			check(email, button, app.getString(R.string.register_email_is_true), field, "abc");
		}

		RegisterCheckPhoneActivity phone = Robolectric.buildActivity(RegisterCheckPhoneActivity.class).setup().get();
		check(phone, R.id.btn_register_phone_continue, "请填写手机号码", R.id.checkphone_et_phone, "");
		check(phone, R.id.btn_register_phone_continue, "手机格式不正确", R.id.checkphone_et_phone, "12345");

		server.getStore().putSmsCode("13800000009", "123456");
		RegisterSetpswActivity code = build(RegisterSetpswActivity.class, "13800000009");
		check(code, R.id.register_pwd_next, "请填写验证码");
		digits(code).setText("654321");
		check(code, R.id.register_pwd_next, "验证码错误");
		// Then checked here against the MD5 of the right code that the failure carried.
		check(code, R.id.register_pwd_next, "验证码错误");
		// The right code is still put to the server, whose answer shows.
		digits(code).setText("123456");
		check(code, R.id.register_pwd_next, "验证成功");

		RegisterSetTemNameActivity team = build(RegisterSetTemNameActivity.class, "13800000009");
		check(team, R.id.btn_register_next, "团队名称不能为空", R.id.et_register_temname, "");
		check(team, R.id.btn_register_next, "团队名称1-15个字符", R.id.et_register_temname, "ABCDEFGHIJKLMNOP");

		RegisterAccountSettingActivity person = build(RegisterAccountSettingActivity.class, "13800000009");
		int name = R.id.et_register_real_name, pwd = R.id.et_register_password, done = R.id.btn_register_complete;
		check(person, done, "请输入您的姓名", name, "");
		check(person, done, "姓名长度不能少于2位", name, "张");
		check(person, done, "姓名格式不正确", name, "张 三");
		check(person, done, "密码不能为空", name, "张三", pwd, "");
		check(person, done, "密码长度6-16位", pwd, "abc12");
		check(person, done, "密码格式不正确", pwd, "abc 12345");

		Account.setLoginPassWord(app, "secret1");
		ChangePasswrodActivity change = Robolectric.buildActivity(ChangePasswrodActivity.class).setup().get();
		int current = R.id.changepwd_inputcurrentpwd, fresh = R.id.changepwd_inputnewpwd,
				confirm = R.id.changepwd_confirmpwd, commit = R.id.changepwd_commitpwd;
		check(change, commit, "当前密码不能为空", current, "");
		check(change, commit, "当前密码不正确", current, "secret9");
		check(change, commit, "输入新密码", current, "secret1", fresh, "");
		check(change, commit, app.getString(R.string.login_password_not_chinese), fresh, "密码abc123");
		check(change, commit, app.getString(R.string.register_password_is_short), fresh, "abc12");
		check(change, commit, app.getString(R.string.login_password_error), fresh, "abc 12345");
		check(change, commit, "输入确认密码", fresh, "secret2", confirm, "");
		check(change, commit, "新密码不一致", confirm, "secret3");
	}

	/**
	 * The connection that JobChatService opens as it starts; the screens wait for it at most 10 s,
	 * which a busy machine can exceed on the first connection of the JVM.
	 */
	private static void serviceConnected() {
		waitUntil("the service's connection", () -> XMPP.getConnection().isConnected());
	}

	private static void anonymous() {
		waitUntil("an anonymous session", () -> XMPP.getConnection().isAnonymous());
	}

	/** A registration step opened with the extras its previous step puts. */
	private <T extends Activity> T build(Class<T> screen, String phone) {
		Intent intent = new Intent(app, screen).putExtra("phone", phone).putExtra("tem_name", "Team");
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static EditText digits(RegisterSetpswActivity code) {
		return (EditText) ((ViewGroup) code.findViewById(R.id.register_pwd_authcode)).getChildAt(0);
	}

	private static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}

	/** Fills the fields (id, text pairs), presses the button and waits for the toast. */
	private static void check(Activity screen, int button, String toast, Object... fields) {
		for (int i = 0; i < fields.length; i += 2) {
			type(screen, (Integer) fields[i], (String) fields[i + 1]);
		}
		idle();
		ShadowToast.reset();
		screen.findViewById(button).performClick();
		try {
			waitUntil("the toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
	}

	/** Picks an item of the options menu that the screen inflates. */
	private static void selectMenuItem(Activity screen, int item) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(item);
		assertNotNull(menuItem);
		screen.onOptionsItemSelected(menuItem);
	}

}
