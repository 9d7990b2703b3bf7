/*
 * Shows the contacts returned by CapsuleUtil.getContacts and lets the user select some, then
 * shares with them according to the SHARE_ACTION int in the launching intent's "bundle" extra.
 * That int selects sharing a capsule by id, sharing a feed photo by id, or requesting upload URLs
 * for the image paths in AppController.selectedImagePath and passing them to RemotePostService.
 * Each contact's isSelected flag lives on the adapter's CapsuleContact items, and the send button
 * is visible only while at least one is selected. Every request goes through the application's
 * Volley queue with an Authorization header and no retries. On success the activity broadcasts
 * "Finish Send To page" and finishes.
 */
package com.evveren;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.adapter.ContactListAdapter;
import com.evveren.app.AppController;
import com.evveren.app.CapsuleApplication;
import com.evveren.dialogs.NewContactDialog;
import com.evveren.fragment.SendToFragment;
import com.evveren.interfaces.onActionItemClickListner;
import com.evveren.model.CapsuleContact;
import com.evveren.model.DataHolder;
import com.evveren.model.PhotoUpload;
import com.evveren.upload.RemotePostService;
import com.evveren.util.CapsuleUtil;
import com.evveren.util.ParseUtility;
import com.evveren.widgets.CapsuleEditText;
import com.evveren.widgets.FontIcon;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendActivity extends BaseActivity {
	/**
	 * Holds the contacts and their isSelected flags; getSelectedContact() decides the send
	 * button's visibility and which contacts go into each request payload.
	 */
	ContactListAdapter contactListAdapter;
	ListView listView;
	LinearLayout btnSend;
	/**
	 * The launching intent's "bundle" extra, kept so getUploadPhotosUrl can read "captions" from
	 * it.
	 */
	Bundle bundle;
	public CapsuleApplication capsuleApplication;
	public TextView txtActionBarTitle;
	public CapsuleEditText textFieldSearch;
	SparseBooleanArray mSparseBooleanArray;
	FontIcon btnActionLeft, btnActionRight,fontIconAddNewContact;
	/**
	 * True while the search field replaces the title; back press checks it to close search before
	 * leaving.
	 */
	boolean isShowingSearch = false;
	public RequestQueue mVolleyQueue;
	/**
	 * Created only on the upload branch of the send click, and dismissed by both upload callbacks,
	 * which are registered only on that branch.
	 */
	ProgressDialog progressDialog;

	/**
	 * Opens the new-contact dialog only for the btnBack id; any other id does nothing.
	 */
	onActionItemClickListner onActionItemClickListner = new onActionItemClickListner() {
		@Override
		public void OnItemClick(int id) {
			if (id == R.id.btnBack) {
				NewContactDialog mNewContactDialog = new NewContactDialog();
				mNewContactDialog.show(getSupportFragmentManager(), "new contact");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact, true);
		capsuleApplication = (CapsuleApplication) getApplication();
		mVolleyQueue = CapsuleApplication.getRequestQueue();
		getCustomActionbar();
		btnSend = (LinearLayout) findViewById(R.id.btnSend);
		// May be null when the intent carries no "bundle" extra.
		bundle = getIntent().getBundleExtra("bundle");
		btnSend.setOnClickListener(onSendButtonClickListner);
		mSparseBooleanArray = new SparseBooleanArray();
		listView = (ListView) findViewById(R.id.list);
		ArrayList<CapsuleContact> mArrayListCapusleContacts = CapsuleUtil
				.getContacts(this, true);
		contactListAdapter = new ContactListAdapter(this,
				R.layout.friend_list_item, mArrayListCapusleContacts);
		listView.setAdapter(contactListAdapter);
		// Clicking a row flips its isSelected flag through capsuleList at the clicked position,
		// redraws the list and recomputes the send button: shown if one or more contacts are
		// selected, gone at zero.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CapsuleContact contact = (CapsuleContact) parent.getAdapter()
						.getItem(position);
				if (contact.isSelected) {
					contactListAdapter.capsuleList.get(position).isSelected = false;
				} else {
					contactListAdapter.capsuleList.get(position).isSelected = true;
				}
				contactListAdapter.notifyDataSetChanged();
				if (contactListAdapter.getSelectedContact().size() > 0) {
					btnSend.setVisibility(View.VISIBLE);
				} else {
					btnSend.setVisibility(View.GONE);
				}
			}
		});

	}

	private View.OnClickListener onSendButtonClickListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// If the availability check fails, this click does nothing further here.
			if (CapsuleUtil.checkNetworkAvailability(AddFriendActivity.this)) {

				Bundle bundle = getIntent().getBundleExtra("bundle");

				// SEND_CAPSULE shares the capsule in "capsuleId", SEND_PHOTO_FROM_FEED shares the
				// photo in "photoId", and every other value, including whatever getInt returns for
				// a missing key, starts the upload flow.
				if (bundle.getInt(SendToFragment.SHARE_ACTION) == SendToFragment.SEND_CAPSULE)
					shareCapsule(bundle.getString("capsuleId"));
				else if (bundle.getInt(SendToFragment.SHARE_ACTION) == SendToFragment.SEND_PHOTO_FROM_FEED) {
					sharePhoto(bundle.getString("photoId"));
				} else {
					progressDialog = new ProgressDialog(
							AddFriendActivity.this);
					progressDialog.setMessage("Initiating Photo Upload");
					progressDialog.show();
					getUploadPhotosUrl(AppController.selectedImagePath);
				}
			}
		}
	};

	/**
	 * Builds one JSON body and POSTs it to FETCHING_UPLOAD_PHOTO_URL. capsuleIds holds the keys of
	 * AppController.map followed by the keys of AppController.PhoneMap. fileNames holds only the
	 * last path segment of each path. contacts holds a name/phone object per selected contact.
	 * captions has one entry when the bundle has that key and is empty otherwise. Example: path
	 * "/sdcard/DCIM/a.jpg" and one selected contact give fileNames ["a.jpg"] and one contacts
	 * object.
	 */
	private void getUploadPhotosUrl(ArrayList<String> mListUpload) {
		JSONObject params = new JSONObject();
		try {

			JSONArray capsuleIDArray = new JSONArray();
			JSONArray photoArray = new JSONArray();
			JSONArray contactArray = new JSONArray();
			JSONArray captionArray = new JSONArray();

			@SuppressWarnings("rawtypes")
			Iterator myVeryOwnIterator = AppController.map.entrySet()
					.iterator();
			while (myVeryOwnIterator.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry pairs = (Map.Entry) myVeryOwnIterator.next();
				// Key order follows each map's own iteration order.
				capsuleIDArray.put(pairs.getKey());
			}

			@SuppressWarnings("rawtypes")
			Iterator myVeryOwnIterator1 = AppController.PhoneMap.entrySet()
					.iterator();
			while (myVeryOwnIterator1.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry pairs = (Map.Entry) myVeryOwnIterator1.next();
				capsuleIDArray.put(pairs.getKey());
			}

			for (String path : mListUpload) {
				File sourceFile = new File(path);
				// getName drops the directories, so the full paths reach the service separately in
				// the success handler.
				photoArray.put(sourceFile.getName());
			}

			for (CapsuleContact capsuleContact : contactListAdapter
					.getSelectedContact()) {
				JSONObject contactObject = new JSONObject();
				contactObject.put("name", capsuleContact.name);
				contactObject.put("phone", capsuleContact.phoneNumber);
				contactArray.put(contactObject);
			}
			if (bundle.containsKey("captions")) {
				// The whole "captions" value goes in as a single array element.
				captionArray.put(bundle.get("captions"));
			}
			params.put("capsuleIds", capsuleIDArray);
			params.put("contacts", contactArray);
			params.put("fileNames", photoArray);
			params.put("captions", captionArray);
			ShowLog("Upload Photo params", params.toString());
		} catch (JSONException e) {
			// A JSONException only prints; the request below is still sent with whatever fields
			// were put before the failure.
			e.printStackTrace();
		}
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,DataHolder.FETCHING_UPLOAD_PHOTO_URL, params,onCompleteFetchingPhotosUrl,
				onErrorFetchingPhotosUrl) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// The token is read at send time, so each request carries the application's
				// current value.
				headers.put("Authorization", capsuleApplication.getAccessToken());
				return headers;
			}
		};
		// Zero retries: a single timeout after MY_SOCKET_TIMEOUT_MS goes straight to the error
		// listener.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mVolleyQueue.add(jsObjRequest);
		
	}

	private Response.Listener<JSONObject> onCompleteFetchingPhotosUrl = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {

			// The dialog is dismissed before parsing, so it closes on both the parse-success and
			// parse-failure paths.
			progressDialog.dismiss();
			try {
				// Turns the reply into PhotoUpload entries that the service uploads to.
				ArrayList<PhotoUpload> URLList = ParseUtility
						.parsePhotoUploadUrl(response);
				Intent i = new Intent(AddFriendActivity.this,
						RemotePostService.class);

				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("url", URLList);
				// The service gets the URL list and the full local paths as separate lists,
				// which it pairs by position.
				bundle.putStringArrayList("file", AppController.selectedImagePath);
				bundle.putString("fromAdd", "0");
				
				i.putExtras(bundle);
				startService(i);
				
				
				// Any receiver registered for this action name is told the share started, and then
				// this screen finishes.
				Intent intentBroadcast = new Intent("Finish Send To page");
				sendBroadcast(intentBroadcast);

				finish();
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that can't be parsed takes the same path as a network failure, so the
				// user sees the retry toast.
				onErrorFetchingPhotosUrl.onErrorResponse(new VolleyError(e));
			}
		}
	};
	private Response.ErrorListener onErrorFetchingPhotosUrl = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {

			progressDialog.dismiss();
			Toast.makeText(AddFriendActivity.this,
					"Couldnot fetch upload URL, Try Again", Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * Wires the custom action bar. Typing in the search field filters the adapter on every change.
	 * The add-contact icon and the left button both open NewContactDialog. The right button swaps
	 * the title for the search field and asks for the keyboard.
	 */
	public void getCustomActionbar() {

		txtActionBarTitle = (TextView) findViewById(R.id.txtTttle);
		txtActionBarTitle.setText("Add Friend");
		btnActionLeft = (FontIcon) findViewById(R.id.btnBack);
		btnActionRight = (FontIcon) findViewById(R.id.btnRight);
		textFieldSearch = (CapsuleEditText) findViewById(R.id.textFieldSearch);
		fontIconAddNewContact=(FontIcon)findViewById(R.id.fontIconAddNewContact);
		fontIconAddNewContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewContactDialog mNewContactDialog = new NewContactDialog();
				mNewContactDialog.show(getSupportFragmentManager(), "new contact");				
			}
		});

		textFieldSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				contactListAdapter.getFilter().filter(s);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		btnActionLeft.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewContactDialog mNewContactDialog = new NewContactDialog();
				mNewContactDialog.show(getSupportFragmentManager(), "new contact");
			}
		});
		btnActionRight.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						textFieldSearch.setVisibility(View.VISIBLE);
						textFieldSearch.requestFocus();
						btnActionRight.setVisibility(View.INVISIBLE);
						txtActionBarTitle.setVisibility(View.INVISIBLE);
						// A toggle, but the right button hides itself here and only back press
						// shows it again, after resetting the flag to false, so each click sets it
						// to true.
						isShowingSearch = !isShowingSearch;
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.showSoftInput(textFieldSearch,InputMethodManager.SHOW_IMPLICIT);
					}
		});
	}

	/**
	 * When search is showing, the first back press hides it and clears the filter with "", which
	 * restores the full list; a later press leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if (isShowingSearch) {
			textFieldSearch.setVisibility(View.INVISIBLE);
			btnActionRight.setVisibility(View.VISIBLE);
			txtActionBarTitle.setVisibility(View.VISIBLE);
			isShowingSearch = false;
			contactListAdapter.getFilter().filter("");
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * POSTs the selected contacts to BASE_URL + "capsule/" + capsuleId + "/share"; for example, id
	 * "42" gives a path ending in "capsule/42/share". "ids" takes the PhoneMap keys and is added
	 * only when that map is non-empty; AppController.map is not used here.
	 */
	private void shareCapsule(String capsuleId) {
		JSONObject params = new JSONObject();
		try {

			JSONArray capsuleIDArray = new JSONArray();
			JSONArray contactArray = new JSONArray();
			if (AppController.PhoneMap.size() > 0) {
				Iterator<?> myVeryOwnIterator = AppController.PhoneMap
						.entrySet().iterator();
				while (myVeryOwnIterator.hasNext()) {
					@SuppressWarnings("rawtypes")
					Map.Entry pairs = (Map.Entry) myVeryOwnIterator.next();
					capsuleIDArray.put(pairs.getKey());
				}
				params.put("ids", capsuleIDArray);
			}
			// The toast appears before the request is sent, so it shows even when the share later
			// fails.
			Toast.makeText(AddFriendActivity.this, "Initiating Capsule Share",
					Toast.LENGTH_SHORT).show();
			for (CapsuleContact capsuleContact : contactListAdapter
					.getSelectedContact()) {
				JSONObject contactObject = new JSONObject();
				contactObject.put("phone", capsuleContact.phoneNumber);
				contactObject.put("name", capsuleContact.name);
				contactArray.put(contactObject);
			}
			params.put("contacts", contactArray);
			// Built inside the try block, so a JSONException above means no request is sent, only
			// a stack trace.
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,DataHolder.BASE_URL + "capsule/" + capsuleId+ "/share", params,
					onCompleteShareCapsule, onErrorShareCapsule) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization",
							capsuleApplication.getAccessToken());
					return headers;
				}

			};
			
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			mVolleyQueue.add(jsObjRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * POSTs one photo id to SHARE_PHOTO. capsuleIds is filled from map and then PhoneMap keys, in
	 * the same order as in getUploadPhotosUrl. Failures use onErrorShareCapsule, so they show the
	 * same toast as capsule shares.
	 */
	private void sharePhoto(String photoId) {
		JSONObject params = new JSONObject();
		try {
			
			JSONArray capsuleIDArray = new JSONArray();
			JSONArray contactArray = new JSONArray();

			@SuppressWarnings("rawtypes")
			Iterator myVeryOwnIterator = AppController.map.entrySet()
					.iterator();
			while (myVeryOwnIterator.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry pairs = (Map.Entry) myVeryOwnIterator.next();
				capsuleIDArray.put(pairs.getKey());
			}

			@SuppressWarnings("rawtypes")
			Iterator myVeryOwnIterator1 = AppController.PhoneMap.entrySet()
					.iterator();
			while (myVeryOwnIterator1.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry pairs = (Map.Entry) myVeryOwnIterator1.next();
				capsuleIDArray.put(pairs.getKey());
			}
			for (CapsuleContact capsuleContact : contactListAdapter.getSelectedContact()) {
				JSONObject contactObject = new JSONObject();
				contactObject.put("phone", capsuleContact.phoneNumber);
				contactObject.put("name", capsuleContact.name);
				contactArray.put(contactObject);
			}
			JSONArray photoArray = new JSONArray();
			photoArray.put(photoId);
			// photoIds is always a one-element array holding the given id.
			params.put("photoIds", photoArray);
			params.put("contacts", contactArray);
			params.put("capsuleIds", capsuleIDArray);
			Toast.makeText(AddFriendActivity.this,
					"Initiating photo share", Toast.LENGTH_SHORT).show();
			ShowLog("share photo params", params.toString());
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, DataHolder.SHARE_PHOTO, params,
					onCompleteSharePhoto, onErrorShareCapsule) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", capsuleApplication.getAccessToken());
					return headers;
				}
			};
			jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			mVolleyQueue.add(jsObjRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the server's "message" when there is one, then broadcasts "Finish Send To page" and
	 * closes this screen.
	 */
	private Response.Listener<JSONObject> onCompleteShareCapsule = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				// A reply with no "message" field gets a plain confirmation instead.
				Toast.makeText(AddFriendActivity.this,
						response.has("message") ? response.getString("message") : "Capsule shared successfully", Toast.LENGTH_SHORT)
						.show();

				finish();
				
				Intent intentBroadcast = new Intent("Finish Send To page");
				sendBroadcast(intentBroadcast);
				
				finish();

			} catch (JSONException e) {
				// A failed getString skips the broadcast and finishing, so the screen stays open.
				e.printStackTrace();
			}
		}
	};

	
	private Response.Listener<JSONObject> onCompleteSharePhoto = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Toast.makeText(AddFriendActivity.this,
					"Photo shared successfully" , Toast.LENGTH_SHORT)
					.show();
			
			
			
			Intent intentBroadcast = new Intent("Finish Send To page");
			sendBroadcast(intentBroadcast);
			
			finish();
		}
	};
	/**
	 * Shared by capsule and photo shares; both show "Error sharing photo" and leave the screen
	 * open for another try.
	 */
	private Response.ErrorListener onErrorShareCapsule = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(AddFriendActivity.this, "Error sharing photo",Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Adds the contact through the adapter, then applies the same send-button rule as a row click,
	 * because the selected set may have changed.
	 */
	public void onDissmissNewContactDialog(CapsuleContact mNewContact){
		contactListAdapter.addNewContact(mNewContact);
		
		if (contactListAdapter.getSelectedContact().size() > 0) {
			btnSend.setVisibility(View.VISIBLE);
		} else {
			btnSend.setVisibility(View.GONE);
		}
	}
}
