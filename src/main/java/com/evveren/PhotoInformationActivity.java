/*
 * Shows the details of one photo, whose id comes from the launching intent's "id" extra. onCreate
 * wires the views, shows the loading overlay and calls fetchPhotoInfo, which sends a single
 * authorised GET through the inherited Volley queue. Volley then calls one of the two listener
 * fields. On success, setdata fills the owner name, capsule list, upload date and shared-with
 * names, and the overlay is hidden. On error, the overlay is hidden and a toast is shown. The
 * listener fields are set up when the object is built, so they already exist when onCreate passes
 * them to the request.
 */
package com.evveren;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.model.DataHolder;
import com.evveren.widgets.CapsuleTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoInformationActivity extends BaseActivity {

	RelativeLayout loadingLayout;

	TextView txtShareWith, txtCapsule, txtUploadeddate, txtOwnerName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_info, true);
		String id = getIntent().getStringExtra("id");
		txtShareWith = (TextView) findViewById(R.id.txtShareWith);
		txtCapsule = (TextView) findViewById(R.id.txtSharecapsule);
		txtUploadeddate = (TextView) findViewById(R.id.txtDate);
		txtOwnerName = (TextView) findViewById(R.id.txtOwnerName);
		loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
		// The loading overlay stays up until an answer arrives; the error listener hides it too and
		// says so.
		loadingLayout.setVisibility(View.VISIBLE);
		txtActionBarTitle = (CapsuleTextView) findViewById(R.id.txtTttle);
		txtActionBarTitle.setText("Information");
		Log.v("Photo id", id);
		fetchPhotoInfo(id);
	}

	private void fetchPhotoInfo(String photoId) {

		// The id is appended as-is; for an id of 42 the request goes to BASE_URL + "photo/42".
		String url_photo_info = DataHolder.BASE_URL + "photo/" + photoId;

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
				url_photo_info, null, onCompleteFetchingPhotoInfo, onErrorFetchingPhotos) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Volley asks for headers when it sends the request, so the access token is read
				// at send time, not when the request is built.
				Map<String, String> headerMap = new HashMap<String, String>();
				headerMap.put("Authorization", capsuleApplication.getAccessToken());
				return headerMap;
			}
		};

		// SETTING TIMEOUT FOR SOCKET CONNECTION, WITHOUT RETRIES
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS,
				0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// ADDING REQUEST TO THE VOLLEY QUEUE..
		mVolleyQueue.add(jsObjRequest);
	}

	/**
	 * 
	 * Listener which will be triggered when the photo information is fetched
	 * 
	 */
	private Response.Listener<JSONObject> onCompleteFetchingPhotoInfo = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// setdata runs before the overlay is hidden, so the filled fields appear at the same
			// moment the overlay goes away.
			Log.v("photo response", response.toString());
			setdata(response);
			loadingLayout.setVisibility(View.GONE);
		}

	};

	/**
	 * 
	 * Error listener which will be triggered when error in fetching photos
	 */
	private Response.ErrorListener onErrorFetchingPhotos = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			loadingLayout.setVisibility(View.GONE);
			Toast.makeText(PhotoInformationActivity.this, "Error Loading", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Fields are filled in a fixed order. A missing key or a bad date throws, and everything after
	 * that point is skipped: views set before it keep their new text, and later ones keep their
	 * layout text.
	 */
	private void setdata(JSONObject object) {
		try {
			txtOwnerName.setText(object.getString("ownerName"));
			JSONArray capArray = object.getJSONArray("capsules");
			StringBuilder capColections = new StringBuilder();
			// Names are joined with a comma only between items, so ["a","b","c"] becomes "a,b,c",
			// and an empty array gives an empty string.
			for (int i = 0; i < capArray.length(); i++) {
				if (capColections.length() > 0) {
					capColections.append("," + capArray.getString(i));
				} else {
					capColections.append(capArray.getString(i));
				}
			}
			txtCapsule.setText(capColections.toString());
			// This is read before the date is parsed, so a missing "sharedWith" key also leaves
			// the date unset.
			JSONArray array = object.getJSONArray("sharedWith");
			// Only the text before the first "T" is kept, so any time part is dropped. That part
			// must match yyyy-MM-dd, and it is shown as "dd MMM yyyy" with the month abbreviated
			// in the device's default locale.
			String date = object.getString("uploadDate").split("T")[0];
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date datee = sdf.parse(date);
			SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM yyyy");
			txtUploadeddate.setText(sdf1.format(datee));
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < array.length(); i++) {
				// Each element must be an object with a "name" string; these names are joined the
				// same way as the capsules.
				String temp = array.getJSONObject(i).getString("name");
				if (builder.length() > 0) {
					builder.append("," + temp);
				} else {
					builder.append(temp);
				}
			}
			txtShareWith.setText(builder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

}
