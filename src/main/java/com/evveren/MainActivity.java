/*
 * Hosts the three-page dashboard (albums, recent, my capsules) in a CustomViewPager that opens on
 * the middle page. Launch extras can choose the start page and pass shared photos on to
 * SendToActivity. Back returns to the middle page before leaving the activity.
 */
package com.evveren;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evveren.adapter.DashBoardViewPagerAdapter;
import com.evveren.fragment.AlbumFragment;
import com.evveren.fragment.MyCapsuleFragment;
import com.evveren.fragment.ParentFragment;
import com.evveren.fragment.RecentFragment;
import com.evveren.interfaces.onActionItemClickListner;
import com.evveren.widgets.CustomViewPager;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {

	MyCapsuleFragment myCapsuleFragment;
	CustomViewPager viewpager;
	RecentFragment recentFragment;
	AlbumFragment albumFragment;
	// view pager adapter
	DashBoardViewPagerAdapter viewPagerAdapter;
	Fragment currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main, true);
		
		viewpager = (CustomViewPager) findViewById(R.id.viewpager);
		myCapsuleFragment = new MyCapsuleFragment();
		recentFragment = new RecentFragment();
		albumFragment = new AlbumFragment();
		// The add order fixes the page indices: 0 is album, 1 is recent and 2 is my capsule.
		// setCurrentItem calls and onBackPressed rely on these numbers.
		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>() {
			private static final long serialVersionUID = 1L;

			{
				add(albumFragment);
				add(recentFragment);
				add(myCapsuleFragment);

			}
		};
		viewPagerAdapter = new DashBoardViewPagerAdapter(getSupportFragmentManager(),
				fragmentList);
		viewPagerAdapter.notifyDataSetChanged();
		viewpager.setAdapter(viewPagerAdapter);
		viewpager.setCurrentItem(1);
		
		// A launch from a notification opens page 2 when isCapsuleShare is set and stays on page 1
		// otherwise.
		if (getIntent().getBooleanExtra("fromNotification", false)) {
			if (getIntent().getBooleanExtra("isCapsuleShare", false)) 
				viewpager.setCurrentItem(2);			
			else 
			viewpager.setCurrentItem(1);
		}
		// With clipping off, neighbouring pages can draw into the padding around the current page.
		viewpager.setClipChildren(false);
		viewpager.setClipToPadding(false);
		// With only three pages, a limit of 3 keeps every page's fragment alive while swiping.
		viewpager.setOffscreenPageLimit(3);
		// Photos shared from another app before login go on to the send screen.
		if (getIntent().getBundleExtra("bundle") != null) {
			Intent intent = new Intent(this, SendToActivity.class);
			intent.putExtra("bundle", getIntent().getBundleExtra("bundle"));
			startActivity(intent);
		}

	}

	/**
	 * Only btnRight is handled and other ids are ignored. The cast requires currentFragment to be
	 * a ParentFragment when that button is pressed.
	 */
	onActionItemClickListner onActionItemClickListner = new onActionItemClickListner() {
		@Override
		public void OnItemClick(int menuItemId) {
			switch (menuItemId) {
			case R.id.btnRight:
				((ParentFragment) currentFragment)
						.onActionbarMenuItemClick(menuItemId);
				break;

			}

		}
	};

	@Override
	public void onBackPressed() {
		// On page 0 or 2, Back jumps to page 1; a further Back on page 1 goes to the default
		// handling.
		if (viewpager.getCurrentItem() == 1) {
			super.onBackPressed();
		} else {
			viewpager.setCurrentItem(1);
		}

	}
}
