/*
 * Callback through which ImageDownloadManager delivers a downloaded bitmap to its user.
 */
package com.evveren.facebook;

import android.graphics.Bitmap;

public interface onCompleteDownloadingImageListner {
	public void onCompleteFetchingBitmap( Bitmap bitmap );
}
