package com.evveren.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.evveren.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads photos from URLs or local files into ImageViews off the main thread. Decoded bitmaps are
 * kept in a memory cache shared by all loaders, downloads in a file cache under the app's cache
 * dir. While loading the view shows capsule_image_holder, on failure error_img; a loaded photo is
 * set as a TransitionDrawable fading from the placeholder (layer 0) to a BitmapDrawable (layer 1).
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";
	private static final int TIMEOUT_MS = 30000;
	private static final int FADE_MS = 300;

	/** Decoded bitmaps by URL or file path, limited to an eighth of the heap (sizes in KB). */
	private static final LruCache<String, Bitmap> memoryCache =
			new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Sizes are in KB to match the limit. A 1000 x 1000 ARGB_8888 bitmap is
					// 4,000,000 bytes, or 3906 KB; a 64 MB heap gives a limit of 8192 KB.
					return bitmap.getByteCount() / 1024;
				}
			};
	/**
	 * At most three loads run at once across all loaders; further loads wait in the pool's queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private final Context context;
	private final File cacheDir;
	/**
	 * Results are posted to the main thread, the only thread allowed to touch views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The image each view was last asked to show, so a recycled view gets no stale result. */
	private final Map<ImageView, String> views =
			Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		this.context = context;
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/**
	 * Shows the photo at url (a URL without a scheme is fetched over https), then calls listener.
	 */
	public void DisplayImage(String url, ImageView imageView, onCompleteImageLoading listener) {
		display(url, null, imageView, listener);
	}

	/**
	 * Shows the photo stored in file.
	 */
	public void DisplayImage(File file, ImageView imageView) {
		display(file.getAbsolutePath(), file, imageView, null);
	}

	private void display(final String key, final File file, final ImageView imageView,
			final onCompleteImageLoading listener) {
		// This is recorded first, so a load still running for this view's earlier key is dropped
		// when it finishes.
		views.put(imageView, key);
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			show(imageView, cached, listener);
			return;
		}
		// The placeholder replaces whatever a recycled view showed until the background load ends.
		imageView.setImageResource(R.drawable.capsule_image_holder);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					// A local file is decoded directly, while a URL goes through the file cache
					// first. decodeFile returns null for data it cannot decode, which shows
					// error_img.
					bitmap = BitmapFactory.decodeFile((file != null ? file : download(key)).getAbsolutePath());
				} catch (IOException e) {
					Log.e(TAG, "Could not load " + key, e);
				}
				if (bitmap != null) {
					// The bitmap is cached even if the view has moved on, so a later request for
					// this key is served from memory.
					memoryCache.put(key, bitmap);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been reused for another image meanwhile.
						if (!key.equals(views.get(imageView))) {
							return;
						}
						if (result == null) {
							imageView.setImageResource(R.drawable.error_img);
						} else {
							show(imageView, result, listener);
						}
					}
				});
			}
		});
	}

	private void show(ImageView imageView, Bitmap bitmap, onCompleteImageLoading listener) {
		Drawable photo = new BitmapDrawable(context.getResources(), bitmap);
		TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
				context.getResources().getDrawable(R.drawable.capsule_image_holder), photo });
		// The placeholder layer takes the photo's size, so the drawable has the photo's shape.
		drawable.setLayerSize(0, photo.getIntrinsicWidth(), photo.getIntrinsicHeight());
		// The placeholder fades out as the photo fades in, so it does not show through a photo
		// with transparent parts.
		drawable.setCrossFadeEnabled(true);
		imageView.setImageDrawable(drawable);
		drawable.startTransition(FADE_MS);
		if (listener != null) {
			// On a memory-cache hit this runs synchronously on the caller's thread.
			listener.onCompleteImageFetch();
		}
	}

	/**
	 * Returns the file cache entry for url, fetching it first when it is not there.
	 */
	private File download(String url) throws IOException {
		// The file is named by the URL's hash code; for example, "a" gives the file "97".
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		// An existing file is returned without a network call, so each URL is fetched once per
		// cache dir.
		if (file.exists()) {
			return file;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.contains("://") ? url : "https://" + url)
				.openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		// This throws IOException on connect failures and error statuses; no cache file has been
		// created by then.
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
			in.close();
			connection.disconnect();
		}
		return file;
	}
}
