/*
 * Hosts a SendToFragment, giving it the "bundle" extra from the launching intent as its arguments,
 * and forwards the action bar's add-friend button to that fragment. A broadcast receiver for the
 * "Finish Send To page" action closes the activity when that broadcast arrives; it is registered
 * in onCreate and unregistered in onDestroy. onResume shows a tutorial dialog while the
 * application's flag allows it.
 */
package com.evveren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.evveren.app.CapsuleApplication;
import com.evveren.fragment.SendToFragment;
import com.evveren.tuto.TutoDialog;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

/**
 * SendToActivity.java
 * 
 * Load SendToFragment and manages the actionbar buttons.
 * 
 */
public class SendToActivity extends BaseActivity {

	CapsuleApplication mCapsuleApplication;
	SendToFragment sendToFragment;
	BroadcastReceiver broadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendto, true);

		mCapsuleApplication = (CapsuleApplication) getApplication();

		txtActionBarTitle = (CapsuleTextView) findViewById(R.id.txtTttle);
		txtActionBarTitle.setText("Send To");

		btnActionRight = (FontIcon) findViewById(R.id.btnRight);
		btnActionRight.setVisibility(View.VISIBLE);
		btnActionRight.setText(getString(R.string.font_icon_add_friend));
		btnActionRight.setOnClickListener(onActionItemClickListner);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		sendToFragment = new SendToFragment();
		// If the intent carries no "bundle" extra, the fragment gets null arguments.
		sendToFragment.setArguments(getIntent().getBundleExtra("bundle"));

		transaction.replace(R.id.fragmentHolder, sendToFragment);
		transaction.commit();

		// Listen and destroy Activity.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Finish Send To page");
		// Any broadcast with this action finishes the activity, whichever component sends it.
		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(broadcastReceiver, intentFilter);
	}

	/** Actionbar buttons' OnClickListner */
	private View.OnClickListener onActionItemClickListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnRight) {
				// The fragment handles the add-friend action and receives the clicked view's id.
				sendToFragment.onActionbarMenuItemClick(v.getId());
			} else if (v.getId() == R.id.btnBack) {
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would stay registered
		// after the activity is destroyed.
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Because this runs in onResume, the tutorial can appear when returning to the screen and
		// not only on first creation, until the flag is cleared.
		if (mCapsuleApplication.shouldShowSendtoTuto()) {
			TutoDialog memoriesDialog = TutoDialog.newInstance(getString(R.string.tuto_sendto), "=");
			memoriesDialog.show(getSupportFragmentManager(), "recent_tuto");
			// Clearing the flag right after showing the dialog keeps the tutorial from appearing
			// again.
			mCapsuleApplication.setSendtoTutorial(false);
		}

	}
}
