package com.solsazo.jobchat;

import static org.junit.Assert.assertEquals;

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

import zrc.widget.ZrcListView;

/**
 * The contacts page of the main screen: the team by pinyin, the filter, a colleague's page, and
 * the customer book that opens a customer's page.
 */
public class ContactsTest extends AppTestCase {

	@Test
	public void filtersTheTeamAndOpensAColleague() {
		Store.User me = addUser("Chen Ming");
		Store.User li = server.getStore().addUser(null, null, "secret1", "Li Na", me.companyId);
		server.getStore().addUser(null, null, "secret1", "Wang Fang", me.companyId);

		MainActivity main = logIn(me.email, "secret1");
		main.findViewById(R.id.layout_contacts).performClick();
		ZrcListView list = (ZrcListView) main.findViewById(R.id.lv_contacts_list);
		waitUntil("the team", () -> list.getAdapter().getCount() == 3);
		assertEquals("Chen Ming", name(list.getAdapter(), 0));
		assertEquals("Wang Fang", name(list.getAdapter(), 2));

		((EditText) main.findViewById(R.id.et_contacts_filter)).setText("Li");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent details = started(ContactDetailsActivity.class);
		assertEquals(li.id, ((User) details.getSerializableExtra("contact")).getUserId());
	}

	@Test
	public void theCustomerBookOpensACustomer() {
		Store.User me = addUser("Customer Keeper");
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
		assertEquals("0", ((User) page.getSerializableExtra("contact")).getRegion_lv2());
		assertEquals(2, page.getIntExtra("type", 0));
	}

	private static String name(ListAdapter adapter, int position) {
		return ((User) adapter.getItem(position)).getRealName();
	}
}
