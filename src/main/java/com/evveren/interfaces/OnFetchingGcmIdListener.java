package com.evveren.interfaces;

public interface OnFetchingGcmIdListener {

	/**
	 * Notifies that gcm Id Fetching is complete
	 * 
	 * @param gcmId
	 *            - the fetched gcm Id
	 */
	public void onComplete(String gcmId);
}
