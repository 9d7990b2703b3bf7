package com.evveren.cache;

/**
 * Called by ImageLoader once a fetched photo is shown in its ImageView.
 */
public interface onCompleteImageLoading {
	/**
	 * Not called when loading fails and error_img is shown.
	 */
	public void onCompleteImageFetch();
}
