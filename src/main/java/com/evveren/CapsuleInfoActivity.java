/*
 * Shows the details of one capsule, whose id arrives as the "capID" intent extra. onCreate binds
 * the text views, then calls fetchCapsuleInfo, which queues an authorized GET on the shared Volley
 * queue. The success listener parses the JSON into a Capsule plus a string of share-member names
 * and fills the views. A parse failure is passed to the error listener, which, as for a failed
 * request, hides the loading overlay and shows a toast.
 */
package com.evveren;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.model.Capsule;
import com.evveren.model.DataHolder;
import com.evveren.util.ParseUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CapsuleInfoActivity extends BaseActivity {
	TextView txtCapsuleName,txtCapsuleCode,txtTotalNoofImage,txtOwnerName,txtTotalShareMember,txtCreatedDate,txtTotalShareMemberName;
	RelativeLayout loadingLayout;
	/**
	 * Capsule id from the launching intent's "capID" extra; it is appended to the request path, so
	 * an id of 42 fetches BASE_URL + "capsule/42".
	 */
	String capID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capsule_info,true);
		txtActionBarTitle=(TextView) findViewById(R.id.txtTttle);
		loadingLayout=(RelativeLayout) findViewById(R.id.loadingLayout);
		txtActionBarTitle.setText("Capsule Info");
		capID = getIntent().getStringExtra("capID");
		txtCapsuleName = (TextView) findViewById(R.id.txtCapsuleName);
		txtCapsuleCode = (TextView) findViewById(R.id.txtCapsuleCode);
		txtTotalNoofImage = (TextView) findViewById(R.id.txtTotalNoofImage);
		txtOwnerName = (TextView) findViewById(R.id.txtOwnerName);
		txtTotalShareMember = (TextView) findViewById(R.id.txtTotalShareMember);
		txtCreatedDate = (TextView) findViewById(R.id.txtCreatedDate);
		txtTotalShareMemberName = (TextView) findViewById(R.id.txtTotalShareMemberName);
		fetchCapsuleInfo(capID);
		
	}
	
	private void fetchCapsuleInfo(String capId) {
		String url=DataHolder.BASE_URL+"capsule/"+capId;
		
		// GET with an empty JSON body; getHeaders puts the application's stored access token in
		// the Authorization header, and Volley reads it when it sends the request.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, url,new JSONObject(), onCompeteFetchingCapsuleInfo, onError){
					
					@Override
		            public Map<String, String> getHeaders() throws AuthFailureError {
		                Map<String, String>  headerMap = new HashMap<String, String>();                       
		                headerMap.put("Authorization", capsuleApplication.getAccessToken());		               
		                return headerMap;
		            }
					
				};
				
		mVolleyQueue.add(jsObjRequest);
	}
	/**
	 * Both listeners are instance fields, initialised before onCreate runs, so they already exist
	 * when fetchCapsuleInfo hands them to the request.
	 */
	private Response.Listener<JSONObject> onCompeteFetchingCapsuleInfo =new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			Log.v("capsule INfo", response.toString());
			try {
				// parseCapsuleInfo returns a two-slot array: slot 0 holds a Capsule and slot 1 the
				// share-member names joined into one String.
				Object obj[] = ParseUtility.parseCapsuleInfo(response);
				String shareName = (String) obj[1];
				// The loading overlay is hidden here on a parsed response; a parse failure or a
				// request error hides it in onError, with a message.
				loadingLayout.setVisibility(View.GONE);
				Capsule capsule = (Capsule) obj[0];
						txtCapsuleName.setText(capsule.capsuleName);
						txtOwnerName.setText(capsule.ownerName);
						txtTotalNoofImage.setText(capsule.totalNoOfPhotos+"");
						txtCapsuleCode.setText(capsule.shareCode);
						txtTotalShareMember.setText(capsule.noOfShare+"");
						// Only the text before the first "T" is shown, so a timestamp in
						// date-T-time form is cut to its date; a value with no "T" is shown whole.
						txtCreatedDate.setText(capsule.createdDate.split("T")[0]);
						txtTotalShareMemberName.setText(shareName);
						
						
			} catch (JSONException e) {
				e.printStackTrace();
				onError.onErrorResponse(new VolleyError(e));
			}
		}
	};
	/**
	 * @Description: varible for handling on Error listner 
	 * 
	 */
	private Response.ErrorListener onError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Serves both failed requests and responses that could not be parsed; the text views
			// are left as they were.
			Log.v("Error", "Test +errrirrr");
			loadingLayout.setVisibility(View.GONE);
			Toast.makeText(CapsuleInfoActivity.this, "Error Loading", Toast.LENGTH_SHORT).show();
		}
	};
}
