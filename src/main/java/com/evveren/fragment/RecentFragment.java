/*
 * Shows a grid of photos in one of two modes: the user's recent feed, or a single capsule's photos
 * when the fragment arguments carry an "id". onActivityCreated picks the mode and starts the
 * first-page load. That load replays a cached JSON response from MessageCache, then sends a Volley
 * GET whose success listener parses the page, stores the cursor in nextPageToken, caches the
 * response and builds a new adapter. Scrolling near the end sends the next page with that cursor
 * and appends to the same list, guarded by isLoading. A long press opens a delete or send popup,
 * and a separate request fills the unread-notification badge.
 */
package com.evveren.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.ImageViewActivity;
import com.evveren.NotificationListActivity;
import com.evveren.R;
import com.evveren.SendToActivity;
import com.evveren.UserProfileActivity;
import com.evveren.adapter.CapsuleGridAdapter;
import com.evveren.app.CapsuleApplication;
import com.evveren.cache.MessageCache;
import com.evveren.grid.StaggeredGridView;
import com.evveren.model.DataHolder;
import com.evveren.model.RecentPhotos;
import com.evveren.tuto.RecentMemoriesDialog;
import com.evveren.util.IntentUtils;
import com.evveren.util.ParseUtility;
import com.evveren.widgets.FontIcon;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentFragment extends ParentFragment implements SwipeRefreshLayout.OnRefreshListener {
	Context context;
	View view;
	CapsuleGridAdapter capsuleGridAdapter;
	/**
	 * Replaced whole by each first-page response and by the image viewer's result, and appended to
	 * by next-page responses; it stays null until the first response is handled.
	 */
	ArrayList<RecentPhotos> recentPhotosList;
	StaggeredGridView staggeredGridView;
	LayoutInflater mInflater;
	SwipeRefreshLayout swipeRefreshLayout;

	// for showing image loading status
	private LinearLayout mLayoutLoading;
	private LinearLayout mLayoutErrorLoading;
	private TextView mErrorLoadingText;

	private RequestQueue mVolleyQueue;

	/**
	 * Request codes matched in onActivityResult; a branch runs only when the result code is
	 * RESULT_OK.
	 */
	public static final int REQUEST_CAMERA = 257;
	public static final int REQUEST_VIEW_IMAGE = 258;
	public static final int REQUEST_GALLERY = 259;

	public TextView txtActionBarTitle, txtNotificationCount;

	FontIcon btnActionLeft, btnActionRight;

	String cameraImagePath;

	View topLaout;
	public interface onScrollBottomListner {
		void onBottomReached(int total, int maxCount, int newStart);
	}

	Button btnYes;
	FontIcon btnNo;

	Dialog customDialog;
	/**
	 * Fragment arguments, set in onActivityCreated. Null selects feed mode and non-null selects
	 * capsule mode with its "id" string; every load, retry, delete URL and cache key branches on
	 * it.
	 */
	Bundle bundle = null;
	/**
	 * Set true when a next-page request starts and cleared by either next-page listener or a
	 * first-page load; it keeps scrolling from issuing overlapping next-page requests.
	 */
	boolean isLoading = false;
	/**
	 * Holds the last first-page JSON response, keyed by the access token in feed mode or by the
	 * capsule id in capsule mode. The grid can then be filled before the network answers, or in
	 * feed mode after it fails.
	 */
	MessageCache messageCache = new MessageCache();

	/**
	 * Cursor for the next page, taken from element 1 of the parser's result; while it is null,
	 * addMorePhotos sends nothing.
	 */
	String nextPageToken = null;

	/**
	 * Photo chosen by the last long press; the delete popup and the send button read this field
	 * rather than their own copy.
	 */
	RecentPhotos photos;
	// Photo passed to the last deletePhoto; onCompleteDeleting removes it from the grid.
	RecentPhotos deletedPhotos;
	ProgressDialog progressDialog;

	// for loading more photos
	SmoothProgressBar loadMoreProgressbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity serves as the context for intents, toasts, dialogs and the cache's
		// SharedPreferences, and is set before onCreateView needs it.
		this.context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		view = inflater.inflate(R.layout.fragment_recents, null);
		staggeredGridView = (StaggeredGridView) view.findViewById(R.id.grid_view);
		staggeredGridView.setOnItemClickListener(onItemClickListener);
		staggeredGridView.setOnItemLongClickListener(onItemLongClickListener);
		mLayoutLoading = (LinearLayout) view.findViewById(R.id.layoutLoading);
		mLayoutErrorLoading = (LinearLayout) view.findViewById(R.id.layoutErrorLoading);
		mErrorLoadingText = (TextView) view.findViewById(R.id.txtErrorLoading);
		mLayoutErrorLoading.setTag(-1);
		txtActionBarTitle = (TextView) view.findViewById(R.id.txtTttle);
		txtNotificationCount = (TextView) view.findViewById(R.id.txtNotificationCount);
		txtActionBarTitle.setText("Recent Memories");

		btnActionLeft = (FontIcon) view.findViewById(R.id.btnBack);
		btnActionRight = (FontIcon) view.findViewById(R.id.btnRight);

		btnActionRight.setText(R.string.font_icon_settings);
		btnActionLeft.setVisibility(View.VISIBLE);
		btnActionLeft.setText("|");

		btnActionRight.setVisibility(View.VISIBLE);
		loadMoreProgressbar = (SmoothProgressBar) view.findViewById(R.id.loadMoreProgressbar);

		btnActionLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, NotificationListActivity.class);
				IntentUtils.startPreviewActivity(context, intent);
			}
		});

		btnActionRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserProfileActivity.class);
				IntentUtils.startPreviewActivity(context, intent);
			}
		});

		topLaout = view.findViewById(R.id.topLayout);

		// Tapping the error or empty panel retries the first-page load in the current mode with
		// refreshFromNonPullDown true, so any cached response is replayed before the request goes
		// out.
		mLayoutErrorLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bundle == null)
					getRecentPhotos();
				else {
					getCapsulePhotos(bundle, true);
				}

			}
		});

		staggeredGridView.setOnScrollListener(onScrollListener);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
		// These arguments are colour resource ids, resolved to the app's colours.
		swipeRefreshLayout.setColorSchemeResources(R.color.master_color, R.color.capsule_select_color,
				R.color.master_color, R.color.capsule_select_color);
		// The cache gets its SharedPreferences here, before onActivityCreated calls the loaders
		// that read it.
		messageCache.setSharedPreference(context.getSharedPreferences("MessageCache", Context.MODE_PRIVATE));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The shared queue is taken here rather than in onCreateView, so no request may be sent
		// before onActivityCreated has run.
		mVolleyQueue = CapsuleApplication.getRequestQueue();
		// The notification count is fetched independently of the photo load, and its result only
		// touches the badge.
		fetchNotification();
		bundle = getArguments();
		// Capsule mode hides the top bar with the title, notification and profile buttons; only
		// feed mode shows it.
		if (bundle != null) {
			getCapsulePhotos(bundle, true);
			topLaout.setVisibility(View.GONE);
		} else {
			topLaout.setVisibility(View.VISIBLE);
			getRecentPhotos();
		}
	}

	/**
	 * this is for getting recent photo list
	 */
	private void getRecentPhotos() {
		getRecentPhotos(true);
	}

	/**
	 * Loads the first feed page. With true (initial load or retry), it shows the loading panel and
	 * replays the cached response through the success listener, which fills the grid at once; the
	 * network response then replaces the list again. With false (pull-to-refresh), the current
	 * grid stays visible and the cache is skipped.
	 */
	private void getRecentPhotos(boolean refreshFromNonPullDown) {
		if (refreshFromNonPullDown) {
			displayInfo(0, "");
		}
		if (refreshFromNonPullDown) {
			// The feed's cache key is the access token, so a different login reads a different
			// cached feed.
			JSONObject obj = messageCache.get(mCapsuleApplication.getAccessToken());
			if (obj != null)
				onCompleteFetchingRecentPhotos.onResponse(obj);
		}
		Log.v("YO YO TAG", DataHolder.GET_RECENT_PHOTOS);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, DataHolder.GET_RECENT_PHOTOS, null,
				onCompleteFetchingRecentPhotos, onErrorFetchingPhotos) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// The current access token is sent as the raw Authorization value, read when
				// Volley asks for headers.
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
				return headerMap;
			}
		};
		// Zero retries: after one timeout of MY_SOCKET_TIMEOUT_MS the request goes straight to
		// onErrorFetchingPhotos, and the backoff multiplier never comes into play.
		jsObjRequest.setRetryPolicy(
				new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mVolleyQueue.add(jsObjRequest);
	}

	/**
	 * This is for getting list of photos of a particular capsule
	 */
	private void getCapsulePhotos(Bundle bundle, boolean refreshFromNonPullDown) {

		// The capsule id is both the URL segment and the cache key. The URL asks for at most 15
		// completed photos, newest first. Unlike the feed loader, this one never shows the loading
		// panel.
		String id = bundle.getString("id");
		String GET_CAPSULE_IMAGE_URL = DataHolder.CAPSULE_CREATE_ALBUM_URL + "/" + id
				+ "/photo?order=desc&complete=true&limit=15";
		if (refreshFromNonPullDown) {
			JSONObject obj = messageCache.get(id);
			if (obj != null)
				onCompleteFetchingRecentPhotos.onResponse(obj);
		}
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, GET_CAPSULE_IMAGE_URL, null,
				onCompleteFetchingRecentPhotos, onErrorFetchingPhotos) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
				return headerMap;
			}
		};
		jsObjRequest.setRetryPolicy(
				new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mVolleyQueue.add(jsObjRequest);
	}

	/**
	 * This is to update the display of the page when Loading the content
	 */
	private void displayInfo(int currentStatus, String message) {
		// Each handled status leaves exactly one of three views visible: the loading panel for 0,
		// the grid for 3, and the tappable error panel for 1, 2 and 6. Codes 1 and 6 show message,
		// and 2 shows fixed text. An unhandled code changes nothing.
		switch (currentStatus) {

		case 0: // loading
			mLayoutLoading.setVisibility(View.VISIBLE);
			mLayoutErrorLoading.setVisibility(View.GONE);
			staggeredGridView.setVisibility(View.GONE);
			break;

		case 3: // loaded successfully
			mLayoutLoading.setVisibility(View.GONE);
			mLayoutErrorLoading.setVisibility(View.GONE);
			staggeredGridView.setVisibility(View.VISIBLE);
			break;

		case 1: // load error
			mLayoutLoading.setVisibility(View.GONE);
			mLayoutErrorLoading.setVisibility(View.VISIBLE);
			staggeredGridView.setVisibility(View.GONE);
			mErrorLoadingText.setText(message);
			break;
		case 2: // no network
			mLayoutLoading.setVisibility(View.GONE);
			mLayoutErrorLoading.setVisibility(View.VISIBLE);
			staggeredGridView.setVisibility(View.GONE);
			mErrorLoadingText.setText("Check your Internet Connection " + "\n Tap to refresh");
			break;

		case 6: // empty list
			mLayoutLoading.setVisibility(View.GONE);
			mLayoutErrorLoading.setVisibility(View.VISIBLE);
			staggeredGridView.setVisibility(View.GONE);
			mErrorLoadingText.setText(message);
		}
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The viewer receives the whole current list, the tapped position and the paging
			// cursor, plus the capsule id, or "-1" in feed mode.
			Intent i = new Intent(context, ImageViewActivity.class);
			i.putParcelableArrayListExtra("list", recentPhotosList);
			i.putExtra("position", pos);
			i.putExtra("nexttoken", nextPageToken);
			i.putExtra("capId", bundle == null ? "-1" : bundle.getString("id"));
			// The viewer returns the list and cursor in its result, and onActivityResult uses them
			// to replace the ones held here.
			startActivityForResult(i, REQUEST_VIEW_IMAGE);
		}
	};

	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The item is read from the adapter, not from recentPhotosList, and stored in the
			// shared field photos.
			photos = (RecentPhotos) parent.getAdapter().getItem(position);

			View popUpView = mInflater.inflate(R.layout.popup, null);
			// A focusable popup spans the full width at the bottom. The background drawable and
			// the outside-touchable flag let touches outside it arrive as ACTION_OUTSIDE, which
			// the interceptor uses to dismiss it.
			final PopupWindow mpopup = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);

			mpopup.setAnimationStyle(android.R.style.Animation_Dialog);
			mpopup.setOutsideTouchable(true);
			mpopup.setBackgroundDrawable(new ColorDrawable());
			mpopup.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						mpopup.dismiss();
						return true;
					}
					return false;
				}
			});
			mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);

			Button btnDelete = (Button) popUpView.findViewById(R.id.btnOk);
			// Delete is offered only when the photo's canDelete flag is set.
			if (photos.canDelete) {
				btnDelete.setVisibility(View.VISIBLE);
			} else {
				btnDelete.setVisibility(View.GONE);
			}

			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDelete(photos);
					mpopup.dismiss();
				}
			});
			Button btnSend = (Button) popUpView.findViewById(R.id.btnSend);
			btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mpopup.dismiss();
					Intent intent = new Intent(context, SendToActivity.class);
					Bundle bundle = new Bundle();
					// Send passes only the photo id and the share action SEND_PHOTO_FROM_FEED,
					// inside a nested bundle stored under "bundle".
					bundle.putString("photoId", photos.id);
					bundle.putInt(SendToFragment.SHARE_ACTION, SendToFragment.SEND_PHOTO_FROM_FEED);
					intent.putExtra("bundle", bundle);
					IntentUtils.startPreviewActivity(context, intent);
				}
			});

			return true;
		}
	};
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Paging starts when the index just past the last visible item is within five of the
			// total. With 15 items and positions 8 to 11 visible, lastVisible is 12 and 12 >= 10,
			// so the next page is requested. A lastVisible of 0 never triggers, and isLoading
			// blocks repeats until a page listener clears it.
			int lastVisible = firstVisibleItem + visibleItemCount;
			Log.v("TAG", lastVisible + "::" + totalItemCount);
			if (lastVisible != 0 && lastVisible >= (totalItemCount - 5)) {
				if (!isLoading) {
					Log.v("load more started", lastVisible + "::" + totalItemCount);
					isLoading = true;
					addMorePhotos();
				}
			}
		}

	};

	/**
	 * When nextPageToken is null, isLoading has already been set true by the scroll listener and
	 * is not reset here. No further paging happens until a first-page load clears it and supplies
	 * a token.
	 */
	private void addMorePhotos() {
		if (nextPageToken != null) {
			// The load-more bar is shown before either request and hidden by either next-page
			// listener.
			if (bundle != null) {

				loadMoreProgressbar.setVisibility(View.VISIBLE);
				getMoreCapsulePhotos(bundle);
			} else {
				loadMoreProgressbar.setVisibility(View.VISIBLE);
				getMoreRecentPhotos();
			}
		}
	}

	/**
	 * In feed mode a failed first page falls back to the cached response, so the last feed is
	 * still shown. Capsule mode, and feed mode with nothing cached, show the tappable error panel.
	 * The swipe spinner is stopped in every case.
	 */
	private Response.ErrorListener onErrorFetchingPhotos = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			if (bundle == null) {
				JSONObject obj = messageCache.get(mCapsuleApplication.getAccessToken());
				if (obj != null)
					onCompleteFetchingRecentPhotos.onResponse(obj);
				else
					displayInfo(1, "Error in Loading");
			} else {
				displayInfo(1, "Error in Loading");
			}
			swipeRefreshLayout.setRefreshing(false);
		}

	};

	/**
	 * A failed next page only clears isLoading and hides the bar. nextPageToken is kept, so the
	 * next scroll near the end retries the same cursor.
	 */
	private Response.ErrorListener onErrorFetchingMorePhotos = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			isLoading = false;
			loadMoreProgressbar.setVisibility(View.GONE);
		}

	};

	private void getMoreRecentPhotos() {
		// The next feed page is built from BASE_URL plus "photo" and the stored cursor, not from
		// GET_RECENT_PHOTOS, and its response goes to the append listener.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
				DataHolder.BASE_URL + "photo?order=desc&limit=15&cursor=" + nextPageToken, null,
				onCompleteFetchingMoreRecentPhotos, onErrorFetchingMorePhotos) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
				return headerMap;
			}
		};
		jsObjRequest.setRetryPolicy(
				new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mVolleyQueue.add(jsObjRequest);
	}

	private void getMoreCapsulePhotos(Bundle bundle) {
		String id = bundle.getString("id");
		// Same capsule path as the first page, but without complete=true and with the cursor
		// appended.
		String GET_CAPSULE_IMAGE_URL = DataHolder.CAPSULE_CREATE_ALBUM_URL + "/" + id + "/photo?order=desc&limit=15&cursor="
				+ nextPageToken;
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, GET_CAPSULE_IMAGE_URL, null,
				onCompleteFetchingMoreRecentPhotos, onErrorFetchingMorePhotos) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
				return headerMap;
			}
		};
		jsObjRequest.setRetryPolicy(
				new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mVolleyQueue.add(jsObjRequest);
	}

	/**
	 * Appends a next page. The parser is chosen by mode as in the first-page listener; its element
	 * 0 list goes to the end of recentPhotosList and element 1 becomes the new cursor, and a null
	 * cursor ends paging. This response is never cached, so the cache holds only first pages.
	 */
	private Response.Listener<JSONObject> onCompleteFetchingMoreRecentPhotos = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			loadMoreProgressbar.setVisibility(View.GONE);
			isLoading = false;
			ArrayList<RecentPhotos> list;
			if (bundle == null) {
				Object[] objects = ParseUtility.parseRecentPhotos(response);
				list = (ArrayList<RecentPhotos>) objects[0];
				nextPageToken = (String) objects[1];
			} else {
				Object[] objects = ParseUtility.parseCapuslePhotos(response);
				list = (ArrayList<RecentPhotos>) objects[0];
				nextPageToken = (String) objects[1];
			}
			recentPhotosList.addAll(list);
			// The existing adapter is updated here, whereas the first-page listener always builds
			// a new one.
			capsuleGridAdapter.update(recentPhotosList);
		}

	};
	/**
	 * Handles a first-page response from any source: the network, the cache replay in the loaders,
	 * or the feed-mode error fallback. It replaces the list and cursor from the parser, writes the
	 * raw response to the cache under the mode's key (so a replay writes the same entry back),
	 * clears isLoading, picks the loaded or empty panel, and sets a new adapter.
	 */
	private Response.Listener<JSONObject> onCompleteFetchingRecentPhotos = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			if (bundle == null) {
				Log.v("Test", "Recent Photos ::" + response);
				Object[] objects = ParseUtility.parseRecentPhotos(response);
				recentPhotosList = (ArrayList<RecentPhotos>) objects[0];
				nextPageToken = (String) objects[1];
				messageCache.put(mCapsuleApplication.getAccessToken(), response);
			} else {
				Log.v("Test", "Capule Recent Photos ::" + response);
				Object[] objects = ParseUtility.parseCapuslePhotos(response);
				recentPhotosList = (ArrayList<RecentPhotos>) objects[0];
				nextPageToken = (String) objects[1];
				messageCache.put(bundle.getString("id"), response);
			}
			isLoading = false;
			// An empty first page shows the tappable panel with a mode-specific message; the new
			// adapter is still set on the hidden grid.
			if (recentPhotosList.size() > 0) {
				displayInfo(3, "");
			} else {
				if (bundle != null)
					displayInfo(6, "Empty Capsule" + "\nTap to refresh");
				else
					displayInfo(6, "Empty feed" + "\nTap to refresh");
			}

			capsuleGridAdapter = new CapsuleGridAdapter(context, R.layout.grid_item, recentPhotosList);
			staggeredGridView.setAdapter(capsuleGridAdapter);
			swipeRefreshLayout.setRefreshing(false);

		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// From the viewer, the returned list and cursor replace the local ones and the existing
		// adapter is updated, so the grid shows the list the viewer hands back. Camera and gallery
		// results only show a toast; the gallery toast reports how many "checkedList" strings came
		// back.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_VIEW_IMAGE:
				recentPhotosList = data.getParcelableArrayListExtra("list");
				nextPageToken = data.getStringExtra("nexttoken");
				capsuleGridAdapter.update(recentPhotosList);
				break;
			case REQUEST_CAMERA:
				Toast.makeText(context, "camera click", Toast.LENGTH_SHORT).show();
				break;
			case REQUEST_GALLERY:
				ArrayList<String> list = data.getStringArrayListExtra("checkedList");
				Toast.makeText(context, list.size() + " selected", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Deletes one photo on the server. The capsule part of the URL is the argument id in capsule
	 * mode and the photo's own capsuleId in feed mode. The photo is kept in deletedPhotos for the
	 * success listener, and the progress dialog stays up until either listener dismisses it.
	 */
	private void deletePhoto(RecentPhotos recentPhotos) {
		deletedPhotos = recentPhotos;
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Deleting photo");
		progressDialog.show();
		String url;
		if (bundle != null) {
			url = DataHolder.GET_CAPSULE + "/" + bundle.getString("id") + "/photo/" + recentPhotos.id;
		} else {
			url = DataHolder.GET_CAPSULE + "/" + recentPhotos.capsuleId + "/photo/" + recentPhotos.id;
		}
		Log.v("Dele url", url);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, onCompleteDeleting,
				onErrorDeletingPhoto) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
				return headerMap;
			}
		};
		jsObjRequest.setRetryPolicy(
				new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mVolleyQueue.add(jsObjRequest);

	}

	/**
	 * On success the item is removed from the adapter's mCapsulesList with List.remove(Object),
	 * which matches by equals and removes nothing if no element matches. The cached response is
	 * not updated.
	 */
	private Response.Listener<JSONObject> onCompleteDeleting = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			Toast.makeText(context, "Successfully deleted Photo", Toast.LENGTH_SHORT).show();
			progressDialog.dismiss();
			// The removed item is the one passed to deletePhoto, so a long press made before the
			// response arrives doesn't change which item is removed.
			capsuleGridAdapter.mCapsulesList.remove(deletedPhotos);
			capsuleGridAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * On failure the grid is left as it was; only the toast and the dialog dismissal happen.
	 */
	private Response.ErrorListener onErrorDeletingPhoto = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(context, "Error in deleting Photo", Toast.LENGTH_SHORT).show();
			progressDialog.dismiss();

		}
	};

	/**
	 * Asks for confirmation in a dialog without a title bar. The layout params are changed after
	 * show(), on the dialog's window, to stretch it to full width. Yes closes the dialog and calls
	 * deletePhoto with the captured photo; the cancel icon only closes it.
	 */
	public void showDelete(final RecentPhotos recentPhotos) {
		customDialog = new Dialog(context);
		View contentView = mInflater.inflate(R.layout.custom_dialog_exit, null);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.setContentView(contentView);
		customDialog.show();
		WindowManager.LayoutParams lp = customDialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		customDialog.getWindow().setAttributes(lp);

		btnYes = (Button) contentView.findViewById(R.id.btnYes);
		btnNo = (FontIcon) contentView.findViewById(R.id.txtCancel);

		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				deletePhoto(recentPhotos);

			}
		});
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
	}

	public void callCamera() {
		// DCIM/EvveRen under external storage is created if missing. The camera app is asked to
		// write a JPEG there named "image" plus the current epoch milliseconds, so each capture
		// gets a new file whose path is kept in cameraImagePath.
		File imagesFolder = new File(Environment.getExternalStorageDirectory(), "DCIM/EvveRen");
		if (!imagesFolder.exists()) {
			imagesFolder.mkdirs();
		}
		File image = new File(imagesFolder, "image" + new Date().getTime() + ".jpg");
		cameraImagePath = image.toString();
		Uri uriSavedImage = Uri.fromFile(image);
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
		startActivityForResult(i, REQUEST_CAMERA);

	}

	@Override
	public void onActionbarMenuItemClick(int id) {
		// Every action-bar item opens the user profile after the parent's handling, whatever the
		// id.
		super.onActionbarMenuItemClick(id);
		Intent intent = new Intent(context, UserProfileActivity.class);
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		ShowLog("evveren", "on refresh called in recent page");
		if (bundle != null) {
			getCapsulePhotos(bundle, false);
		} else {
			getRecentPhotos(false);
		}

	}

	private void fetchNotification() {
		// A failure here only logs through onError and leaves the badge unchanged.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, DataHolder.GET_NOTIFICATION_URL, null,
				onCompleteNotification, onError) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
				return headerMap;
			}
		};
		jsObjRequest.setRetryPolicy(
				new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mVolleyQueue.add(jsObjRequest);
	}

	/**
	 * Stores the raw notification JSON on the application, then counts items whose "read" is false
	 * or missing, since optBoolean defaults to false. Items with read false, true and absent give
	 * a badge of 2. A count of zero hides the badge but keeps its space (INVISIBLE). A missing
	 * "items" array throws JSONException, which is only printed after the JSON was already stored.
	 */
	private Response.Listener<JSONObject> onCompleteNotification = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			mCapsuleApplication.setUserNotification(response.toString());
			try {
				JSONArray jsonArray = response.getJSONArray("items");
				int unreadCount = 0;
				for (int i = 0; i < jsonArray.length(); i++) {
					if (!jsonArray.getJSONObject(i).optBoolean("read")) {
						unreadCount++;
					}
				}
				if (unreadCount > 0) {
					txtNotificationCount.setText(unreadCount + "");
					txtNotificationCount.setVisibility(View.VISIBLE);
				} else {
					txtNotificationCount.setVisibility(View.INVISIBLE);
				}
				Log.v("user notification", jsonArray.length() + "");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	};
	private Response.ErrorListener onError = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.v("Error", "error");

		}
	};

	/**
	 * Last value passed to setUserVisibleHint; onResume shows the tutorial only while this is
	 * true.
	 */
	boolean isVisibleToUser;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.isVisibleToUser = isVisibleToUser;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The tutorial needs the application object, visibility and the application's flag;
		// turning the flag off right after showing stops it appearing again while the flag stays
		// false.
		if (mCapsuleApplication != null && isVisibleToUser && mCapsuleApplication.shouldShowRecentTuto()) {
			RecentMemoriesDialog memoriesDialog = RecentMemoriesDialog.newInstance(getString(R.string.tuto_recent));
			memoriesDialog.show(getChildFragmentManager(), "recent_tuto");
			mCapsuleApplication.setRecentTutorial(false);
		}
	}
}
