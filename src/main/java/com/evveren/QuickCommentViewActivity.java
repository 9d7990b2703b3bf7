/*
 * Opens one photo, usually from a notification. On create it sends two independent requests on the
 * app-wide queue, each carrying the access token: a POST that marks the notification group read
 * and stores the remaining unread count, and a GET for the photo. The photo answer is parsed into
 * RecentPhotos and shown in a ZoomViewFragment placed in imageHolder. An error replaces the
 * loading text instead. Only the photo request is tagged, so onDestroy cancels it but lets the
 * acknowledgement finish. Leaving by back from a notification restarts MainActivity as a fresh
 * task.
 */
package com.evveren;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.app.AppController;
import com.evveren.app.CapsuleApplication;
import com.evveren.fragment.ZoomViewFragment;
import com.evveren.model.DataHolder;
import com.evveren.model.RecentPhotos;
import com.evveren.util.ParseUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickCommentViewActivity extends BaseActivity {
	LinearLayout layoutLoading;
	CapsuleApplication capsuleApplication;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_comment_activity, true);
		layoutLoading = (LinearLayout)findViewById(R.id.layoutLoading);
		capsuleApplication = (CapsuleApplication)getApplication();
		String photoId = getIntent().getStringExtra("photoId");
		// A missing extra gives 0, and the acknowledgement is still posted, as
		// "notification/0/read".
		int groupId = getIntent().getIntExtra("groupId", 0);
		// Both calls only queue requests, so their answers can arrive in either order.
		acknowledge(groupId);
		getImage(photoId);
		
	}
	@Override
    public void onBackPressed() {
            super.onBackPressed();
            // The action is compared against a fixed string set by whoever started this screen.
            // When it matches, this screen finishes and MainActivity starts with NEW_TASK and
            // CLEAR_TASK, which clears the task so that MainActivity becomes its only screen.
            if ("fromNotification".equals(this.getIntent().getAction())) {
                    Intent i = new Intent(this, MainActivity.class);
                    i.putExtra("fromNotification", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
            }
    }

	
	private void setView(RecentPhotos recentPhotos) {
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		ZoomViewFragment zoomViewFragment = new ZoomViewFragment();
		Bundle bundle = new Bundle();
		// The parsed photo travels to the fragment as a Parcelable under the key "recent".
		bundle.putParcelable("recent", recentPhotos);
		zoomViewFragment.setArguments(bundle);
		t.replace(R.id.imageHolder, zoomViewFragment);
		// The screen saves no state, so a photo that arrives after it has stopped is still shown.
		t.commitAllowingStateLoss();
	}

	private void getImage(String photoId) {
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Method.GET,DataHolder.BASE_URL+"photo/"+photoId, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject object) {
				// Parsing is left entirely to ParseUtility; the result is passed to setView
				// unchecked.
				RecentPhotos recentPhotos = ParseUtility.parseImage(object);
				setView(recentPhotos);
				layoutLoading.setVisibility(View.GONE);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The loading layout must hold exactly this order of children: an indicator that
				// is hidden, then a TextView that receives the message. Any other second child
				// makes the cast fail.
				layoutLoading.getChildAt(0).setVisibility(View.GONE);
				((TextView)layoutLoading.getChildAt(1)).setText("Error Loading");
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", capsuleApplication.getAccessToken());
				return headerMap;
			}
		};
		// Tagged with the screen, so that onDestroy drops an answer that has not arrived yet.
		jsObjRequest.setTag(this);
		RequestQueue mRequestQueue = CapsuleApplication.getRequestQueue();
		mRequestQueue.add(jsObjRequest);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@Override
	protected void onDestroy() {
		// Only requests tagged with this screen are cancelled, which here is just the photo
		// request.
		CapsuleApplication.getRequestQueue().cancelAll(this);
		super.onDestroy();
	}
	
	// Marks the notification group as read and stores the remaining unread count
	private void acknowledge(int groupId){
		// The POST carries an empty JSON object as its body. The answer's "count" is written to
		// the static AppController.notificationCount, where other screens can read it.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Method.POST,DataHolder.BASE_URL+"notification/"+groupId+"/read", new JSONObject(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject object) {
				Log.v("notivi",object.toString()+"ddd");
				try {
					// If "count" is missing, the exception is logged and the previous count is
					// left as it was.
					AppController.notificationCount = object.getInt("count");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed acknowledgement is only logged. The stored count is unchanged, and
				// nothing is retried here.
				Log.v("notivi error",".toString()ddd");
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", capsuleApplication.getAccessToken());
				return headerMap;
			}
		};
		RequestQueue mRequestQueue = CapsuleApplication.getRequestQueue();
		mRequestQueue.add(jsObjRequest);
	}
}
