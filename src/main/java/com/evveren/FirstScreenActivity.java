/*
 * Routing screen with no lasting UI: it reads flags from CapsuleApplication, opens one next
 * activity and then finishes. The camera tutorial comes first, and its flag is cleared so it shows
 * once. A saved access token together with a verified account leads to MainActivity, and every
 * other case leads to SplashActivity.
 */
package com.evveren;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.evveren.app.CapsuleApplication;

public class FirstScreenActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_screen);
		CapsuleApplication mApplication = ((CapsuleApplication)getApplication());
		Intent intent = null;
		if(mApplication.shouldShowCameraTuto()){
			intent = new Intent(this,IntroductionActivity.class);
			startActivity(intent);
			mApplication.setCameraTutorial(false);
		}else if(mApplication.getAccessToken() != null && 
				 mApplication.isAccountVerified()){
			Intent i = new Intent(FirstScreenActivity.this,MainActivity.class);
	        // NEW_TASK with CLEAR_TASK drops the current task, so pressing back in MainActivity
	        // cannot return to this routing screen.
	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        startActivity(i);
	        finish();
		} else {
			intent = new Intent(this,SplashActivity.class);
			startActivity(intent);
		}
		finish();
	}
}
