package com.evveren.gcm;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evveren.model.DataHolder;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages in the background when no registration id is stored
 * yet, and keeps the id in the default preferences for the login and register requests.
 */
public class GcmManager {

	/**
	 * Google project number the backend sends push messages from; it is not known here, so a
	 * deployment sets it.
	 */
	private static final String SENDER_ID = "";

	private final Context context;

	public GcmManager(Activity activity) {
		// The application context is kept, so the background thread holds no activity.
		this.context = activity.getApplicationContext();
		// A stored id is reused without contacting GCM; only an empty id triggers registration.
		if (getRegistrationId(context).isEmpty()) {
			registerInBackground();
		}
	}

	/**
	 * The stored registration id, or "" when the device is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(DataHolder.GCM_REGID, "");
	}

	private void registerInBackground() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					// commit writes synchronously, which is fine on this background thread.
					PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putString(DataHolder.GCM_REGID, regId).commit();
				} catch (IOException e) {
					// Nothing is stored on failure, so the next GcmManager created tries again.
					Log.v("GCM", "Registration failed: " + e.getMessage());
				}
			}
		}).start();
	}
}
