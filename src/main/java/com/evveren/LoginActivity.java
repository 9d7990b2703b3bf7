/*
 * Signs a user in by phone number and password, by Facebook token, or through the Google Plus
 * screen, then routes to phone verification or straight into MainActivity. A manual login posts
 * the credentials and the GCM registration id to the login URL on the shared Volley queue. The
 * Facebook path gets a token back in onActivityResult and posts it to the same URL. Both responses
 * store the access token on the application object, then pick one of three branches: verify a
 * phone, ask for an SMS code, or enter the app. The VerificationManager listener set in onCreate
 * ends the first two branches by marking the phone verified and calling enterToApp.
 */
package com.evveren;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.app.VerificationManager;
import com.evveren.facebook.FacebookLogin;
import com.evveren.gcm.GcmManager;
import com.evveren.googleplus.GooglePlusLogin;
import com.evveren.interfaces.onCompleteVerificationListener;
import com.evveren.model.CapsuleResponse;
import com.evveren.model.CapsuleUserInfo;
import com.evveren.model.DataHolder;
import com.evveren.util.CapsuleUtil;
import com.evveren.util.ParseUtility;
import com.evveren.widgets.CapsuleButton;
import com.evveren.widgets.CapsuleEditText;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Request code for the GooglePlusLogin screen, matched in onActivityResult.
	 */
	public static final int LOGIN_FROM_GOOGLE_PLUS = 1;
	LinearLayout btnFacebookLogin, btnGooglePlusLogin;
	CapsuleButton btnLogin;
	CapsuleTextView txtForgotPassword;
	CapsuleEditText textFieldEmail, textFieldPassword;
	/**
	 * One dialog serves both manual and Facebook logins; both response listeners and the error
	 * listener dismiss it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Underline views beneath the two fields, recolored together with the icons to show focus,
	 * typing and validation errors.
	 */
	View decoretorEmail, decoretorPassword;
	FontIcon fontIconEmail, fontIconPassword;
	GcmManager gcmManager;
	VerificationManager verificationManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login, true);
		gcmManager = new GcmManager(this);
		// This manager's completion marks the phone verified before entering the app; both
		// logins use it.
		verificationManager = new VerificationManager(this);
		verificationManager.setListener(new onCompleteVerificationListener() {
			
			@Override
			public void onCompleteVerification() {
				capsuleApplication.setPhoneVerified(true);
				enterToApp();
			}
		});
		initUi();
	}

	private void initUi() {
		txtActionBarTitle = (CapsuleTextView) findViewById(R.id.txtTttle);
		txtActionBarTitle.setText("LOGIN");
		progressDialog = new ProgressDialog(this);
		btnFacebookLogin = (LinearLayout) findViewById(R.id.btnFacebookLogin);
		btnGooglePlusLogin = (LinearLayout) findViewById(R.id.btnGooglePlusLogin);
		txtForgotPassword = (CapsuleTextView) findViewById(R.id.txtForgotPassword);
		txtForgotPassword.setOnClickListener(this);
		btnFacebookLogin.setOnClickListener(this);
		btnGooglePlusLogin.setOnClickListener(this);
		btnLogin = (CapsuleButton) findViewById(R.id.btnLogin);
		decoretorEmail = findViewById(R.id.decoretorEmail);
		decoretorPassword = findViewById(R.id.decoratorPassword);
		btnLogin.setOnClickListener(this);
		textFieldEmail = (CapsuleEditText) findViewById(R.id.textFieldEmail);
		textFieldPassword = (CapsuleEditText) findViewById(R.id.textFieldPassword);
		fontIconEmail = (FontIcon) findViewById(R.id.fontIconEmail);
		fontIconPassword = (FontIcon) findViewById(R.id.fontIconPassword);
		// Any edit recolors the icon and underline to the master color and clears the error set by
		// validateTextField, so the red error state ends as soon as the user types.
		textFieldEmail.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				fontIconEmail.setTextColor(getResources().getColor(R.color.master_color));
				textFieldEmail.setError(null);
				decoretorEmail.setBackgroundColor(getResources().getColor(R.color.master_color));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		textFieldPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				fontIconPassword.setTextColor(getResources().getColor(R.color.master_color));
				decoretorPassword.setBackgroundColor(getResources().getColor(R.color.master_color));
				textFieldPassword.setError(null);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		// Focus switches between the master color when focused and the default icon color when
		// not, so leaving a field that was marked red also resets it to the default color.
		textFieldEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					fontIconEmail.setTextColor(getResources().getColor(R.color.master_color));
					decoretorEmail.setBackgroundColor(getResources().getColor(R.color.master_color));
				}
				else {
					fontIconEmail.setTextColor(getResources().getColor(R.color.default_font_icon_color));
					decoretorEmail.setBackgroundColor(getResources().getColor(R.color.default_font_icon_color));
				}
			}
		});
		textFieldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					fontIconPassword.setTextColor(getResources().getColor(R.color.master_color));
					decoretorPassword.setBackgroundColor(getResources().getColor(R.color.master_color));
				}
				else
				{
					fontIconPassword.setTextColor(getResources().getColor(R.color.default_font_icon_color));
					decoretorPassword.setBackgroundColor(getResources().getColor(R.color.default_font_icon_color));
				}
			}
		});

	}
	/**
	 * Set to true when requestLogin sends a manual login request.
	 */
	boolean isManualLogin = false;
	/**
	 * Request code for FacebookLogin. onActivityResult tests it before LOGIN_FROM_GOOGLE_PLUS, so
	 * the two codes (9 and 1) must stay distinct.
	 */
	private int RETURN_FACEBOOK_LOGIN = 9;
	@Override
	public void onClick(View v) {
		// Forgot-password starts phone verification with true, while a login response for an
		// account with no phone passes false.
		switch (v.getId()) {
		case R.id.btnGooglePlusLogin:
			Intent i=new Intent(this, GooglePlusLogin.class);
			startActivityForResult(i, LOGIN_FROM_GOOGLE_PLUS);
			break;
		case R.id.btnLogin:
			// requestLogin runs only when both fields are non-blank, and the keyboard is hidden
			// after it returns. When validation fails the keyboard stays up so the focused field
			// can be corrected.
			if (validateTextField()) {
				requestLogin();
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					if(imm != null){
					    imm.hideSoftInputFromWindow(textFieldPassword.getWindowToken(), 0);
					}
			}
			
			break;
		case R.id.txtForgotPassword:
			verificationManager.verifyPhone(true);
			break;
		case R.id.btnFacebookLogin:
			prepareForFacebookLogin();
			break;
		default:
			break;
		}

	}

	private void requestLogin() {
		// Without a network nothing is sent and no dialog is shown; only the toast appears.
		if (CapsuleUtil.checkNetworkAvailability(this)) {
			isManualLogin = true;
			progressDialog.setMessage("Authenticating user...");
			progressDialog.show();
			JSONObject params = new JSONObject();
			try {
				// The "id" value is the trimmed text of textFieldEmail, which validation treats as
				// a phone number. The password is trimmed too, so leading and trailing spaces are
				// never sent.
				params.put("id", textFieldEmail.getText().toString().trim());
				params.put(DataHolder.PASSWORD, textFieldPassword.getText()
						.toString().trim());
				// The device's GCM registration id goes to the login endpoint along with the
				// credentials.
				params.put(DataHolder.GCM_REGID, GcmManager.getRegistrationId(this));

				JsonObjectRequest jsObjRequest = new JsonObjectRequest(
						Request.Method.POST, DataHolder.CAPSULE_LOGIN_URL,
						params, onCompleteManualLogin, onErrorLogin);
				mVolleyQueue.add(jsObjRequest);
			} catch (JSONException e) {
				e.printStackTrace();

			}
		} else {
			Toast.makeText(this, getString(R.string.no_internet_connection),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Checks the email field first and stops at the first blank field, so at most one field is
	 * marked red per attempt. For example, if both are blank, only the email field gets the error
	 * and focus. Returns true only when both fields are non-blank after trimming.
	 */
	private boolean validateTextField() {
		boolean isNothingEmpty = false;
		if (textFieldEmail.getText().toString().trim().length() == 0) {
			textFieldEmail.setError("Invalid Phone Number");
			textFieldEmail.requestFocus();
			fontIconEmail.setTextColor(getResources().getColor(R.color.red_color));
			decoretorEmail.setBackgroundColor(getResources().getColor(R.color.red_color));
		} else if (textFieldPassword.getText().toString().trim().length() == 0) {
			textFieldPassword.setError("Password Field is Empty");
			textFieldPassword.requestFocus();
			fontIconPassword.setTextColor(getResources().getColor(R.color.red_color));
			decoretorPassword.setBackgroundColor(getResources().getColor(R.color.red_color));
		} else {
			isNothingEmpty = true;
		}
		return isNothingEmpty;
	}
	/**
	 * Handles the manual login reply. getResponseManul returns an array with the CapsuleResponse
	 * at index 0 and the CapsuleUserInfo at index 1. The user info and the token are stored before
	 * routing. No phone goes to verifyPhone(false), a phone that is not yet verified goes to the
	 * SMS code dialog, and otherwise the app opens at once.
	 */
	private Response.Listener<JSONObject> onCompleteManualLogin = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			progressDialog.dismiss();
			// the response carries the access token, so its content is not logged
			ShowLog("Login Resonse", "received");
			Object[] objects = ParseUtility.getResponseManul(response);
			CapsuleResponse capsuleResponse = (CapsuleResponse) objects[0];
			CapsuleUserInfo userinfo = (CapsuleUserInfo) objects[1];
			capsuleApplication.setCapsuleUserInfo(userinfo);
			capsuleApplication.setAccessToken(capsuleResponse.token);
			if (!capsuleResponse.phoneExist) {
				verificationManager.verifyPhone(false);
			}
			else if (!capsuleResponse.phoneVerified) {
				verificationManager.DialogSmsCode();
			}
			else {
				capsuleApplication.setPhoneVerified(true);
				enterToApp();
			}
			
		}

		
	};

	/**
	 * Shared by the manual and Facebook requests, so any Volley failure, such as no connection, a
	 * timeout or an error status, shows the same toast after dismissing the dialog.
	 */
	private Response.ErrorListener onErrorLogin = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			progressDialog.dismiss();
			Toast.makeText(LoginActivity.this, "Invalid Login, Try Again!!", Toast.LENGTH_SHORT)
					.show();

		}
	};

	/**
	 * Same routing as the manual login, through the same VerificationManager.
	 */
	private Response.Listener<JSONObject> onCompleteLogin = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			progressDialog.dismiss();
			// getResponse yields only the CapsuleResponse, so unlike the manual path no
			// CapsuleUserInfo is stored here; only the token is set before the same three-way
			// routing.
			CapsuleResponse capsuleResponse = ParseUtility.getResponse(response);
			
				
				capsuleApplication.setAccessToken(capsuleResponse.token);
				if (!capsuleResponse.phoneExist) {
					verificationManager.verifyPhone(false);
				}
				else if (!capsuleResponse.phoneVerified) {
					verificationManager.DialogSmsCode();
				}
				else {
					capsuleApplication.setPhoneVerified(true);
					enterToApp();
				}
				
				
		}
	};
	/**
	 * Opens MainActivity in a fresh task and clears this one, so Back cannot return to login; a
	 * "bundle" of shared photos passed to login is forwarded.
	 */
	private void enterToApp() {
		Intent i = new Intent(LoginActivity.this, MainActivity.class);
		if (getIntent().getBundleExtra("bundle") != null) {
			i.putExtra("bundle", getIntent().getBundleExtra("bundle"));
		}
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		// finish() ends this instance as well, so the login screen is gone even before the task
		// clear takes effect.
		finish();
		
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A Facebook token is logged in on the backend, which answers as for any other login.
		if (requestCode == RETURN_FACEBOOK_LOGIN && resultCode == RESULT_OK) {
			progressDialog.setMessage("Authenticating user...");
			progressDialog.show();
			try {
				// The Facebook token comes back from FacebookLogin as the "token" extra of the
				// result.
				JSONObject params = new JSONObject().put("facebookToken", data.getStringExtra("token"))
						.put(DataHolder.GCM_REGID, GcmManager.getRegistrationId(this));
				mVolleyQueue.add(new JsonObjectRequest(Request.Method.POST, DataHolder.CAPSULE_LOGIN_URL,
						params, onCompleteLogin, onErrorLogin));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if (resultCode ==RESULT_OK) {
			if (requestCode == LOGIN_FROM_GOOGLE_PLUS) {
				if (data.getBooleanExtra("success", false)) {
					capsuleApplication.setPhoneVerified(true);
					enterToApp();
				}
				else
					Toast.makeText(this, "Invalid Login, Try Again!!", Toast.LENGTH_SHORT).show();
			}
			
		}
		// The superclass receives every result, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code routes the token result back into the Facebook branch of onActivityResult.
	 */
	private void prepareForFacebookLogin() {
		startActivityForResult(new Intent(this, FacebookLogin.class), RETURN_FACEBOOK_LOGIN);
	}
}
