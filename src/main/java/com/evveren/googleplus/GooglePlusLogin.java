package com.evveren.googleplus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.BaseActivity;
import com.evveren.app.VerificationManager;
import com.evveren.gcm.GcmManager;
import com.evveren.interfaces.onCompleteVerificationListener;
import com.evveren.interfaces.onGooglePlusAuthenctionListener;
import com.evveren.model.CapsuleResponse;
import com.evveren.model.CapsuleUserInfo;
import com.evveren.model.DataHolder;
import com.evveren.util.ParseUtility;
import com.google.android.gms.plus.GoogleSignInStandIn;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google+ login, started for result by LoginActivity: signs in with Google, logs the account in
 * on the backend and runs phone verification when the account needs it. The result is RESULT_OK
 * with "success" true once logged in; any other way out (no account, a failed login, a cancelled
 * or failed verification dialog) leaves "success" false.
 */
public class GooglePlusLogin extends BaseActivity implements onGooglePlusAuthenctionListener {

	ProgressDialog progressDialog;
	VerificationManager verificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// VerificationManager finishes this activity on a cancel or an error, which then reports
		// failure.
		setLoginResult(false);
		progressDialog = new ProgressDialog(this);
		verificationManager = new VerificationManager(this);
		verificationManager.setListener(new onCompleteVerificationListener() {

			@Override
			public void onCompleteVerification() {
				setLoginResult(true);
				finish();
			}
		});
		// signIn gets this activity, which implements the listener that receives the result below.
		GoogleSignInStandIn.signIn(this);
	}

	/**
	 * A null person means no Google account was signed in.
	 */
	@Override
	public void onGooglePlusAuthenticationComplete(Person mPerson, String emailId) {
		if (mPerson == null) {
			// Finishes with the "success" false set in onCreate.
			finish();
			return;
		}
		progressDialog.setMessage("Authenticating user...");
		progressDialog.show();
		JSONObject params = new JSONObject();
		try {
			params.put(DataHolder.EMAIL, emailId);
			params.put("googleId", mPerson.getId());
			params.put(DataHolder.FIRST_NAME, mPerson.getDisplayName());
			// An empty id is sent if push registration has not finished yet.
			params.put(DataHolder.GCM_REGID, GcmManager.getRegistrationId(this));

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
					DataHolder.CAPSULE_LOGIN_URL, params, onCompleteLogin, onErrorLogin);
			mVolleyQueue.add(jsObjRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the token and user info, then asks for the phone when the account has none, for the
	 * SMS code when it is not verified, and otherwise reports success.
	 */
	private Response.Listener<JSONObject> onCompleteLogin = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			progressDialog.dismiss();
			// getResponseManul returns the CapsuleResponse first and the CapsuleUserInfo second.
			Object[] objects = ParseUtility.getResponseManul(response);
			CapsuleResponse capsuleResponse = (CapsuleResponse) objects[0];
			CapsuleUserInfo userinfo = (CapsuleUserInfo) objects[1];
			capsuleApplication.setCapsuleUserInfo(userinfo);
			// The token is stored before verification, so a cancelled verification still leaves it
			// set.
			capsuleApplication.setAccessToken(capsuleResponse.token);
			// The phone's existence is checked before its verified state, because an account
			// without a phone has nothing to verify yet.
			if (!capsuleResponse.phoneExist) {
				verificationManager.verifyPhoneFromGoogleLogin();
			} else if (!capsuleResponse.phoneVerified) {
				verificationManager.DialogSmsCode();
			} else {
				// Same result as the verification listener set in onCreate.
				setLoginResult(true);
				finish();
			}
		}
	};

	private Response.ErrorListener onErrorLogin = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			progressDialog.dismiss();
			// Any network or server error ends the login with "success" false.
			finish();
		}
	};

	private void setLoginResult(boolean success) {
		Intent data = new Intent();
		data.putExtra("success", success);
		// The result code is always RESULT_OK, so the caller must read "success" to learn the
		// outcome.
		setResult(RESULT_OK, data);
	}
}
