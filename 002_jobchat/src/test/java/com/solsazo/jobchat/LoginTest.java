/*
 * Exercises login through the login screen against accounts in the server's Store. It covers a
 * successful login and its four main pages, and the error toasts for a wrong password and an
 * unknown account on one screen. It also covers the field checks, remembered-password auto-login
 * across a restart, the pre-filled account without it, and logout from settings. Results arrive
 * asynchronously, so most steps act on views and then poll with waitUntil. Tests that restart call
 * closeApp() first, and their asserts show what survives to the next start.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.solsazo.jobchat.activity.LoginActivity;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.SettingActivity;
import com.solsazo.jobchat.activity.WelcomeActivity;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.standin.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

	@Test
	public void logsInAsTheUserAndOpensTheMainScreen() {
		Store.User user = addUser("李四");
		// The matter, the same-company colleague and the colleague's share each give one page a
		// text to wait for.
		server.getStore().addMatter("季度计划", user.id);
		Store.User colleague = server.getStore().addUser("wang@example.com", "13900000099", "secret1", "王五",
				user.companyId);
		server.getStore().addShare(colleague.id, "今天的进展");
		MainActivity main = logIn(user.email, "secret1");

		// The XMPP user must start with this user's id and "@", binding the session to the
		// account; the message argument shows the actual user on failure.
		assertTrue(XMPP.getConnection().getUser(), XMPP.getConnection().getUser().startsWith(user.id + "@"));
		assertFalse(XMPP.getConnection().isAnonymous());
		assertEquals(Store.sekeyOf(user), Account.getSekey(app));
		assertEquals("李四", Account.getRealName(app));
		ViewPager pages = (ViewPager) main.findViewById(R.id.pub_view_pager);
		// Four pages, visited below by index 0 to 3: matters, contacts, shares and the Me page
		// showing the real name.
		assertEquals(4, pages.getAdapter().getCount());
		View screen = main.getWindow().getDecorView();
		waitUntil("the matter list", () -> shows(screen, "季度计划"));
		pages.setCurrentItem(1);
		waitUntil("the colleague in the contacts", () -> shows(screen, "王五"));
		pages.setCurrentItem(2);
		waitUntil("the share feed", () -> shows(screen, "今天的进展"));
		pages.setCurrentItem(3);
		waitUntil("the Me page", () -> shows(screen, "李四"));
	}

	@Test
	public void afterAWrongPasswordTheSameScreenTriesAnotherAccountAndLogsIn() {
		Store.User user = addUser("李四");
		LoginActivity login = openLoginScreen();
		typeLogin(login, user.email, "wrong11");
		String passwordFail = app.getString(R.string.login_password_fail);
		waitUntil("the password message", () -> passwordFail.equals(ShadowToast.getTextOfLatestToast()));

		// The wrong password closed the connection; the next tries come up on a fresh one.
		typeLogin(login, "nobody@example.com", "secret1");
		waitUntil("the unknown account message", () -> "该用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		// The unknown account leaves the screen open, and the final correct attempt then finishes
		// it.
		assertFalse(login.isFinishing());
		typeLogin(login, user.email, "secret1");
		waitUntil("the main screen", login::isFinishing);
		openStarted(MainActivity.class);
	}

	@Test
	public void theFieldChecksShowTheirMessages() {
		LoginActivity login = openLoginScreen();
		// Each row holds account, password and expected toast: empty account, an account that is
		// not an e-mail, empty password, then a three-character password under the six-character
		// minimum.
		String[][] cases = {
				{ "", "secret1", app.getString(R.string.login_account_name_empty) },
				{ "li-example", "secret1", app.getString(R.string.login_account_error) },
				{ "li@example.com", "", app.getString(R.string.login_password_hint) },
				{ "li@example.com", "123", "密码长度为6-16位" },
		};
		for (String[] c : cases) {
			// Resetting makes a case that shows no toast fail with null instead of passing on the
			// previous case's message.
			ShadowToast.reset();
			typeLogin(login, c[0], c[1]);
			idle();
			assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
		}
		((EditText) login.findViewById(R.id.et_login_password)).setText("密码密码密码");
		idle();
		assertEquals(app.getString(R.string.login_password_not_chinese), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRememberedPasswordLogsInByItselfAtTheNextStart() {
		Store.User user = addUser("李四");
		LoginActivity login = openLoginScreen();
		// Ticking remember before logging in is what makes the next start log in by itself; the
		// next test shows that without it only the account is filled.
		login.findViewById(R.id.cb_login_rember_password).performClick();
		typeLogin(login, user.email, "secret1");
		waitUntil("the main screen", login::isFinishing);

		closeApp();
		// setup() runs create, start and resume, so the welcome screen starts its flow as on a
		// launch.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitUntil("the splash to move on", welcome::isFinishing);
		LoginActivity next = openStarted(LoginActivity.class);
		waitUntil("the login by itself", next::isFinishing);
		openStarted(MainActivity.class);
		assertFalse(XMPP.getConnection().isAnonymous());
	}

	@Test
	public void withoutRememberTheNextStartShowsTheAccount() {
		Store.User user = addUser("李四");
		logIn(user.email, "secret1");

		closeApp();
		LoginActivity next = openLoginScreen();
		assertEquals(user.email,
				((EditText) next.findViewById(R.id.et_login_account)).getText().toString());
		assertEquals("", ((EditText) next.findViewById(R.id.et_login_password)).getText().toString());
	}

	@Test
	public void logOutReturnsToTheLoginScreenAndClosesTheScreensBehind() {
		Store.User user = addUser("李四");
		MainActivity main = logIn(user.email, "secret1");
		main.findViewById(R.id.layout_me).performClick();
		idle();
		main.findViewById(R.id.me_setting).performClick();
		SettingActivity setting = openStarted(SettingActivity.class);
		setting.findViewById(R.id.setting_loginout).performClick();
		// Confirms the logout dialog with its positive button, then idles so the logout completes
		// before the asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		openStarted(LoginActivity.class);
		// main finishing shows the screens behind settings were closed, and the null session key
		// shows the account data was cleared.
		assertTrue(main.isFinishing());
		assertTrue(Account.getSekey(app) == null);
	}
}
