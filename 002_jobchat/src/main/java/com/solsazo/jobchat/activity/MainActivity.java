/*
 * Hosts four pages (matter, contacts, share, me) in a ViewPager and keeps the bottom tab layouts,
 * the action-bar home button and the centre title in step with the page shown. Tab clicks only
 * move the pager, and onPageSelected then does all selection and title work, so swiping and
 * tapping share one path. Title taps on pages 0 and 2 open drop-down menus. A menu pick stores its
 * index in currentMatterId or currentShareId and passes a filter Bundle to that page's fragment.
 * onResume shows a one-time full-window guide image for three seconds.
 */
package com.solsazo.jobchat.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.ViewPagerAdapter;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.fragment.MatterFragment;
import com.solsazo.jobchat.fragment.MeFragment;
import com.solsazo.jobchat.fragment.ShareFragment;
import com.solsazo.jobchat.friend.ContactsFragmet;
import com.solsazo.jobchat.popupwindow.MainTitleSeletPopupWindow;
import com.solsazo.jobchat.view.DispatchImageView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AbsActionBarActivity implements ViewPager.OnPageChangeListener {
	/**消息，联系人，分享，个人**/
	private LinearLayout layout_matter,layout_contacts,layout_share,layout_me;
	private ViewPager viewPager;
	private ViewPagerAdapter viewPagerAdapter;
	/**
	 * List order fixes the page indices: 0 matter, 1 contacts, 2 share, 3 me. onPageSelected,
	 * onClick, onTitleCilck and onActivityResult all rely on this order.
	 */
	private List<Fragment> fragments;
	
	private ShareFragment shareFragment;
	private MeFragment meFragment;
	private ContactsFragmet contactsFragmet;
	private MatterFragment matterFragment;
	private ImageView ivAdd;
	
	/**
	 * Both popups are built on the first title tap and reused after that, so each keeps the
	 * listener it was created with.
	 */
	private MainTitleSeletPopupWindow matterTitleSeletPopupWindow;
	private MainTitleSeletPopupWindow shareTitleSeletPopupWindow;
	
	/**
	 * Non-null only while the guide image may still be showing; setIVGuidGone clears it.
	 */
	private ImageView ivGuid;
	
	/**
	 * Index into R.array.mattertitle of the last matter filter picked, 0 until the menu is used;
	 * onPageSelected reads it to restore the title when page 0 is shown again.
	 */
	private int currentMatterId = 0;
	private int currentShareId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// On SDK 17 and lower the action bar's own title is also set; onPageSelected repeats this
		// for each page.
		if (Build.VERSION.SDK_INT <= 17) {
			getActionBar().setTitle("消息");
		}
		// initView must run first, because initValues uses viewPagerAdapter and the tab layouts it
		// creates.
		initView();
		initValues();
	}
	
	private void initView() {
		layout_matter = (LinearLayout)findViewById(R.id.layout_matter);
		layout_contacts = (LinearLayout)findViewById(R.id.layout_contacts);
		layout_me = (LinearLayout)findViewById(R.id.layout_me);
		layout_share = (LinearLayout)findViewById(R.id.layout_share);
		ivAdd = (ImageView) findViewById(R.id.iv_guid_add_matter);
		viewPager = (ViewPager)findViewById(R.id.pub_view_pager);
		// 当前的Fragment,左/右各保留4个Fragment
		viewPager.setOffscreenPageLimit(4);
		// With four pages, a limit of 4 covers every other page, so no fragment is dropped when it
		// goes off screen.
		viewPagerAdapter=new ViewPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(viewPagerAdapter);
		// The activity is the click listener for all tabs and the guide button; onClick routes
		// them by id.
		layout_matter.setOnClickListener(this);
		layout_contacts.setOnClickListener(this);
		layout_me.setOnClickListener(this);
		layout_share.setOnClickListener(this);
		ivAdd.setOnClickListener(this);
		viewPager.setOnPageChangeListener(this);
	}
	
	private void initValues() {
		fragments=new ArrayList<Fragment>();
		matterFragment = new MatterFragment();
		fragments.add(matterFragment);
		contactsFragmet = new ContactsFragmet();
		fragments.add(contactsFragmet);
		shareFragment = new ShareFragment();
		fragments.add(shareFragment);
		meFragment = new MeFragment();
		fragments.add(meFragment);
		viewPagerAdapter.setFragments(fragments);
		viewPagerAdapter.notifyDataSetChanged();
		// The pager is already on page 0, so this call does not fire onPageSelected; page 0's tab
		// state and title icon are therefore set by hand below.
		viewPager.setCurrentItem(0);
		layout_matter.setSelected(true);
		layout_contacts.setSelected(false);
		layout_share.setSelected(false);
		layout_me.setSelected(false);
		showCenterTitleIcon(true);
	}


	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
		
	}
	
	

	@Override
	public void onPageSelected(int arg0) {
		// Example: swiping to page 2 with currentShareId 1 selects layout_share, hides the home
		// button and sets the title to sharetitle[1] with its menu icon.
		switch (arg0) {
		case 0:{   //当前是事项
			layout_matter.setSelected(true);
			layout_contacts.setSelected(false);
			layout_share.setSelected(false);
			layout_me.setSelected(false);
			// Only the matter page shows the home button; tapping it opens InfoActivity through
			// onOptionsItemSelected.
			getActionBar().setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT <= 17) {
				getActionBar().setTitle("消息");
			}
			setCenterTitle(getResources().getStringArray(R.array.mattertitle)[currentMatterId]);
			showCenterTitleIcon(true);
		}
			break;
			
		case 1:{ //当前是联系人
			layout_matter.setSelected(false);
			layout_contacts.setSelected(true);
			layout_share.setSelected(false);
			layout_me.setSelected(false);
			getActionBar().setDisplayHomeAsUpEnabled(false);
			if (Build.VERSION.SDK_INT <= 17) {
				getActionBar().setTitle("");
			}
			setCenterTitle(R.string.contacts_title);
			showCenterTitleIcon(false);
		}
			break;
		case 2:{  //当前是分享
			layout_matter.setSelected(false);
			layout_contacts.setSelected(false);
			layout_share.setSelected(true);
			layout_me.setSelected(false);
			getActionBar().setDisplayHomeAsUpEnabled(false);
			if (Build.VERSION.SDK_INT <= 17) {
				getActionBar().setTitle("");
			}
			setCenterTitle(getResources().getStringArray(R.array.sharetitle)[currentShareId]);
			showCenterTitleIcon(true);
		}
			break;
		case 3: {   //当前是我
			layout_matter.setSelected(false);
			layout_contacts.setSelected(false);
			layout_share.setSelected(false);
			layout_me.setSelected(true);
			getActionBar().setDisplayHomeAsUpEnabled(false);
			if (Build.VERSION.SDK_INT <= 17) {
				getActionBar().setTitle("");
			}
			setCenterTitle(R.string.me_title);
			showCenterTitleIcon(false);
		}
			break;

		default:
			break;
		}
		
	}
	
	
	@Override
	public void onClick(View v) {
		// The base class gets the click first; the switch below handles only this activity's ids.
		super.onClick(v);
		switch (v.getId()) {
		
		case R.id.iv_guid_add_matter: //引导打开创建事项界面
		{
			setIVGuidGone();
			// matterFragment always exists here, since initValues creates it during onCreate.
			matterFragment.openAddMatter();
		}
	    break;
		case R.id.layout_matter:
			// Tab clicks only move the pager; onPageSelected then updates the tabs and the title.
			viewPager.setCurrentItem(0);
			break;
		case R.id.layout_contacts:
			viewPager.setCurrentItem(1);
			break;
		case R.id.layout_share:
			viewPager.setCurrentItem(2);
			break;
		case R.id.layout_me:
			viewPager.setCurrentItem(3);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:{
			// Request code 1000 is matched in onActivityResult, where result 1107 switches to the
			// share page.
			Intent intent = new Intent(this, InfoActivity.class);
			startActivityForResult(intent, 1000);
			break;
		}
		
		

		default:
			break;
		}
		return false;
	}
	
	@Override
	public void onTitleCilck(View v) {
		// 点击了标题
		// 事项标题，分享标题弹出
		switch (viewPager.getCurrentItem()) {
		case 0:
		{
			showMatterPopMenu(v);
		}
		    break;
        case 2:
        {
        	showSharePopMenu(v);
        }
			break;
		default:
			break;
		}
	}
	
	public void showMatterPopMenu(View v) {
		if(matterTitleSeletPopupWindow == null) {
			matterTitleSeletPopupWindow = new MainTitleSeletPopupWindow(this, R.array.mattertitle, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The popup is dismissed before the choice is applied. Picks map to Bundles
					// for MatterFragment.selectItem: 0 gives is_star null, 1 gives is_star "1",
					// and 2 gives is_star null plus unread true.
					matterTitleSeletPopupWindow.dismiss();
					switch (position) {
					case 0:
					{
						currentMatterId = 0;
						setCenterTitle(getResources().getStringArray(R.array.mattertitle)[currentMatterId]);
						Bundle bundle = new Bundle();
						bundle.putString("is_star", null);
						matterFragment.selectItem(bundle);
					}
						break;
					case 1:
					{
						currentMatterId = 1;
					    setCenterTitle(getResources().getStringArray(R.array.mattertitle)[currentMatterId]);
					    Bundle bundle = new Bundle();
						bundle.putString("is_star", "1");
						matterFragment.selectItem(bundle);
					}
						break;
					case 2:
{
						
						currentMatterId = 2;
					    setCenterTitle(getResources().getStringArray(R.array.mattertitle)[currentMatterId]);
					    Bundle bundle = new Bundle();
						bundle.putString("is_star", null);
						bundle.putBoolean("unread", true);
						matterFragment.selectItem(bundle);
					}
						break;
					default:
						break;
					}
				}
			});	
		}
		// Anchors the menu below the tapped title view.
		matterTitleSeletPopupWindow.showAsDropDown(v);
	}
	
	public void showSharePopMenu(View v) {
		if(shareTitleSeletPopupWindow == null) {
			shareTitleSeletPopupWindow = new MainTitleSeletPopupWindow(this, R.array.sharetitle, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					shareTitleSeletPopupWindow.dismiss();
					// Share picks: 0 sets both uid and act to null, 1 sets uid to the current
					// account's id, and 2 sets act to "206". The chosen index is kept so the title
					// comes back on reselect.
					switch (position) {
					case 0:
					{              
						currentShareId = 0;
						setCenterTitle(getResources().getStringArray(R.array.sharetitle)[currentShareId]);
						Bundle bundle = new Bundle();
						bundle.putString("uid", null);
						bundle.putString("act", null);
						shareFragment.selectItem(bundle);
					}
						break;
					case 1:
					{
						currentShareId = 1;
					    setCenterTitle(getResources().getStringArray(R.array.sharetitle)[currentShareId]);
					    Bundle bundle = new Bundle();
					    bundle.putString("act", null);
						bundle.putString("uid", Account.getUserID(MainActivity.this));
						shareFragment.selectItem(bundle);
					}
						break;
					case 2:
					{
						currentShareId = 2;
					    setCenterTitle(getResources().getStringArray(R.array.sharetitle)[currentShareId]);
					    Bundle bundle = new Bundle();
						bundle.putString("uid", null);
						bundle.putString("act", "206");
						shareFragment.selectItem(bundle);
					}
						break;
					default:
						break;
					}
				}
			});
		}
		shareTitleSeletPopupWindow.showAsDropDown(v);
	}
	
	/**
	 * Created with the activity on the main thread, so the delayed guide-hiding task runs on the
	 * UI thread.
	 */
	private Handler hander = new Handler();
	
	@Override
	protected void onResume() {
		super.onResume();

		// 是否第一次显示引导
		if (!Account.getIsGuidShow(this, "main")) {
			// 重置
			if (ivAdd.getVisibility() == View.GONE) {
				ivAdd.setVisibility(View.VISIBLE);
			}

			// 显示引导
			getActionBar().hide();
			ivGuid = new DispatchImageView(this);
			ivGuid.setImageResource(R.drawable.welcome_guid_create_matter);
			ivGuid.setScaleType(ImageView.ScaleType.FIT_XY);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ivGuid.setLayoutParams(params);
			WindowManager.LayoutParams p = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			// Adds the image on top of the existing content rather than replacing it.
			getWindow().addContentView(ivGuid, p);
			Account.setGuidShowed(this, "main");
			// If the user tapped ivAdd first, setIVGuidGone has already nulled ivGuid, so this
			// call does nothing to the image.
			hander.postDelayed(new Runnable() {
				@Override
				public void run() {
					// 隐藏引导图
					setIVGuidGone();

					// actionBar恢复显示
					if (!getActionBar().isShowing()) {
						getActionBar().show();
					}

				}
			}, 3000);
		} else {
			// On later resumes, this brings back a bar the guide may have hidden and drops any
			// leftover image.
			if (!getActionBar().isShowing()) {
				getActionBar().show();
			}
			setIVGuidGone();
		}
	}
	
	public void setIVGuidGone() {
		// Acts only on a visible image. The view stays attached but GONE, and the reference is
		// cleared so later calls do nothing.
		if(ivGuid != null && ivGuid.getVisibility() == View.VISIBLE){
			ivGuid.setVisibility(View.GONE);
			ivGuid = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the InfoActivity request (1000) with result 1107 moves the pager to the share page.
		if (requestCode == 1000 && resultCode == CodeConstans.RESULT_CODE_OPEN_SHARE) {
			viewPager.setCurrentItem(2);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
