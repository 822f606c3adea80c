/*
 * Gives a ViewPager one page per fragment in a list that is supplied after construction.
 */
package com.solsazo.jobchat.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的页面适配器，每页一个 Fragment；setFragments 之前没有页面。
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	public ViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Only stores the list; the pager sees it the next time it asks for the count.
	 */
	public void setFragments(List<Fragment> fragments) {
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// Asked only for positions below getCount, which is 0 while the list is null.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments != null ? fragments.size() : 0;
	}
}
