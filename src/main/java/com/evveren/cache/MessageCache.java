package com.evveren.cache;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps server JSON responses as strings in the given preferences, so a screen can show the last
 * response while offline or before the network answers.
 */
public class MessageCache {

	private SharedPreferences preferences;

	public void setSharedPreference(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * Returns the response stored under key, or null when none is stored or it does not parse.
	 */
	public JSONObject get(String key) {
		// setSharedPreference must be called first, because preferences is null until then.
		String json = preferences.getString(key, null);
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	public void put(String key, JSONObject value) {
		// apply writes to disk in the background, but get sees the new value at once.
		preferences.edit().putString(key, value.toString()).apply();
	}
}
