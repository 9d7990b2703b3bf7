// Stand-in for com.google.android.gms.cast.CastMediaControlIntent of Google Play services (cast),
// which no registry serves: only the member the app calls.
package com.google.android.gms.cast;

/**
 * Builds the MediaRouter control category that selects Cast devices able to run a receiver app.
 */
public final class CastMediaControlIntent {
	private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

	private CastMediaControlIntent() {
	}

	/**
	 * The category for Cast devices that can run the receiver with the given application id.
	 */
	public static String categoryForCast(String applicationId) {
		// Null isn't rejected here; Play services throws IllegalArgumentException.
		return CATEGORY_CAST + "/" + applicationId;
	}
}
