/*
 * Drives a logged-in user from the contacts page into the personal contact book and checks the
 * result against the server's store. A shared helper logs in, taps the contacts tab and then the
 * private entry, and returns the book screen that was started. One test seeds two contacts of
 * different types and expects only the type "1" entry in the list. The other walks the invite form
 * through its empty-field checks to a success dialog, then verifies the invitation and the new
 * type "1" contact on the server.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.PrivateContactsActivity;
import com.solsazo.jobchat.activity.PrivateInviterActivity;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.dialog.InvitationSuccesDialog;
import com.solsazo.jobchat.standin.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zrc.widget.ZrcListView;

/**
 * The personal contact book from the main screen's contacts page, and inviting someone to it by
 * e-mail.
 */
public class PrivateContactsTest extends AppTestCase {

	/**
	 * The login password must match the one addUser gives new accounts. The second click reaches a
	 * view opened by the first.
	 */
	private PrivateContactsActivity openBook(Store.User me) {
		MainActivity main = logIn(me.email, "secret1");
		main.findViewById(R.id.layout_contacts).performClick();
		main.findViewById(R.id.tv_contacts_private).performClick();
		return openStarted(PrivateContactsActivity.class);
	}

	@Test
	public void thePersonalBookListsOnlyPrivateContacts() {
		Store.User me = addUser("Book Keeper");
		// Contacts carry a type code. The single "Friend" row expected below shows that only "1"
		// is listed and "2" is left out.
		server.getStore().addContact(me.id, "1", "friend@example.com", "Friend");
		server.getStore().addContact(me.id, "2", "buyer@example.com", "Buyer");
		ZrcListView list = (ZrcListView) openBook(me).findViewById(R.id.lv_contacts_list);
		// The list fills from a server reply, so the test polls for exactly one row instead of
		// asserting at once.
		waitUntil("the contacts", () -> list.getAdapter().getCount() == 1);
		assertEquals("Friend", ((User) list.getAdapter().getItem(0)).getRealName());
	}

	@Test
	public void invitesSomeoneByEmailAfterTheChecks() {
		Store.User me = addUser("Inviter Of Friends");
		openBook(me).findViewById(R.id.tv_contacts_private_invite).performClick();
		PrivateInviterActivity invite = openStarted(PrivateInviterActivity.class);
		// The invite screen is opened with a "type" extra of 1, the same code as the listed
		// contacts. The 0 here is only the default when the extra is missing.
		assertEquals(1, invite.getIntent().getIntExtra("type", 0));

		// With every field empty, the first tap must stop at the e-mail check. idle() runs the
		// posted toast so ShadowToast can read it.
		invite.findViewById(R.id.invate_btn).performClick();
		idle();
		assertEquals("邮箱不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) invite.findViewById(R.id.inviter_email)).setText("pal@example.com");
		invite.findViewById(R.id.invate_btn).performClick();
		idle();
		// Once the e-mail is filled, the next failing check is the name, so the checks run e-mail
		// first.
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) invite.findViewById(R.id.inviter_name)).setText("Pal");
		((EditText) invite.findViewById(R.id.inviter_phone)).setText("13800000000");
		// The wait needs both the dialog class and isShowing, because an earlier dialog could
		// still be the latest one.
		invite.findViewById(R.id.invate_btn).performClick();
		waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() instanceof InvitationSuccesDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog done = ShadowDialog.getLatestDialog();
		assertTrue(shows(done.getWindow().getDecorView(), "pal@example.com"));
		assertTrue(server.getStore().getInvitations().stream()
				.anyMatch(i -> i.senderId.equals(me.id) && "pal@example.com".equals(i.email)));
		// get(0) assumes the invite added the only type "1" contact of this fresh user.
		Store.Contact pal = server.getStore().contactsOf(me, "1").get(0);
		assertEquals("Pal", pal.realName);
		assertEquals("13800000000", pal.mobile);
	}
}
