/*
 * Opens a one-to-one chat for a Matter passed as the "matter" extra, shown in a two-page
 * ViewPager. CommunicationFragment is the first page and PrivateChatInfoFragment the second.
 * onCreate must call initViews before initUser and initValues, since both read the matter and biz
 * fields it sets. initUser titles the screen with the partner's name and adds the partner to the
 * XMPP roster when missing.
 */
package com.solsazo.jobchat.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.ViewPagerAdapter;
import com.solsazo.jobchat.biz.Factory;
import com.solsazo.jobchat.biz.XMPP;
import com.solsazo.jobchat.biz.implAsmack.PrivateChatBiz;
import com.solsazo.jobchat.biz.implAsmack.UserBiz;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.dao.Matter;
import com.solsazo.jobchat.dao.User;
import com.solsazo.jobchat.fragment.CommunicationFragment;
import com.solsazo.jobchat.fragment.PrivateChatInfoFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.RosterEntry;

public class PrivateChatActivity extends AbsActionBarActivity{
	private Matter matter;
	private ViewPager viewPage;
	private ViewPagerAdapter adapter;
	private PrivateChatInfoFragment privateChatInfoFragment;
	private CommunicationFragment communicationFragment;
	private List<Fragment> fragments;
	private PrivateChatBiz biz;
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_chat);
		initViews();
		initUser();
		initValues();
	}
	 
	private void initViews() {
		setActionBarTitle(getResources().getString(R.string.all_back));
		setCenterTitle("");
		viewPage=(ViewPager) findViewById(R.id.vp_private_chat_content);
		 matter = (Matter) getIntent().getSerializableExtra("matter");
		 fragments = new ArrayList<Fragment>();
		 biz=Factory.newPrivateChatBiz(this);
	 }
	 
	private void initUser() {
		setActionBarTitle(getResources().getString(R.string.all_back));
		// The room id is "partnerId#myId", as built in PersonalDataActivity, so element 0 is the
		// other member. getUserById must find that user, since its name and email are used without
		// a check.
		String userId=matter.getRoom_id().split("#")[0];
		UserBiz userBiz=Factory.newUserBiz(this);
		User user= userBiz.getUserById(userId);
		String userName=user.getRealName();
		SpannableString ss=new SpannableString("与"+userName+"的对话");
		// The colour span covers only the name: for a name of length 3 it runs from 1 to 4,
		// skipping the leading "与" and the trailing "的对话".
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.all_background_blue)), 1, userName.length()+1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		setCenterTitle(ss);
		
		// Roster entries are keyed by the JID's local part, the user id, and the partner is added
		// only when absent, so reopening a chat does not add them again.
		ConcurrentHashMap<String, RosterEntry> allEntries=biz.getAllEntries(XMPP.getConnection().getRoster());
		String partnerId=user.getUserId();
		if(!allEntries.containsKey(partnerId)){
			biz.addUser(XMPP.getConnection().getRoster(), partnerId,user.getRealName());
		}
	}
	
	
	private void initValues() {
		adapter=new ViewPagerAdapter(getSupportFragmentManager());
		communicationFragment=CommunicationFragment.newInstance(matter);
		fragments.add(communicationFragment);
		privateChatInfoFragment=PrivateChatInfoFragment.newInstance(matter);
		fragments.add(privateChatInfoFragment);
		adapter.setFragments(fragments);
		viewPage.setAdapter(adapter);
}
	 
	 /**
	  * Page 0 is the message page, and switching back to it calls dateChanged on that fragment.
	  */
	 public void setPage(int page){
		 viewPage.setCurrentItem(page,true);
		 if (page==0) {
			communicationFragment.dateChanged();
		}
	 }
	 
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
			}
			return super.onOptionsItemSelected(item);
		}

	/**
	 * Both the back key and the home item return through here, so the caller receives result code
	 * 1106 either way.
	 */
	@Override
	public void onBackPressed() {
		setResult(CodeConstans.RESULT_CODE_CHANGE_MATTER);
		super.onBackPressed();
	}
}
