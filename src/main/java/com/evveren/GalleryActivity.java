/*
 * Hosts the album screen. onCreate hides the title bar and puts an AlbumFragment in
 * fragmentContainer, passing it the capId extra from the starting intent. The public
 * switchFragment swaps in further screens. The first fragment is not added to the back stack, so
 * pressing back from it closes the activity.
 */
package com.evveren;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.evveren.fragment.AlbumFragment;
import com.evveren.widgets.CapsuleTextView;

public class GalleryActivity extends BaseActivity{

	FragmentManager mFragmentManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery, true);
		txtActionBarTitle = (CapsuleTextView)findViewById(R.id.txtTttle);
		txtActionBarTitle.setText("GALLERY");
		((View)txtActionBarTitle.getParent()).setVisibility(View.GONE);
		AlbumFragment dashBoardFragment = new AlbumFragment();
		Bundle mBundle = new Bundle();
		// capId is passed on as given; if the intent lacks that extra, the fragment receives null.
		mBundle.putString("capId", getIntent().getStringExtra("capId"));
		dashBoardFragment.setArguments(mBundle);
		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.replace(R.id.fragmentContainer, dashBoardFragment);
		transaction.commit();
	}
	
	public void switchFragment(Fragment fragment){
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.replace(R.id.fragmentContainer, fragment);
		// Each switch is pushed on the back stack, so back returns to the previous fragment.
		// Because commit runs asynchronously, the logged count may not include this entry yet.
		transaction.addToBackStack(null);
		transaction.commit();
		Log.v("count", mFragmentManager.getBackStackEntryCount()+"");
	}

}
