/*
 * Shows one ChildFragment, built from the params bundle of the starting intent, under a title
 * reading Gallery. The right action-bar button is made visible with the caption icon. Its clicks
 * are passed on as view ids to childFragment.onActionbarMenuItemClick, so the fragment decides
 * what the button does.
 */
package com.evveren;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.evveren.fragment.ChildFragment;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

public class GalleryPhotoActivity extends BaseActivity{

	
	/**
	 * Kept as a field so the action-button listener reaches the same instance that was committed.
	 */
	ChildFragment childFragment;
	FragmentManager mFragmentManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery, true);
		txtActionBarTitle = (CapsuleTextView)findViewById(R.id.txtTttle);
		btnActionRight = (FontIcon)findViewById(R.id.btnRight);
		btnActionRight.setText(getResources().getString(R.string.font_icon_caption));
		txtActionBarTitle.setText("Gallery");
		btnActionRight.setVisibility(View.VISIBLE);
		btnActionRight.setOnClickListener(onActionItemClickListner);
		// getBundleExtra returns null when the params extra is absent, and the fragment then gets
		// null arguments.
		Bundle bundle = getIntent().getBundleExtra("params");
		childFragment = new ChildFragment();
		childFragment.setArguments(bundle);
		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.replace(R.id.fragmentContainer, childFragment);
		transaction.commit();
		
	}
	
	/**
	 * Keeps the default back behaviour unchanged.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The field initialiser runs before onCreate, so the listener already exists when onCreate
	 * attaches it. childFragment is read only at click time, after onCreate has set it.
	 */
	View.OnClickListener onActionItemClickListner = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			childFragment.onActionbarMenuItemClick(v.getId());
		}
	};
	
}
