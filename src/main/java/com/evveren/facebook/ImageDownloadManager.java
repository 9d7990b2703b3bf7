/*
 * Forwards a downloaded image bitmap to the onCompleteDownloadingImageListner given at
 * construction. processResponse accepts a response only when its request is the same object as
 * lastRequest, then clears lastRequest. It passes a non-null bitmap through setImageBitmap to the
 * listener, and a response that carries an error never reaches the listener.
 */
package com.evveren.facebook;

import android.app.Activity;
import android.graphics.Bitmap;

import com.facebook.FacebookException;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;

import java.net.URI;

public class ImageDownloadManager {
	private ImageRequest lastRequest;
	Activity activity;
	onCompleteDownloadingImageListner listner;

	public ImageDownloadManager( Activity activity, onCompleteDownloadingImageListner listner ) {
		this.activity = activity;
		this.listner = listner;
	}

	private void processResponse( ImageResponse response ) {
		if( response.getRequest() == lastRequest ) {
			lastRequest = null;
			Bitmap responseImage = response.getBitmap();
			Exception error = response.getError();
			if( error != null ) {
				new FacebookException( "Error in downloading profile picture for profileId: " );
			} else if( responseImage != null ) {
				setImageBitmap( responseImage );
			}
		}
	}

	private URI profileImageUrl;

	private void setImageBitmap( Bitmap imageBitmap ) {
		if( imageBitmap != null ) {
			listner.onCompleteFetchingBitmap( imageBitmap );
		}
	}

}
