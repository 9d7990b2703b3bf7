/*
 * Turns incoming cloud messages into notifications that open a screen when tapped. onHandleIntent
 * acts only when the extras are non-empty and the type is a normal message, then builds a
 * notification from the JSON text in the "message" extra. The wake lock is released for every
 * intent. A tap opens a comment view for comment, photo and like events, a capsule browse screen
 * for other events, or the splash screen when no access token is stored. The payload's groupId
 * serves as both the PendingIntent request code and the notification id.
 */
package com.evveren.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evveren.CapsuleBrowseActivity;
import com.evveren.QuickCommentViewActivity;
import com.evveren.R;
import com.evveren.SplashActivity;
import com.evveren.app.CapsuleApplication;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;

    NotificationCompat.Builder builder;
    public static final String FROM_NOTIFICATION = "fromNotification";
    private NotificationManager mNotificationManager;

    public GCMIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Send-error and deleted-message types fall into the empty branches below and produce
        // nothing.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type and ignore any message
             * types that are not handled here.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.

                sendNotification(extras);

                Log.v("Notification response", extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle bundle) {
        if (bundle != null) {
            try {
                // A missing "message" extra gives an empty string, which JSONObject rejects with a
                // JSONException, so no notification is posted.
                JSONObject obj = new JSONObject(bundle.getString("message", ""));
                mNotificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                CapsuleApplication capsuleApplication = (CapsuleApplication) getApplication();
                Intent mainActivityIntent = null;

                // A null access token sends the tap to the splash screen, whatever the event type.
                if (capsuleApplication.getAccessToken() != null) {
                    // "type" is required; if it is absent, getString throws and the whole
                    // notification is skipped.
                    if (obj.getString("type").equals("comment")
                            || obj.getString("type").equals("photo")
                            || obj.getString("type").equals("like")) {
                        mainActivityIntent =
                                new Intent(this, QuickCommentViewActivity.class);
                        mainActivityIntent.setAction(FROM_NOTIFICATION);
                        // photoId and groupId are required here. The capsule branch reads
                        // capsuleName with optString, so a missing name becomes an empty string
                        // instead of an error.
                        mainActivityIntent.putExtra("photoId", obj.getString("photoId"));
                        mainActivityIntent.putExtra("groupId", obj.getInt("groupId"));
                    } else {
                        mainActivityIntent =
                                new Intent(this, CapsuleBrowseActivity.class);
                        mainActivityIntent.setAction(FROM_NOTIFICATION);
                        Bundle mBundle = new Bundle();
                        mBundle.putString("id", obj.getString("capsuleId"));
                        mBundle.putString("name", obj.optString("capsuleName"));
                        mBundle.putBoolean("notif", true);
                        mBundle.putInt("groupId", obj.getInt("groupId"));
                        mainActivityIntent.putExtras(mBundle);
                    }

                } else {
                    mainActivityIntent = new Intent(this, SplashActivity.class);
                    mainActivityIntent.setAction(FROM_NOTIFICATION);
                }
                // This extra is added on every branch, alongside the FROM_NOTIFICATION action.
                mainActivityIntent.putExtra("fromNotification", true);
                // Using groupId as the request code keeps PendingIntents of different groups
                // apart. With FLAG_UPDATE_CURRENT, a later message for the same group that targets
                // the same screen replaces the extras of the existing PendingIntent.
                PendingIntent contentIntent = PendingIntent.getActivity(this, obj.getInt("groupId"),
                        mainActivityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.icon_capsule)
                                .setContentTitle(obj.getString("title"))
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(obj.getString("title")))
                                .setContentText("");

                mBuilder.setContentIntent(contentIntent);
                Notification notification = mBuilder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                Log.v("notif id", obj.getInt("groupId") + "pp");
                // The same groupId is used as the notification id, so a new message for group 7
                // replaces that group's earlier notification instead of stacking beside it.
                mNotificationManager.notify(obj.getInt("groupId"), notification);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
