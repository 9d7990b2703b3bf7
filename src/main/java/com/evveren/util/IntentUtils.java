package com.evveren.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Starts activities with a screenshot of the calling screen, which BaseActivity shows behind its
 * sliding panel for swipe-back.
 */
public class IntentUtils {

	/** Intent extra holding the caller's screenshot as JPEG bytes. */
	public static final String KEY_PREVIEW_IMAGE = "preview_image";

	/**
	 * Puts a screenshot of the calling activity's window into intent and starts it. context must
	 * be an Activity. A window not yet laid out gives no screenshot; the started activity is then
	 * not slideable.
	 */
	public static void startPreviewActivity(Context context, Intent intent) {
		View decorView = ((Activity) context).getWindow().getDecorView();
		// A zero width or height would make createBitmap throw, so a window not yet laid out sends
		// no extra.
		if (decorView.getWidth() > 0 && decorView.getHeight() > 0) {
			Bitmap screenshot = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(),
					Bitmap.Config.ARGB_8888);
			decorView.draw(new Canvas(screenshot));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Quality 70 keeps the bytes small, since intent extras pass through a size-limited
			// Binder transaction.
			screenshot.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
			// The JPEG bytes are already in the stream, so the bitmap can be freed here.
			screenshot.recycle();
			intent.putExtra(KEY_PREVIEW_IMAGE, bytes.toByteArray());
		}
		context.startActivity(intent);
	}
}
