/*
 * Drives the invitation screen, reached from the contacts page through real clicks, and checks
 * results in the server's Store and in Robolectric's latest toast. The staff test adds a second
 * e-mail row and expects both addresses stored as invitations to the department. The checks test
 * walks the staff, customer and company kinds in turn. It clicks commit after each field change
 * and asserts the toast of the first check that fails.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.solsazo.jobchat.activity.InvitationActivity;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.standin.Store;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Invitations from the contacts page: staff to a department with every e-mail row, customers and
 * companies, each with its checks.
 */
public class InvitationTest extends AppTestCase {

	@Test
	public void invitesStaffWithEveryEmailRow() {
		Store.User me = addUser("Inviter");
		Store.Department sales = server.getStore().addDepartment(me.companyId, "Sales");
		InvitationActivity invite = openInvitation(me);
		// The spinner fills asynchronously. Waiting for exactly one entry makes sure the
		// department added above is loaded before sending; otherwise the commit would hit the
		// empty-department check.
		waitUntil("the departments", () -> ((Spinner) invite.findViewById(R.id.invite_department)).getCount() == 1);

		// The add button sits inside the staff e-mail block, so this click appends a second row;
		// row index 1 in email() exists only after it.
		invite.findViewById(R.id.invite_staff_email).findViewById(R.id.invite_add_email).performClick();
		LinearLayout rows = (LinearLayout) invite.findViewById(R.id.invite_staff_allEmail);
		email(rows, 0, "first@example.com");
		email(rows, 1, "second@example.com");
		invite.findViewById(R.id.invite_commit).performClick();
		waitUntil("sent", () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// Filtering on sender and department keeps other invitations out, and comparing a list
		// also asserts that rows are sent top to bottom.
		assertEquals(List.of("first@example.com", "second@example.com"), server.getStore().getInvitations().stream()
				.filter(i -> i.senderId.equals(me.id) && sales.id.equals(i.target)).map(i -> i.email).toList());
	}

	@Test
	public void checksEachKindBeforeSending() {
		Store.User me = addUser("Checker");
		InvitationActivity invite = openInvitation(me);
		idle();
		LinearLayout staff = (LinearLayout) invite.findViewById(R.id.invite_staff_allEmail);
		email(staff, 0, "staff@example.com");
		// No department was added for this user, so even a valid staff address stops at the
		// department check.
		assertToast(invite, invite.getString(R.string.invite_department_empty));

		RadioGroup kinds = (RadioGroup) invite.findViewById(R.id.rg_invite);
		kinds.check(R.id.invite_customer);
		assertToast(invite, "公司名为空");
		((EditText) invite.findViewById(R.id.invite_company_name)).setText("Buyer Ltd");
		LinearLayout customers = (LinearLayout) invite.findViewById(R.id.invite_customer_allEmail);
		assertToast(invite, "邮箱为空");
		email(customers, 0, "not an email");
		assertToast(invite, "邮箱格式不正确,请检查");
		email(customers, 0, "buyer@example.com");
		invite.findViewById(R.id.invite_commit).performClick();
		waitUntil("sent", () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// After the customer invitation succeeds, the Store lists exactly one contact under the
		// "3" key for this user, carrying the company name typed above.
		assertEquals(1, server.getStore().contactsOf(me, "3").size());
		assertEquals("Buyer Ltd", server.getStore().contactsOf(me, "3").get(0).companyName);

		kinds.check(R.id.invite_company);
		((EditText) invite.findViewById(R.id.invite_company_name)).setText("");
		assertToast(invite, "企业名为空");
		((EditText) invite.findViewById(R.id.invite_company_name)).setText("New Co");
		assertToast(invite, "企业邮箱为空");
		((TextView) invite.findViewById(R.id.invite_company_email)).setText("boss@");
		assertToast(invite, "请检查邮箱格式");
	}

	private InvitationActivity openInvitation(Store.User me) {
		MainActivity main = logIn(me.email, "secret1");
		main.findViewById(R.id.layout_contacts).performClick();
		main.findViewById(R.id.tv_contacts_invite).performClick();
		return openStarted(InvitationActivity.class);
	}

	/**
	 * Each row is a LinearLayout whose first child holds the address. The row must already exist:
	 * getChildAt returns null past the end, and the next getChildAt call would then throw.
	 */
	private static void email(LinearLayout rows, int row, String text) {
		((TextView) ((LinearLayout) rows.getChildAt(row)).getChildAt(0)).setText(text);
	}

	/**
	 * The toast is read after idle(), so the commit's handling has run; an earlier toast with the
	 * same text would also pass.
	 */
	private static void assertToast(InvitationActivity invite, String text) {
		invite.findViewById(R.id.invite_commit).performClick();
		idle();
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}
}
