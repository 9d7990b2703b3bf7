/*
 * Shows a full-screen, swipeable pager of photos that the caller passes in through intent extras,
 * starting at a given position and showing the caption and uploader of the selected photo. When
 * the selection lands four pages before the end, it requests the next 15 photos with Volley using
 * the stored cursor and appends them to the adapter's list. The next, previous and play buttons
 * move the pager, and play starts a repeating handler task that advances every three seconds. The
 * current image URL and its two neighbours are sent to the object returned by
 * ChromecastState.get() when the activity is created and on every layout change of the pager.
 * Media-route discovery is registered in onResume. On back, the adapter list and cursor go back to
 * the caller.
 */
package com.evveren;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.adapter.ViewPagerAdapter;
import com.evveren.app.CapsuleApplication;
import com.evveren.chromecast.BufferRequestMessage;
import com.evveren.chromecast.CapsuleCastChannel;
import com.evveren.chromecast.ChromecastState;
import com.evveren.chromecast.ImageRequestMessage;
import com.evveren.model.DataHolder;
import com.evveren.model.RecentPhotos;
import com.evveren.util.DepthPageTransformer;
import com.evveren.util.ParseUtility;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.CustomViewPager;
import com.evveren.widgets.FontIcon;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ImageViewActivity extends ActionBarActivity  {

	public ViewPagerAdapter viewPagerAdapter;
	public CustomViewPager customViewPager;
	public ArrayList<RecentPhotos> caspulePhotoList;
	public LinearLayout bottomLayout;

	ImageButton btnNext, btnPlay, btnPreviuos;
	/**
	 * The value "-1" selects the recent-photos endpoint when more pages are fetched. Any other
	 * value is put into the album URL path and also chooses which parser handles the response.
	 */
	String capId = "-1";

	// from different page
	int pos;
	/**
	 * Set before a page request is queued and cleared by both the success and error listeners, so
	 * only one fetch is in flight at a time.
	 */
	boolean isLoading = false;
	CapsuleApplication capsuleApplication;
	/**
	 * Cursor for the next page. When it is null, addMorePhotos sends nothing, so null means there
	 * are no more pages.
	 */
	String nextPageToken;
	View viewSep;

	CapsuleTextView txtCaption, txtUploaderBY;

	RelativeLayout captionLayout;

	ChromecastState chromeCastState = ChromecastState.get();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);


		capsuleApplication = (CapsuleApplication) getApplication();

		customViewPager = (CustomViewPager) findViewById(R.id.viewpager);
		customViewPager.setPageTransformer(true, new DepthPageTransformer());
		btnNext = (ImageButton) findViewById(R.id.btnNext);
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);

		// The tag holds the auto-scroll state, read by the click listener: "pause" means stopped
		// and "play" means running.
		btnPlay.setTag("pause");
		btnPreviuos = (ImageButton) findViewById(R.id.btnPreviuos);

		btnNext.setOnClickListener(onClickListener);
		btnPlay.setOnClickListener(onClickListener);
		btnPreviuos.setOnClickListener(onClickListener);

		// The list extra must be present, and position must be a valid index in it, because
		// showCaption reads that element directly below.
		caspulePhotoList =  getIntent().getParcelableArrayListExtra("list");
		if (getIntent().getStringExtra("capId") != null)
			capId = getIntent().getStringExtra("capId");
		pos =  getIntent().getIntExtra("position", 0);
		nextPageToken =  getIntent().getStringExtra("nexttoken");


		viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), caspulePhotoList, capId);
		customViewPager.setAdapter(viewPagerAdapter);
		customViewPager.setCurrentItem(pos);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		txtCaption = (CapsuleTextView) findViewById(R.id.txtCaption);
		captionLayout = (RelativeLayout) findViewById(R.id.captionLayout);
		txtUploaderBY = (CapsuleTextView) findViewById(R.id.txtUploaderBY);

		viewSep = findViewById(R.id.view);
		// The page-change listener is attached only after setCurrentItem, so the caption for the
		// starting page has to be set here.
		showCaption(caspulePhotoList.get(pos));


		customViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

				RecentPhotos r = caspulePhotoList.get(customViewPager.getCurrentItem());
				showCaption(r);

				// The check is an exact match. With 15 items, a fetch starts only when page 11 is
				// selected. Jumping past that page does not start one.
				if(position == customViewPager.getAdapter().getCount() - 4) {
					if(!isLoading) {
						addMorePhotos();

					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		chromeCastOnCreate(savedInstanceState);
	}

	/**
	 * Removes the entry from the adapter's own list, using the list's equality check, and has the
	 * pager rebuild its pages.
	 */
	public void update(RecentPhotos mRemovedEntry){
		viewPagerAdapter.list.remove(mRemovedEntry);
		viewPagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		// Returns the adapter's list, including pages loaded here and entries removed through
		// update, and the cursor after it, so the caller can refresh its own copies.
		i.putParcelableArrayListExtra("list", viewPagerAdapter.list);
		i.putExtra("nexttoken", nextPageToken);
		setResult(RESULT_OK, i);
		super.onBackPressed();
	}

	public View getCustomActionbar() {

		View actionBarView = getLayoutInflater().inflate(R.layout.custom_actiobar, null);
		((TextView)actionBarView.findViewById(R.id.txtTttle)).setText("CapsuleShots");
		FontIcon btnActionLeft = (FontIcon)actionBarView.findViewById(R.id.btnBack);
		btnActionLeft.setVisibility(View.VISIBLE);
		btnActionLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		return actionBarView;

	}

	private void chromeCastOnCreate(Bundle savedInstanceState) {
		// If another activity was already registered, the existing media-router setup is kept and
		// only the current activity is replaced.
		boolean hasState = chromeCastState.getCurrentActivity() != null;
		chromeCastState.setCurrentActivity(this);

		customViewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Runs on every layout pass of the pager. It resends the current image and its two
				// neighbours, so a receiver can follow page changes that cause a layout.
				chromeCastState.sendMessage(new ImageRequestMessage(getImageAt(customViewPager.getCurrentItem())));
				chromeCastState.sendMessage(new BufferRequestMessage(getImageAt(customViewPager.getCurrentItem() - 1),
						getImageAt(customViewPager.getCurrentItem() + 1)));
			}
		});
		chromeCastState.sendMessage(new ImageRequestMessage(getImageAt(customViewPager.getCurrentItem())));
		chromeCastState.sendMessage(new BufferRequestMessage(getImageAt(customViewPager.getCurrentItem() - 1),
				getImageAt(customViewPager.getCurrentItem() + 1)));

		// Only the first activity to register builds the router, the selector limited to the Cast
		// app id in R.string.app_id, the callback and the channel.
		if (!hasState) {
			// Configure Cast device discovery
			chromeCastState.mMediaRouter = MediaRouter.getInstance(getApplicationContext());
			chromeCastState.mMediaRouteSelector = new MediaRouteSelector.Builder()
					.addControlCategory(CastMediaControlIntent
							.categoryForCast(getResources().getString(R.string.app_id)))
					.build();
			chromeCastState.mMediaRouterCallback = chromeCastState.new MyMediaRouterCallback();
			chromeCastState.mCapsuleCastChannel = new CapsuleCastChannel();
		}
	}

	/**
	 * Returns "" for an index outside the list. For example, on page 0 the previous neighbour is
	 * index -1, so "" is sent.
	 */
	private String getImageAt(int index) {
		if (index < 0) {
			return "";
		} else {
			return index >= caspulePhotoList.size() ? "" : caspulePhotoList.get(index).imageUrl;
		}
	}


	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int selectedPage = customViewPager.getCurrentItem();
			if(v.getId() == R.id.btnPreviuos) {

				// On the first page the button only disables itself. Otherwise it steps back one
				// page and re-enables next, which may have been disabled on the last page.
				if(selectedPage == 0)
					btnPreviuos.setEnabled(false);
				else {
					btnPreviuos.setEnabled(true);
					customViewPager.setCurrentItem(selectedPage - 1, true);
					btnNext.setEnabled(true);
				}

			} else if(v.getId() == R.id.btnPlay) {

				if(btnPlay.getTag().toString().equals("pause")) {

					// start auto scroll
					btnPlay.setImageResource(R.drawable.icon_pause);
					btnPlay.setTag("play");
					// The first advance comes after one second. The runnable then re-posts itself
					// every three seconds until its callbacks are removed.
					mHandler.postDelayed(mUpdateTimeTask, 1000);

				} else {
					// stop auto scroll
					mHandler.removeCallbacks(mUpdateTimeTask);
					btnPlay.setImageResource(R.drawable.icon_play);
					btnPlay.setTag("pause");
				}
			} else if(v.getId() == R.id.btnNext) {

				if(selectedPage == customViewPager.getAdapter().getCount() - 1)
					btnNext.setEnabled(false);
				else {
					btnNext.setEnabled(true);
					customViewPager.setCurrentItem(selectedPage + 1, true);
					btnPreviuos.setEnabled(true);
				}


			}

		}
	};

	private Handler mHandler = new Handler();
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {

			int selectedPage = customViewPager.getCurrentItem();
			// On the last page it wraps to page 0, so auto-play cycles through the whole list.
			if(selectedPage == customViewPager.getAdapter().getCount() - 1)
				customViewPager.setCurrentItem(0, true);
			else
				customViewPager.setCurrentItem(selectedPage+ 1, true);
			mHandler.postDelayed(this, 3000);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Discovery is requested every time the activity resumes. The callback is removed in
		// onPause only when the activity is finishing.
		chromeCastState.mMediaRouter.addCallback(chromeCastState.mMediaRouteSelector, chromeCastState.mMediaRouterCallback,
				MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}

	@Override
	protected void onPause() {
		if (isFinishing()) {
			chromeCastState.mMediaRouter.removeCallback(chromeCastState.mMediaRouterCallback);
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Removes any pending auto-scroll run so the runnable does not touch the pager after it is
		// destroyed.
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.chromecast, menu);

		return true;
	}

	// show uploader and caption of the given photo
	public void showCaption(RecentPhotos r) {

		captionLayout.setVisibility(View.VISIBLE);
		txtUploaderBY.setText(r.uploadedBy);
		// Captions and uploader must not be null here. An empty caption makes the text INVISIBLE,
		// which keeps its space, while the separator becomes GONE.
		if(r.captions.trim().length() > 0) {
			txtCaption.setVisibility(View.VISIBLE);
			txtCaption.setText(r.captions);
			viewSep.setVisibility(View.VISIBLE);
		}else{
			txtCaption.setVisibility(View.INVISIBLE);
			viewSep.setVisibility(View.GONE);
		}
		if(r.uploadedBy.trim().length() > 0)
			txtUploaderBY.setVisibility(View.VISIBLE);
		else
			txtUploaderBY.setVisibility(View.GONE);
	}

	public void hideCaption() {
		captionLayout.setVisibility(View.GONE);
	}


	private void addMorePhotos() {

		// The isLoading flag is set before the request is queued, so further selections of the
		// trigger page send nothing until a listener clears it.
		if(nextPageToken != null) {
			isLoading = true;
			if (capId.equals("-1"))
				getMoreRecentPhotos();
			else
				getMoreCapsulePhotos(capId);
		}
	}

	private void getMoreRecentPhotos() {

		// Requests 15 photos in descending order after the cursor, with the application's access
		// token sent as the Authorization header.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Method.GET,  DataHolder.BASE_URL + "photo?order=desc&limit=15&cursor="+ nextPageToken, null, onCompleteFetchingMoreRecentPhotos, onErrorFetchingMorePhotos) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", capsuleApplication.getAccessToken());
				return headerMap;
			}
		};
		// A retry count of 0 means one attempt limited by MY_SOCKET_TIMEOUT_MS. A failure goes
		// straight to the error listener.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS,  0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		CapsuleApplication.getRequestQueue().add(jsObjRequest);
	}

	private void getMoreCapsulePhotos(String id) {

		// Same query as the recent-photos request, but scoped to the album whose id is given in
		// the path.
		final String GET_CAPSULE_IMAGE_URL =
				DataHolder.CAPSULE_CREATE_ALBUM_URL+"/"+id+ "/photo?order=desc&limit=15&cursor=" + nextPageToken;

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Method.GET, GET_CAPSULE_IMAGE_URL, null, onCompleteFetchingMoreRecentPhotos, onErrorFetchingMorePhotos) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", capsuleApplication.getAccessToken());
				return headerMap;
			}

		};

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS,  0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		CapsuleApplication.getRequestQueue().add(jsObjRequest);
	}

	private Response.ErrorListener onErrorFetchingMorePhotos = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {

			// Clears the flag without changing the cursor, so selecting the trigger page again
			// requests the same page.
			isLoading = false;
		}
	};

	private Response.Listener<JSONObject> onCompleteFetchingMoreRecentPhotos = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject jsonObject) {

			isLoading = false;
			ArrayList<RecentPhotos> tempList = null;
			Log.v("Morwe", jsonObject.toString());
			// Both parsers return a two-element array: index 0 is the list of new photos and index
			// 1 is the next cursor, which replaces the one just used.
			if (capId.equals("-1")) {
				Object[] objects = ParseUtility.parseRecentPhotos(jsonObject);

				tempList = (ArrayList<RecentPhotos>) objects[0];
				nextPageToken = (String) objects[1];
			} else {

				Object[] objects = ParseUtility.parseCapuslePhotos(jsonObject);
				tempList = (ArrayList<RecentPhotos>) objects[0];
				nextPageToken = (String) objects[1];

			}

			// An IllegalStateException thrown during the refresh is caught and only logged. The
			// photos added by addAll stay in the list.
			try {
				viewPagerAdapter.list.addAll(tempList);
				viewPagerAdapter.notifyDataSetChanged();
			} catch (IllegalStateException e) {

				Log.v(" fragment is not in FragmentAdapter", "IllegalStateException");

			}

		}
	};
}
