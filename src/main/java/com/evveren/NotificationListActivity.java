/*
 * Lists the user's notifications with pull-to-refresh. onCreate first posts a clear request. It
 * then parses a notification JSON string cached on the application object or, when that string is
 * empty, fetches the list with a GET that carries the access token. displayInfo uses a numeric
 * status to switch among the loading layout, the error or empty layout and the list. Tapping an
 * item opens the capsule browser or a photo comment view, then marks the item read locally.
 */
package com.evveren;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.adapter.NotificationAdapter;
import com.evveren.model.DataHolder;
import com.evveren.model.Notification;
import com.evveren.util.IntentUtils;
import com.evveren.util.ParseUtility;
import com.evveren.widgets.CapsuleTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
	ListView notificationListview;
	CapsuleTextView txtTttle;
	SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayout mLayoutLoading;
	private LinearLayout mLayoutErrorLoading;
	private TextView mErrorLoadingText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification, true);
		init();
		// clearNotification first shows the loading state (status 0). When a cached string exists,
		// the status 3 or 6 call below replaces that state right away.
		clearNotification();
		String notif = capsuleApplication.getUserNotification();
		// The cached string must be non-null here. If parsing it throws, the screen stays on the
		// loading layout set by clearNotification.
		if (notif.isEmpty()) {
			fetchNotification(false);
		}
		else {
			try {
				ArrayList<Notification> notificationList = ParseUtility.getNotification(new JSONObject(notif));
				
				if (notificationList.size() > 0) {
					displayInfo(3,"");
					notificationListview.setAdapter(new NotificationAdapter(this, R.layout.notification_item, notificationList));
				}
				else 
					displayInfo(6,"No New Notification");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
			
	}
	
	private void init() {
		txtTttle = (CapsuleTextView) findViewById(R.id.txtTttle);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorScheme(R.color.master_color, R.color.capsule_select_color, R.color.master_color,
				R.color.capsule_select_color);
		txtTttle.setText("Notifications");
		notificationListview = (ListView) findViewById(R.id.notificationListView);
		mLayoutLoading = (LinearLayout) findViewById(R.id.layoutLoading);
		mLayoutErrorLoading = (LinearLayout) findViewById(R.id.layoutErrorLoading);
		mErrorLoadingText = (TextView) findViewById(R.id.txtErrorLoading);
		// The tag -1 is set here but never read.
		mLayoutErrorLoading.setTag(-1);
		notificationListview.setOnItemClickListener(onItemClickListener);
	}
	
	/**
	 * A pull-down refresh skips the loading layout because the swipe indicator already shows
	 * progress.
	 */
	private void fetchNotification(boolean fromPulldown) {
		
		if (!fromPulldown)
			displayInfo(0,"");
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, DataHolder.GET_NOTIFICATION_URL,
				null, onCompleteNotification, onError){
			@Override
			    public Map<String, String> getHeaders() throws AuthFailureError {

			        Map<String, String> headerMap = new HashMap<String, String>();
			        // The header value is the raw access token with no scheme prefix.
			        headerMap.put("Authorization", capsuleApplication.getAccessToken());
			        return headerMap;
			    }
		};
		// With zero retries, a request that runs past MY_SOCKET_TIMEOUT_MS goes straight to
		// onError.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mVolleyQueue.add(jsObjRequest);	
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			// Type "capsule" opens CapsuleBrowseActivity with id, name and notif=true as extras.
			// Any other type is treated as a photo and opens QuickCommentViewActivity with
			// photoId. Both pass notificationId as "groupId".
			Notification notification = (Notification)adapterView.getAdapter().getItem(position);
			
			Log.v("type", notification.type);
			Intent mainActivityIntent;
			if (notification.type.equals("capsule")) {
				mainActivityIntent = new Intent(NotificationListActivity.this, CapsuleBrowseActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("id",notification.capsuleId );
				bundle.putString("name", notification.capsuleName);
				mainActivityIntent.putExtra("groupId", notification.notificationId);
				bundle.putBoolean("notif", true);
				mainActivityIntent.putExtras(bundle);
				IntentUtils.startPreviewActivity(NotificationListActivity.this, mainActivityIntent);
			}
			else {
				mainActivityIntent = new Intent(NotificationListActivity.this, QuickCommentViewActivity.class);
				mainActivityIntent.setAction("notificationListview");
				mainActivityIntent.putExtra("photoId", notification.photoId);
				mainActivityIntent.putExtra("groupId", notification.notificationId);
				IntentUtils.startPreviewActivity(NotificationListActivity.this, mainActivityIntent);
				
				Log.v("notID",notification.notificationId+"ss");
			} 
			// The read flag changes only in the local model; the redraw shows it, but no request
			// is sent.
			notification.isRead = true;
			((NotificationAdapter)adapterView.getAdapter()).notifyDataSetChanged();
			
		}
	};

	private Response.Listener<JSONObject> onCompleteNotification = new Response.Listener<JSONObject> () {

		@Override
		public void onResponse(JSONObject response) {
			Log.v("Response", response.toString());
			swipeRefreshLayout.setRefreshing(false);
			ArrayList<Notification> notificationList= ParseUtility.getNotification(response);
			// Each successful fetch replaces the adapter with a new list, and an empty result
			// shows the empty layout instead.
			if (notificationList.size()>0) {
				displayInfo(3,"");
				notificationListview.setAdapter(new NotificationAdapter(NotificationListActivity.this, R.layout.notification_item, notificationList));
			}
			else {
				displayInfo(6,"No New Notification");
			}
		}
		
	};
	
	/**
	 * Only the refresh spinner stops, so the views stay as they were, and a failed first fetch
	 * leaves the loading layout visible.
	 */
	private Response.ErrorListener onError = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.v("Error", "error");
			swipeRefreshLayout.setRefreshing(false);
		}
	};
	
	
	/**
	 * Status 0 shows loading, 1 shows the error layout with the given message, 2 shows fixed
	 * connection text, 3 shows the list, and 6 shows fixed "No Notification" text. Only status 1
	 * uses the message argument; any other value changes nothing.
	 */
	private void displayInfo(int status, String message) {
		switch (status) {
		case 0: {
			mLayoutLoading.setVisibility(View.VISIBLE);
			mLayoutErrorLoading.setVisibility(View.GONE);
			notificationListview.setVisibility(View.GONE);
			break;
		}
		case 1: {
			mLayoutLoading.setVisibility(View.GONE);
			mLayoutErrorLoading.setVisibility(View.VISIBLE);
			notificationListview.setVisibility(View.GONE);
			mErrorLoadingText.setText(message);
			break;
		}
		case 2: {
			mLayoutLoading.setVisibility(View.GONE);
			mLayoutErrorLoading.setVisibility(View.VISIBLE);
			notificationListview.setVisibility(View.GONE);
			mErrorLoadingText.setText("Check your Internet Connection \n Tap to refresh");
			break;
		}
		case 3: {
			mLayoutLoading.setVisibility(View.GONE);
			mLayoutErrorLoading.setVisibility(View.GONE);
			notificationListview.setVisibility(View.VISIBLE);
			break;
		}
		case 6: {
			mLayoutLoading.setVisibility(View.GONE);
			mLayoutErrorLoading.setVisibility(View.VISIBLE);
			notificationListview.setVisibility(View.GONE);
			mErrorLoadingText.setText("No Notification");
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Passing true skips the loading layout because the swipe indicator already shows
		// progress.
		fetchNotification(true);
		
	}
	
	private Response.Listener<JSONObject> onCompleteClearNotification = new Response.Listener<JSONObject> () {

		@Override
		public void onResponse(JSONObject response) {
			Log.v("Response", response.toString());
			
		}
		
	};
	private Response.ErrorListener onErrorClear = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.v("Error", "error");
		}
	};
	
	
	/**
	 * Posts an empty JSON body with the token header and no retries. Its reply and errors are only
	 * logged, so the outcome never changes the screen.
	 */
	private void clearNotification() {
		displayInfo(0,"");
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST, DataHolder.CLEAR_NOTIFICATION_URL,
				new JSONObject(), onCompleteClearNotification, onErrorClear){
			@Override
			    public Map<String, String> getHeaders() throws AuthFailureError {

			        Map<String, String> headerMap = new HashMap<String, String>();
			        headerMap.put("Authorization", capsuleApplication.getAccessToken());
			        return headerMap;
			    }
		};
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mVolleyQueue.add(jsObjRequest);	
	}
}
