/*
 * Hosts ContactsFragmet in a single container, with the mode taken from the "type" intent extra
 * (default 1). Type 1 shows one list under a plain title. Types 2 and 3 build two fragments,
 * constructed with 2 and 3, and swap them using two tab labels in the action bar. type is read
 * before super.onCreate, so it is already set if initActionBar runs during base-class setup.
 */
package com.solsazo.jobchat.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solsazo.jobchat.R;
import com.solsazo.jobchat.friend.ContactsFragmet;

/**
 * 个人通讯录
 *
 */
@SuppressLint("Recycle")
public class PrivateContactsActivity extends AbsActionBarActivity {

    TextView tv_all, tv_me;
    FrameLayout fragment;
    ContactsFragmet contactsFragmet;
    ContactsFragmet contactsFragmet_me;
    private int type = 1;
    private View ownActionTitle;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        type = getIntent().getIntExtra("type", 1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setActionBarTitle("联系人");
        initView();
    }

    private void initView() {
        fragment = (FrameLayout) findViewById(R.id.fg_info);
        // Any type other than 1 starts on the fragment built with 2, even when the extra was 3.
        // This matches the first tab being marked selected in initActionBar.
        if (type == 1) {
            contactsFragmet = new ContactsFragmet(type);
        } else {
            contactsFragmet = new ContactsFragmet(2);
            contactsFragmet_me = new ContactsFragmet(3);

        }

        getSupportFragmentManager().beginTransaction().add(R.id.fg_info, contactsFragmet).commit();
    }

    @Override
	protected void initActionBar() {
    	super.initActionBar();
    	// Replaces the centre title with a two-label tab bar. The selected label is made
    	// unclickable, so tapping it cannot reload the fragment already shown.
    	if(type==2 || type==3)
    	{
    		ownActionTitle = getLayoutInflater().inflate(R.layout.actionbar_companycontatct_title, null);
    		rl_centerLayout.removeAllViews();
    		rl_centerLayout.addView(ownActionTitle);
    		tv_all = (TextView) findViewById(R.id.tv_actionbar_title_1);
            tv_me = (TextView) findViewById(R.id.tv_actionbar_title_2);
            tv_all.setOnClickListener(this);
            tv_me.setOnClickListener(this);
            tv_all.setSelected(true);
            tv_all.setClickable(false);
            tv_me.setSelected(false);
    	}
    	else
    	{
    		setCenterTitle("我的通讯录");
    	}
	}



    @SuppressLint("Recycle")
	@Override
    public void onClick(View v) {
        // Both labels exist only in modes 2 and 3. Each one swaps which label is selected and
        // clickable, records the mode in type, and replaces the container with the matching
        // fragment.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_actionbar_title_1:
                tv_all.setSelected(true);
                tv_me.setSelected(false);
                tv_all.setClickable(false);
                tv_me.setClickable(true);
                type=2;
                getSupportFragmentManager().beginTransaction().replace(R.id.fg_info, contactsFragmet).commit();
                break;
            case R.id.tv_actionbar_title_2:
                tv_all.setSelected(false);
                tv_me.setSelected(true);
                tv_all.setClickable(true);
                tv_me.setClickable(false);
                type=3;
                getSupportFragmentManager().beginTransaction().replace(R.id.fg_info, contactsFragmet_me).commit();
                break;
        }
    }
}
