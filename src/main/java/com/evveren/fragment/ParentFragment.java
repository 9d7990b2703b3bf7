/*
 * Base fragment that, in onCreate, stores the application object, the host's support action bar
 * and the shared Volley queue for its subclasses. It also offers an empty onActionbarMenuItemClick
 * hook for subclasses and a log helper. The host must be an ActionBarActivity, because onCreate
 * casts to it.
 */
package com.evveren.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.evveren.app.CapsuleApplication;

public class ParentFragment extends Fragment {
	public RequestQueue mVolleyQueue;
	public CapsuleApplication mCapsuleApplication;
	public ActionBar mActionBar;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		mCapsuleApplication = (CapsuleApplication) getActivity().getApplication();
		mActionBar = ( (ActionBarActivity) getActivity() ).getSupportActionBar();
		// Every fragment uses the app's one shared Volley queue.
		mVolleyQueue = CapsuleApplication.getRequestQueue();
	}

	public void onActionbarMenuItemClick( int id ) {

	}

	/**
	 * Logs at verbose level under the tag "CapsuleShots : " followed by TAG.
	 */
	public void ShowLog( String TAG, String message ) {
		Log.v( "CapsuleShots : " + TAG, message );
	}
}
