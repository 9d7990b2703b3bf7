package com.evveren.widgets;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator is responsible to show an visual indicator on the total views
 * number and the current visible view.
 */
interface PageIndicator extends ViewPager.OnPageChangeListener { 
	/**
	 * Bind the indicator to a ViewPager.
	 */
	 public void setViewPager(ViewPager view);
	 
	 /**
	  * Binds like the single-argument form, then starts on the given page.
	  */
	 public void setViewPager(ViewPager view, int initialPosition);
	 
	 /**
	  * Moves the bound pager to the given page and updates the indicator to match.
	  */
	 public void setCurrentItem(int item);
	 
	 /**
	  * Set a page change listener which will receive forwarded events.
	  */
	 public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	 
	 /**
	  * Notify the indicator that the fragment list has changed.
	  */
	 public void notifyDataSetChanged();
}
