/*
 * Downloads every photo of one capsule to external storage while showing progress notifications.
 * Each intent carries a capsule id and name. onHandleIntent resets the per-intent counters and
 * latch, asks the server for the photo URLs, posts a "started" notification and then blocks on the
 * latch. The URL response queues one DownloadTask per photo, and the task listener counts finished
 * and failed downloads, updates the notification and asks the media scanner to index each saved
 * file. The latch is released once: when no task was queued, when the list request fails, or when
 * the last queued download has ended.
 */
package com.evveren.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.MainActivity;
import com.evveren.R;
import com.evveren.app.CapsuleApplication;
import com.evveren.model.DataHolder;
import com.fenlevo.android.download.DownloadManager;
import com.fenlevo.android.download.DownloadTask;
import com.fenlevo.android.download.DownloadTaskListener;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadIntentService extends IntentService {

    private NotificationManager mNotificationManager;
    /**
     * Counts successful downloads only. It is shown in the notification text and compared with
     * mQueuedNum to choose the "completed" title.
     */
    private int downloadCount = 0;
    /**
     * Number of DownloadTasks added for the current capsule; it is set only while the URL response
     * is processed.
     */
    private int mQueuedNum;
    // Downloads that finished or failed; the intent is done when it reaches mQueuedNum.
    private int mEndedNum;
    /**
     * Single-count latch that keeps onHandleIntent, and so the service's worker thread, waiting
     * until this capsule's work has ended.
     */
    private CountDownLatch mDone;
    String capName;
    RequestQueue mVolleyQueue;
    DownloadManager mMgr;
    CapsuleApplication mCapsuleApplication;

    public DownloadIntentService() {
        super("Download");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String capsuleID = intent.getStringExtra("id");
        capName = intent.getStringExtra("capName");
        // IntentService handles intents one after another on the same object, so all per-capsule
        // state is reset here before any request is sent.
        downloadCount = mQueuedNum = mEndedNum = 0;
        mDone = new CountDownLatch(1);
        mCapsuleApplication = (CapsuleApplication) getApplication();
        // The app's shared request queue is used; a new download manager is built for every
        // intent, so state is not shared between capsules.
        mVolleyQueue = CapsuleApplication.getRequestQueue();
        mMgr = new DownloadManager(DownloadIntentService.this, new Handler(getMainLooper()));
        requestPhotoUrls(capsuleID);
        sendNotification();
        // Waits until the list request and every download have ended, so the service is not
        // stopped mid-download and the next intent starts only after this capsule.
        try {
            mDone.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void requestPhotoUrls(String capId) {
        // The capsule id goes straight into the path, giving for example BASE_URL +
        // "capsule/42/photourl". The GET carries an empty JSON object as its body.
        String url = DataHolder.BASE_URL + "capsule/" + capId + "/photourl";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                onCompleteFetchingPhotoUrls, onError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                // The access token is read from the application when the request is sent and
                // passed as the Authorization header.
                headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                return headerMap;
            }

        };
        mVolleyQueue.add(jsObjRequest);
    }

    private Response.Listener<JSONObject> onCompleteFetchingPhotoUrls = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // A missing "items" array or a bad entry throws JSONException and stops the loop.
                // Tasks queued before that point stay queued and counted.
                JSONArray itemArray = jsonObject.getJSONArray("items");
                for (int i = 0; i < itemArray.length(); i++) {
                    JSONObject mObject = itemArray.getJSONObject(i);
                    String imageUrl = "https://" + mObject.getString("photoUrl") + "=s1920";
                    // All photos of one capsule share the folder named after capName, which is
                    // created on first use.
                    File mPath = getImageSaveLocation(DownloadIntentService.this.getApplicationContext(), capName);
                    Log.v("Path", mPath.getAbsolutePath());
                    // The time and the photo's index keep the names of one capsule apart.
                    String mImageName = "capsule" + System.currentTimeMillis() + "_" + i + ".jpg";
                    DownloadTask task = new DownloadTask(getApplicationContext(), mMgr, imageUrl, mImageName, mPath.toString(), mDownloadTaskListener);
                    // Counted as each task is added, and mEndedNum is later compared with this
                    // total. With three photos, the latch opens when the third download finishes
                    // or fails.
                    ++mQueuedNum;
                    mMgr.addTask(task);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            Log.v("cap url", jsonObject.toString());
            // With no items, or a parse error before the first task, no download callback will
            // ever fire, so the latch is released here to let onHandleIntent return.
            if (mQueuedNum == 0) {
                mDone.countDown();
            }
        }
    };
    private Response.ErrorListener onError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            //TODO handle failure
            Log.v("Error", "Test +errrirrr");
            // Nothing will be downloaded, so the "started" notification is taken away.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(capName.hashCode());
            // Releasing the latch lets onHandleIntent return even though nothing was fetched.
            mDone.countDown();
        }
    };
    DownloadTaskListener mDownloadTaskListener = new DownloadTaskListener() {

        @Override
        public void updateProcess(DownloadTask downloadTask) {
        }

        @Override
        public void finishDownload(DownloadTask downloadTask) {
            Log.v("Download Comlete", downloadTask.getFilePath() + File.separator + downloadTask.getFileName());
            // Worked example with three photos that all succeed: the third success makes
            // downloadCount 3, equal to mQueuedNum, so the notification reads "<name> Download
            // completed" and "3 of 3 image downloaded".
            ++downloadCount;
            sendNotification(downloadCount);
            // Asks the media scanner to index the file so the photo appears in the gallery.
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{downloadTask.getFilePath() + File.separator + downloadTask.getFileName()}, null, null);
            // Successes and failures both count toward mEndedNum, so the latch opens after the
            // last task ends either way.
            if (++mEndedNum == mQueuedNum) {
                mDone.countDown();
            }
        }

        @Override
        public void errorDownload(DownloadTask downloadTask, Throwable error) {
            Log.v("Error in dowload", downloadTask.getUrl());
            // A failed download is not added to downloadCount and does not update the
            // notification; it only moves mEndedNum toward mQueuedNum.
            if (++mEndedNum == mQueuedNum) {
                mDone.countDown();
            }
        }

        @Override
        public void preDownload(DownloadTask downloadTask) {

        }

        @Override
        public void queuedTask(DownloadTask downloadTask) {

        }

        @Override
        public void pausedDownload(DownloadTask downloadTask) {
        }

        @Override
        public void resumedDownload(DownloadTask downloadTask) {
        }

        @Override
        public void deletedDownload(DownloadTask downloadTask) {
        }

    };

    public static File getImageSaveLocation(Context mContext, String capsulename) {

        // Resolves to DCIM/CapsuleShots/<capsulename> under the external storage root, for example
        // DCIM/CapsuleShots/Trip.
        File mediaStorageDir = new File(
                Environment.getExternalStorageDirectory(),
                "DCIM/CapsuleShots/" + capsulename);
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {

            }
        }
        File mediaFile = new File(mediaStorageDir.getPath());
        Log.v("Saved Image Path", mediaFile.toString());
        return mediaFile;
    }

    private void sendNotification(int totalCount) {
        // Posts under capName.hashCode(), the same id as the "started" notification, so each
        // update replaces that entry instead of adding a new one. Tapping it opens MainActivity.
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_capsule)
                        .setContentTitle(downloadCount == mQueuedNum ? capName + " Download completed"
                                : capName + " Download in progress")
                        .setContentText(downloadCount + " of " + mQueuedNum + " image downloaded");

        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(capName.hashCode(), notification);
    }

    /**
     * Posts the first notification for the capsule, with sound and vibration. Later progress
     * updates use the same id but set no sound or vibration defaults.
     */
    private void sendNotification() {
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_capsule)
                        .setContentTitle("Capsule Download started")
                        .setContentText("Your capusule is being downloaded")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("Your capusule is being downloaded"));

        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        mNotificationManager.notify(capName.hashCode(), notification);
    }
}
