/*
 * Shows the user's profile through a UserProfileFragment and turns the action bar's right button
 * into a logout control. logout posts to the logout endpoint with the stored access token in the
 * Authorization header. Whether the server answers with success or with an error, the same cleanup
 * runs: the token is set to null, the cache is cleared, and SplashActivity starts as a fresh task.
 * Without a network only a toast is shown, and the local session stays as it was.
 */
package com.evveren;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.fragment.UserProfileFragment;
import com.evveren.model.DataHolder;
import com.evveren.util.CapsuleUtil;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * UserProfileActivity.java
 * 
 * Manages profile of User
 * 
 */
public class UserProfileActivity extends BaseActivity {

	/**
	 * Created in logout and dismissed by both response listeners.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container, true);

		txtActionBarTitle = (CapsuleTextView) findViewById(R.id.txtTttle);
		btnActionRight = (FontIcon) findViewById(R.id.btnRight);

		txtActionBarTitle.setText("Profile");

		btnActionRight.setVisibility(View.VISIBLE);
		btnActionRight.setText(getString(R.string.font_icon_logout));
		btnActionRight.setOnClickListener(onActionItemClickListner);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment mFrag = new UserProfileFragment();

		transaction.replace(R.id.fragmentHolder, mFrag);
		transaction.commit();
	}

	/** Actionbar listner */
	View.OnClickListener onActionItemClickListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only btnRight gets this listener here; any other id falls through to the empty
			// default.
			switch (v.getId()) {

			case R.id.btnRight:
				logout();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * logout() - Logout this User
	 */
	private void logout() { //////////// Delete access token from local cache //////////////////

		if (CapsuleUtil.checkNetworkAvailability(this)) {

			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Processing...");
			progressDialog.show();

			// A null body means the POST carries no JSON payload; the user is identified only
			// through the header.
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, DataHolder.LOGOUT_URL, null,
					onCompleteLogout, onError) {

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {

					// The stored token is sent as the entire Authorization value, with no scheme
					// prefix added here.
					HashMap<String, String> headerMap = new HashMap<String, String>();
					headerMap.put("Authorization", capsuleApplication.getAccessToken());
					return headerMap;
				}
			};

			mVolleyQueue.add(jsObjRequest);
		} else {
			Toast.makeText(UserProfileActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		}

	}

	private Response.Listener<JSONObject> onCompleteLogout = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			progressDialog.dismiss();

			// Local session data is dropped only after the server has replied.
			capsuleApplication.setAccessToken(null);
			capsuleApplication.clearCache();

			Intent intent = new Intent(UserProfileActivity.this, SplashActivity.class);
			// NEW_TASK combined with CLEAR_TASK removes every activity of the existing task, so
			// Back cannot return to the profile after logout.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			UserProfileActivity.this.finish();
		}
	};

	private Response.ErrorListener onError = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// An error is handled exactly like success, so a server or network failure still logs
			// the user out locally; a change to one listener should be mirrored in the other.
			progressDialog.dismiss();

			capsuleApplication.setAccessToken(null);
			capsuleApplication.clearCache();

			Intent intent = new Intent(UserProfileActivity.this, SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			UserProfileActivity.this.finish();
		}
	};
}
