package com.evveren.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the dashboard, one per fragment of the given list, in list order; the fragments are
 * kept, not rebuilt, as the user swipes.
 */
public class DashBoardViewPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> fragmentList;

	public DashBoardViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
		super(fm);
		this.fragmentList = fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		// The position indexes the list directly, and getCount reports the list size, so every
		// position the pager asks for is in range.
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}
}
