package com.evveren.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evveren.R;
import com.evveren.app.AppController;
import com.evveren.app.CapsuleApplication;
import com.evveren.model.DataHolder;
import com.evveren.model.PhotoUpload;
import com.evveren.util.ParseUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class RemotePostService extends Service {
	private static final String TAG = "RemotePostService";

	private static final int UPLOAD_NOTIFICATION = 93;
	private static final int UPLOAD_STATUS_NOTIFICATION = 99;

	private Notification uploadNotification;
	private int count = 0;
	// Start commands whose upload has not ended yet; the service stops when the last one ends.
	private int startedUploads = 0;

	private NotificationManager notificationManager;

	// The multiple Http post, executed in a background thread.

	private MultiplePostTask multiplePostTask = null;

	// Http Post Parts
	public static final String REMOTE_URL = "url";

	// Bundle Key values for passing to service
	public static final String TRANSACTION_ID = "transactionId";
	public static final String CLASS_NAME = "className";

	public static final String STRING_NAME_PAIRS = "name";

	public static final String STRING_VALUE_PAIRS = "value";

	public static final String FILE_PATHS = "file";

	public static final String SEPARATOR = ",";
	public static final String HEADER_DATA = "header";

	public static final String RESPONSE = "response";

	public static String ERROR = "error";
	public static String MSG = "msg";
	public static String TYPE = "type";
	public static String STATUS = "status";
	public static String VALID = "valid";
	public static String UPLOAD_RESULT = "uploadResult";
	private Context context;

	private ArrayList<String> filepathList;

	private ArrayList<PhotoUpload> remoteurl;
	
	public static final String UPLOAD_FILE_TAG = "video_file";

	private Bundle params;
	// Volley queue for fetching the photo upload urls from the server
	RequestQueue mVolleyQueue;
	CapsuleApplication mCapsuleApplication;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private long totalSize;
	ArrayList<FormBodyPart> formBodyPartList;

	/**
	 * Starts an upload of the given files. Without "fromAdd" the upload urls
	 * are fetched from the server first, otherwise they are taken from the intent.
	 * @param intent
	 * 		carries the file paths and optionally the upload urls
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		// A null intent comes from the system restarting a sticky service; there is nothing to
		// upload, so it only logs.
		if (intent == null) {
			Log.e(TAG, (intent == null ? "intent" : "action")
					+ " was null, flags=" + flags + " bits="
					+ Integer.toBinaryString(flags));
			return Service.START_STICKY;
		}

		startedUploads++;
		params = intent.getExtras();               

		// Without the "fromAdd" extra the upload urls are requested from the server first; with it
		// they must already be in the extras under REMOTE_URL.
		if(params == null || params.getString("fromAdd")==null){
			if (intent.getExtras() != null) {
				filepathList = params.getStringArrayList(FILE_PATHS);
				getUploadPhotosUrl(filepathList);
			} else {

				stopService();
			}
		}else{
			filepathList = params.getStringArrayList(FILE_PATHS);
			remoteurl = params.getParcelableArrayList(REMOTE_URL);
			multiplePostTask = new MultiplePostTask();
			multiplePostTask.execute();
		}

		//if fromAdd is null, then fetch remote urls and store local files

		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		context = this.getApplicationContext();
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mCapsuleApplication = (CapsuleApplication) getApplication();
		//Creating volley queue once
		mVolleyQueue = Volley.newRequestQueue(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Released here because the lock acquired in showUploadInitNotification is never released
		// elsewhere.
		if (wl != null)
			wl.release();
	}
	/**
	 *
	 * Stop everything running here
	 */

	private void stopService() {
		if (--startedUploads > 0)
			return;
		// cancel(true) interrupts the background thread if the task is still running.
		if (multiplePostTask != null) {
			multiplePostTask.cancel(true);
			multiplePostTask = null;
		}
		stopSelf();
	}


	/**
	 * Read the upload urls and file paths from the given params.
	 * @param params
	 * @throws Exception
	 */
	private void populatePostFormBodyList(Bundle params) throws Exception {
		remoteurl = params.getParcelableArrayList(REMOTE_URL);

		filepathList = params.getStringArrayList(FILE_PATHS);
	}


	private PowerManager.WakeLock wl;

	/**
	 * Show a notification while this service is running.
	 */
	private void showUploadInitNotification() {
		// Keep the CPU awake while uploading.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Partial wake lock keeps the CPU running through the uploads while the screen may be off;
		// one lock serves every upload of this service.
		if (wl == null) {
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "generateStreamletTask");
			wl.acquire();
		}

		PendingIntent pIntent = PendingIntent.getActivity(context, 0,new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		uploadNotification = new NotificationCompat.Builder(context)
				.setContentTitle("Uploading Photo...")
				.setContentText("EvveRen")
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_capsule))
				.setContentIntent(pIntent).build();
		uploadNotification.defaults |= Notification.DEFAULT_VIBRATE;
		uploadNotification.defaults |= Notification.DEFAULT_SOUND;

		notificationManager.notify(UPLOAD_NOTIFICATION, uploadNotification);
	}
	
	/**
	 * Replace the upload notification with a success notification and broadcast the finish event.
	 */
	private void showUploadSuccessNotification(int uploaded) {
		notificationManager.cancel(UPLOAD_NOTIFICATION);
		uploadNotification = null;
		PendingIntent pIntent = PendingIntent.getActivity(context, 0,new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		Notification notification = new NotificationCompat.Builder(context)
				.setContentTitle(uploaded + " Photo uploaded")
				.setContentText("CapsuleShots")
				.setSmallIcon(R.drawable.icon_capsule)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_capsule))
				.setContentIntent(pIntent).build();
		// count survives only as long as this service instance, so the badge number restarts when
		// the service is recreated.
		notification.number = ++count;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_SOUND;
		// Setting up auto-cancellation
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(UPLOAD_STATUS_NOTIFICATION,notification);
		
		/*broadcasting finish event*/
		Intent intent = new Intent();
		// Broadcast only after a result of 200, so listeners never hear about failed runs.
		intent.setAction("com.evveren.upload.finish");
		sendBroadcast(intent);
	}

	/**
	 * Requests the upload urls for the given images from the server.
	 */
	private void getUploadPhotosUrl(ArrayList<String> imageList) {

		JSONObject jsonObject = new JSONObject();
		try {
			JSONArray capsuleIDArray = new JSONArray();
			JSONArray imageFileArray = new JSONArray();
			JSONArray captionArray = new JSONArray();
			
			// Keys from AppController.map and AppController.PhoneMap are both appended to the same
			// capsuleIds array, map entries first.
			for (Iterator<?> iterator = AppController.map
					.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry pairs = (Map.Entry) iterator.next();
				capsuleIDArray.put(pairs.getKey());

			}
			
			for (String filePath : imageList) {
				File file = new File(filePath);
				imageFileArray.put(file.getName());
			}
			
			
			for (Iterator<?> iterator = AppController.PhoneMap.entrySet()
					.iterator(); iterator.hasNext();) {
				Map.Entry pairs = (Map.Entry) iterator.next();
				capsuleIDArray.put(pairs.getKey());
			}
			
			if(params.containsKey("captions")){
				// The whole "captions" extra is put in as one array element, not spread across
				// elements.
				captionArray.put(params.get("captions"));
			}
			
			jsonObject.put("capsuleIds", capsuleIDArray);
			jsonObject.put("fileNames", imageFileArray);
			jsonObject.put("captions",captionArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,DataHolder.FETCHING_UPLOAD_PHOTO_URL, 
				jsonObject, onCompleteFetchingPhotosUrl, onErrorFetchingPhotosUrl)
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				Map < String, String > headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
				return headerMap;
			}
		};
		// Zero retries, so a timeout or network failure goes straight to the error listener.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				DataHolder.MY_SOCKET_TIMEOUT_MS, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		mVolleyQueue.add(jsObjRequest);
	}
	 /**  
	  * Parse the upload urls from the response and start uploading.
	  */
	 private Response.Listener<JSONObject> onCompleteFetchingPhotosUrl = new Response.Listener<JSONObject>() {
	  @Override
	  public void onResponse(JSONObject response) {
		  // If parsing fails no upload task starts and the service stops.
		  try {
			remoteurl = ParseUtility.parsePhotoUploadUrl(response);
			multiplePostTask = new MultiplePostTask();
			multiplePostTask.execute();
			
		} catch (JSONException e) {
			e.printStackTrace();
			stopService();
		}
	  }
	 };
	 
	 private Response.ErrorListener onErrorFetchingPhotosUrl = new Response.ErrorListener() {

	  @Override
	  public void onErrorResponse(VolleyError error) {
		  // On failure a toast is shown and the service stops.
		  Toast.makeText(context, "Error in initiating upload", Toast.LENGTH_SHORT).show();
		  stopService();
	  }
	 };


	/**
	 * The AsyncTask :  Make sure this is an inner class of the
	 * service so that it can set the class globals after it finishes
	 *
	 */

	public class MultiplePostTask extends AsyncTask<HttpResponse, Integer, Integer> {
		// This task's own lists: a later start command replaces the service's fields, not these.
		private final ArrayList<String> filepathList = RemotePostService.this.filepathList;
		private final ArrayList<PhotoUpload> remoteurl = RemotePostService.this.remoteurl;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showUploadInitNotification(); 
		}
		/** Posts the data in a background thread
		 * Any exception thrown in the background is printed and reported as 0
		 */
		@Override
		protected Integer doInBackground(HttpResponse... hr) {
			int result = 200;
			try {
				// The upload urls and file paths are paired by index, so filepathList must have at
				// least as many entries as remoteurl; a shorter list throws and the whole run
				// reports 0.
				for(int i = 0; i < remoteurl.size(); i++){
					HttpClient httpClient = new DefaultHttpClient();
					HttpContext localContext = new BasicHttpContext();
					HttpPost httpPost = new HttpPost(remoteurl.get(i).uploadUrl);

					CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
							new CustomMultiPartEntity.ProgressListener() {
								@Override
								public void transferred(long num) {

								}
							});
					
					//Compressing the bitmap
					File newCommpressedFile = storeImage(filepathList.get(i));
					FileBody fileboy = new FileBody(newCommpressedFile);

					FormBodyPart f = new FormBodyPart(UPLOAD_FILE_TAG, fileboy);
					multipartContent.addPart(f);
					totalSize = multipartContent.getContentLength();
					// Logs the multipart size against the original file size, both in KiB.
					Log.v("size upload",""+ totalSize/1024 + "before ::" + new File(filepathList.get(i)).length()/1024);
					// Send it
					httpPost.setEntity(multipartContent);
					HttpResponse response = httpClient.execute(httpPost,
							localContext);
					String serverResponse = EntityUtils.toString(response.getEntity());
					Log.v("Server response", serverResponse);
					int statusCode = response.getStatusLine().getStatusCode();
					httpClient.getConnectionManager().shutdown();
					// Only a 200 removes the compressed copy; any other status leaves it on disk
					// but still moves on to the next file, and the task returns that status.
					if(statusCode == 200){
						//Deleting compressed file after successfully uploaded
						newCommpressedFile.delete();
					}else{
						result = statusCode;
					}
				}
				// Reached only when every post finished without an exception; 200 only when the
				// server answered every post with 200.
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A failed run shows no notification beyond cancelling nothing; the progress
			// notification stays, and the service stops either way.
			if(result ==200){
				showUploadSuccessNotification(filepathList.size());
			}
			Log.v("Upload status code", result + "");
			// Stops the service after every run, success or not, once no other upload is left, so
			// the wake lock is released through onDestroy.
			stopService();
		}
	}
	
	/**AsyncTask Ends*/
	
	/**
	 * Store a new bitmap with the original EXIF information preserved
	 */

	private File storeImage(String oldImageFilePath){
		File pictureFile = getOutputMediaFile();
		Bitmap image = loadPrescaledBitmap(oldImageFilePath);
		// Nothing is decoded into a file when no output path exists; null is returned to the
		// caller.
		if (pictureFile == null){
			Log.d(TAG,
					"Error creating media file, check storage permissions: ");
			pictureFile = null;
		} else try {
			ExifInterface oldExif = new ExifInterface(oldImageFilePath);
			FileOutputStream fos = new FileOutputStream(pictureFile);
			// JPEG at quality 80 is written before the EXIF attributes are saved, because
			// saveAttributes rewrites the existing file.
			try {
				image.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			} finally {
				fos.close();
			}
			ExifInterface newExif = new ExifInterface(pictureFile.getAbsolutePath());
			// Orientation and datetime are copied only when the source has an orientation tag; the
			// new EXIF is saved only in that case.
			if (oldExif.getAttribute(ExifInterface.TAG_ORIENTATION) != null) {
				newExif.setAttribute(ExifInterface.TAG_ORIENTATION, oldExif.getAttribute(ExifInterface.TAG_ORIENTATION));
				if (oldExif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
					newExif.setAttribute(ExifInterface.TAG_DATETIME, oldExif.getAttribute(ExifInterface.TAG_DATETIME));
				}
				if(newExif != null){
					newExif.saveAttributes();
				}
			}
		} catch (FileNotFoundException e) {
			Log.d(TAG, "File not found: " + e.getMessage());
			pictureFile = null;
		} catch (IOException e) {
			Log.d(TAG, "Error accessing file: " + e.getMessage());
			pictureFile = null;
		}
		return pictureFile;
	}

	/**
	 * Create a file for saving a compressed jpeg image
	 */
	private File getOutputMediaFile(){
		File imagePath  = null;
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		imagePath = new File(Environment.getExternalStorageDirectory()
				+ "/Android/data/"
				+ getApplicationContext().getPackageName()
				+ "/Files");

		// Create the storage directory if it does not exist
		if (!imagePath.exists()){
			if (! imagePath.mkdirs()){
				return null;
			}
		}
		String mImageName;
		// Create a media file name
		String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm", Locale.US).format(new Date());
		mImageName="MI_"+ timeStamp +".jpg";
		imagePath = new File(imagePath.getPath() + File.separator+ mImageName);
		return imagePath;
	}

	/** Load up a bitmap that's at least the target size, to reduce the memory we consume */
	private Bitmap loadPrescaledBitmap(final String filename) {
		Bitmap bmp = null;

		final File file = new File(filename);
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		// First pass reads only the dimensions, so no pixel memory is used before the sample size
		// is chosen.
		opts.inJustDecodeBounds = true;

		try {
			final FileInputStream fis = new FileInputStream(file);
			BitmapFactory.decodeStream(fis, null, opts);
			fis.close();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		}

		int resizeScale = 1;
		final int imageMaxSize = getTargetImageSize(opts.outWidth);
		// Only the width is compared with the target, but the ratio below uses the longer side, so
		// a tall portrait image narrower than the target is decoded at full size.
		if (opts.outWidth > imageMaxSize) {
			final double longerSide = Math.max(opts.outHeight, opts.outWidth);
			final double ratio = imageMaxSize / longerSide;
			final double scale = Math.log(ratio) / Math.log(0.5);
			// Rounds the log2 of the scale-down ratio to a power of two for inSampleSize. Example:
			// a 4000x3000 photo against 2048 gives ratio 0.512, log base 0.5 about 0.97, rounded
			// to 1, so inSampleSize is 2 and the decode is about 2000x1500.
			resizeScale = (int) Math.pow(2, (int) Math.round(scale));
		}

		Log.i("capsuleshots", "Resize scale is " + resizeScale);

		final BitmapFactory.Options opts1 = new BitmapFactory.Options();
		opts1.inSampleSize = resizeScale;
		try {
			final FileInputStream fis = new FileInputStream(file);
			bmp = BitmapFactory.decodeStream(fis, null, opts1);
			fis.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	private enum Preference {
		EXTRA_SMALL(630),
		SMALL(1024),
		MEDIUM(2048),
		LARGE(3072);

		int size;

		Preference(int size) {
			this.size = size;
		}
	}

	private int getTargetImageSize(final int imageWidth) {
		final Preference p = Preference.MEDIUM;
		// With MEDIUM fixed, this always returns 2048 and the argument is ignored; only LARGE
		// would make the target the image's own width, which gives a scale of 1.
		return (p == Preference.LARGE) ? imageWidth : p.size;
	}
}
