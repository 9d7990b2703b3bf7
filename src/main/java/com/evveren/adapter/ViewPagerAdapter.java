/*
 * Supplies a ViewPager with one ZoomViewFragment per RecentPhotos entry, passing each fragment its
 * photo as a parcelable argument under "recent". FragmentStatePagerAdapter calls getItem on demand
 * as pages are needed, and getCount follows the current list size.
 */
package com.evveren.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evveren.fragment.ZoomViewFragment;
import com.evveren.model.RecentPhotos;

import java.util.ArrayList;


public class ViewPagerAdapter extends FragmentStatePagerAdapter{

    String capId;
    public ArrayList<RecentPhotos> list;

    public ViewPagerAdapter(FragmentManager fm, ArrayList<RecentPhotos> listImg, String capID) {
        super(fm);
        list = listImg;
        capId=capID;


    }
    @Override
    public Fragment getItem(int position) {
        ZoomViewFragment zoomedFragment = new ZoomViewFragment();
        Bundle data = new Bundle();
        data.putParcelable("recent", list.get(position));
        zoomedFragment.setArguments(data);
        return zoomedFragment;
    }

    @Override
    public int getCount() {
        return list.size();
    }
    


    @Override
    public int getItemPosition(Object object) {
        // If the object is not in the list, this returns POSITION_NONE, which makes the pager
        // rebuild that page after notifyDataSetChanged.
        return (list.contains(object)) ? list.indexOf(object) : POSITION_NONE;
    }

}
