/*
 * Drives the contacts tab of the logged-in main screen under Robolectric and checks the results in
 * two ways: by the Intent that an item tap starts, together with the dao User it carries under
 * "contact", and by the server Store objects that the screens change. Each test seeds users or
 * contacts straight into the server's Store and logs in with "secret1". It then polls the
 * ZrcListView adapter, because rows arrive only after the server replies.
 */
package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.solsazo.jobchat.activity.ContactDetailsActivity;
import com.solsazo.jobchat.activity.CustomerInfomationActivity;
import com.solsazo.jobchat.activity.MainActivity;
import com.solsazo.jobchat.activity.PrivateContactsActivity;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.standin.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import zrc.widget.ZrcListView;

/**
 * The contacts page of the main screen: the team by pinyin, the filter, a colleague's page, and
 * the customer book that opens a customer's page; one's own customer edited, invited again,
 * shared and removed.
 */
public class ContactsTest extends AppTestCase {

	@Test
	public void filtersTheTeamAndOpensAColleague() {
		Store.User me = addUser("Chen Ming");
		// Colleagues are added under me.companyId, so the team list holds three people including
		// the logged-in user.
		Store.User li = server.getStore().addUser(null, null, "secret1", "Li Na", me.companyId);
		server.getStore().addUser(null, null, "secret1", "Wang Fang", me.companyId);

		MainActivity main = logIn(me.email, "secret1");
		main.findViewById(R.id.layout_contacts).performClick();
		ZrcListView list = (ZrcListView) main.findViewById(R.id.lv_contacts_list);
		// The team loads asynchronously, so the count is polled. In pinyin order Chen Ming comes
		// first and Wang Fang last, which leaves Li Na at position 1.
		waitUntil("the team", () -> list.getAdapter().getCount() == 3);
		assertEquals("Chen Ming", name(list.getAdapter(), 0));
		assertEquals("Wang Fang", name(list.getAdapter(), 2));

		((EditText) main.findViewById(R.id.et_contacts_filter)).setText("Li");
		// The filter applies at once, with no wait. "Li" keeps only Li Na, so the count drops from
		// 3 to 1.
		assertEquals(1, list.getAdapter().getCount());
		// Position 0 now means Li Na, not Chen Ming, so the started page shows that the tap
		// resolved through the filtered rows.
		list.performItemClick(null, 0, 0);
		Intent details = started(ContactDetailsActivity.class);
		assertEquals(li.id, ((User) details.getSerializableExtra("contact")).getUserId());
	}

	@Test
	public void theCustomerBookOpensACustomer() {
		Store.User me = addUser("Customer Keeper");
		// The customer book must list only the contact added with type "2". The one added with "1"
		// stays out, which the count of 1 checks.
		Store.Contact customer = server.getStore().addContact(me.id, "2", "buyer@example.com", "Buyer");
		server.getStore().addContact(me.id, "1", "friend@example.com", "Friend");

		MainActivity main = logIn(me.email, "secret1");
		main.findViewById(R.id.layout_contacts).performClick();
		main.findViewById(R.id.tv_contacts_customer).performClick();
		PrivateContactsActivity book = openStarted(PrivateContactsActivity.class);
		ZrcListView list = (ZrcListView) book.findViewById(R.id.lv_contacts_list);
		waitUntil("the customer", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		Intent page = started(CustomerInfomationActivity.class);
		assertEquals(customer.id, ((User) page.getSerializableExtra("contact")).getUserId());
		// addContact is given no region, yet the User handed to the page carries "0" for region
		// level two, and the int "type" extra repeats the contact's type 2.
		assertEquals("0", ((User) page.getSerializableExtra("contact")).getRegion_lv2());
		assertEquals(2, page.getIntExtra("type", 0));
	}

	@Test
	public void editsInvitesAgainSharesAndRemovesOwnCustomer() {
		Store.User me = addUser("Own Customers");
		Store store = server.getStore();
		Store.Contact customer = store.addContact(me.id, "2", "client@example.com", "Client");

		MainActivity main = logIn(me.email, "secret1");
		main.findViewById(R.id.layout_contacts).performClick();
		main.findViewById(R.id.tv_contacts_customer).performClick();
		PrivateContactsActivity book = openStarted(PrivateContactsActivity.class);
		// The second title switches the book to the user's own customers. idle() runs the queued
		// main-looper work of that switch before the list is read.
		book.findViewById(R.id.tv_actionbar_title_2).performClick();
		idle();
		ZrcListView list = (ZrcListView) book.findViewById(R.id.lv_contacts_list);
		// The adapter can still be null right after the switch, hence the null check before
		// counting.
		waitUntil("own customers", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		CustomerInfomationActivity page = openStarted(CustomerInfomationActivity.class);

		page.findViewById(R.id.customer_info_info).performClick();
		// The info row opens a plain Dialog with an input field, and it is the latest dialog
		// shown.
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.input)).setText("Pays on time");
		input.findViewById(R.id.btn_ok).performClick();
		// Typing and OK only change the page; the note reaches the server when menu_save is
		// chosen. The test polls the same Store.Contact object that the server updates.
		shadowOf(page).clickMenuItem(R.id.menu_save);
		waitUntil("the note saved", () -> "Pays on time".equals(customer.note));

		page.findViewById(R.id.customer_info_invita).performClick();
		// Inviting again is proven by an invitation in the store from the user to the customer's
		// email.
		waitUntil("the invitation again", () -> store.getInvitations().stream()
				.anyMatch(i -> i.senderId.equals(me.id) && "client@example.com".equals(i.email)));

		page.findViewById(R.id.customer_info_share).performClick();
		// Sharing asks for confirmation first and then sets the contact's shared flag.
		confirm();
		waitUntil("on the public list", () -> customer.shared);

		page.findViewById(R.id.customer_info_delete).performClick();
		confirm();
		// Deleting closes the page once the server removes the contact, after which the store no
		// longer has its id.
		waitUntil("removed", page::isFinishing);
		assertNull(store.getContact(customer.id));
	}

	/**
	 * Confirms the latest dialog with its positive button. It assumes that dialog is an
	 * AlertDialog, as the share and delete prompts are.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String name(ListAdapter adapter, int position) {
		// Rows of the contacts adapter are dao User items, and the name they show is getRealName.
		return ((User) adapter.getItem(position)).getRealName();
	}
}
