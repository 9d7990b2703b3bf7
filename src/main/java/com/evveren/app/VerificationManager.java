/*
 * Runs phone verification and password-reset requests through a chain of dialogs. verifyPhone or
 * verifyPhoneFromGoogleLogin shows a phone-entry dialog whose button sends either a verify-phone
 * PUT or a reset POST on the shared Volley queue. A successful verify-phone response swaps that
 * dialog for the SMS-code dialog built by DialogSmsCode, whose button POSTs the code; success or
 * skip then hands control to the listener or starts MainActivity. The dialogs, text fields,
 * progress bar and countryCode are fields shared between the show methods and the response
 * callbacks, so the callbacks act on whichever dialog was built most recently. With a
 * GooglePlusLogin host, cancelling a dialog or a failed verification request finishes the
 * activity.
 */
package com.evveren.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.MainActivity;
import com.evveren.R;
import com.evveren.ResetPasswordActivity;
import com.evveren.adapter.AutoCompleteAdapter;
import com.evveren.googleplus.GooglePlusLogin;
import com.evveren.interfaces.onCompleteVerificationListener;
import com.evveren.model.DataHolder;
import com.evveren.util.CapsuleUtil;
import com.evveren.widgets.CapsuleAutocomplete;
import com.evveren.widgets.CapsuleButton;
import com.evveren.widgets.CapsuleEditText;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationManager {

	/**
	 * Refers to the same object as activity and is used wherever only a Context is needed.
	 */
	Context context;
	CapsuleApplication capsuleApplication;
	onCompleteVerificationListener listener;
	/**
	 * Replaced each time a phone-entry method runs. onCompleteVerification, onError,
	 * onCompleteResetPasswordCode and onErrorForgotPassword dismiss it without a null check, so a
	 * phone dialog must have been shown before any of those callbacks fires.
	 */
	Dialog customDialogPhoneEnty;
	Dialog customDialogSmsCode;
	CapsuleEditText textFieldPhone;
	CapsuleEditText textFieldSmsCode;
	/**
	 * Points at the progress bar of the dialog inflated last. DialogSmsCode reassigns it, so after
	 * the swap the show and hide calls reach the SMS dialog's bar.
	 */
	SmoothProgressBar processingIndicator;
	/**
	 * Starts as the SIM's ISO country code and goes into every verify-phone request body.
	 * verifyPhoneFromGoogleLogin overwrites it on click with the country chosen in its field.
	 */
	String countryCode;
	public RequestQueue mVolleyQueue;
	Activity activity;
	CapsuleAutocomplete textFieldCountry;

	/**
	 * The cast of getApplication throws ClassCastException unless the app's Application class is
	 * CapsuleApplication.
	 */
	public VerificationManager(Activity activity) {
		this.activity = activity;
		this.context = activity;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		countryCode = tm.getSimCountryIso();
		this.capsuleApplication = (CapsuleApplication) activity
				.getApplication();
		mVolleyQueue = CapsuleApplication.getRequestQueue();
	}

	/**
	 * When a listener is set, it replaces the default MainActivity launch after a verified code or
	 * a skip. It has to be set before either of those events happens.
	 */
	public void setListener(onCompleteVerificationListener listener) {
		this.listener = listener;
	}

	/**
	 * fromResetPassword picks the message text and which request the button sends. The resend link
	 * in the SMS dialog calls this again with false.
	 */
	public void verifyPhone(boolean fromResetPassword) {
		customDialogPhoneEnty = new Dialog(context);
		customDialogPhoneEnty
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Backing out of the dialog ends a GooglePlusLogin host. Other hosts stay
						// open behind it.
						if (activity instanceof GooglePlusLogin) {
							activity.finish();
						}
					}
				});
		View contentView = activity.getLayoutInflater().inflate(
				R.layout.dialog_verify_phone, null);
		// Android requires requestWindowFeature before setContentView, so the order of these calls
		// must not change.
		customDialogPhoneEnty.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialogPhoneEnty.getWindow().getAttributes().windowAnimations = R.style.dialog_animation; // change
																									// animation
		customDialogPhoneEnty.setContentView(contentView);

		textFieldPhone = (CapsuleEditText) contentView
				.findViewById(R.id.textFieldPhone);
		CapsuleTextView txtMessage = (CapsuleTextView) contentView
				.findViewById(R.id.txtMeassage);
		processingIndicator = (SmoothProgressBar) contentView
				.findViewById(R.id.processingIndicator);

		if (fromResetPassword) {
			txtMessage.setText("A reset code will be sent to \nyour phone");
		} else {
			txtMessage.setText("A verification code will be sent to \nyour phone");
		}

		final FontIcon fontIconPhone = (FontIcon) contentView
				.findViewById(R.id.fontIconPhone);
		final View decoretorPhone = contentView
				.findViewById(R.id.decoretorPhone);

		CapsuleButton btnVerifyPhone = (CapsuleButton) contentView
				.findViewById(R.id.btnVerifyPhone);

		// Typing restores the normal colours and clears the error that the empty-field check below
		// sets.
		textFieldPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				fontIconPhone.setTextColor(context.getResources().getColor(
						R.color.master_color));
				decoretorPhone.setBackgroundColor(context.getResources()
						.getColor(R.color.master_color));
				textFieldPhone.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btnVerifyPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Trimming is used only for the emptiness test, and the untrimmed text is what
				// gets sent, so " 555 " passes and is sent with its spaces.
				if (textFieldPhone.getText().toString().trim().length() > 0) {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(
								textFieldPhone.getWindowToken(), 0);
					}

					if (fromResetPassword) {
						requestResetCode(textFieldPhone.getText().toString());
					} else {

						requestVerifyCode(textFieldPhone.getText().toString());
					}

				} else {
					textFieldPhone.requestFocus();
					textFieldPhone.setError("Empty Field");
					fontIconPhone.setTextColor(context.getResources().getColor(
							R.color.red_color));
					decoretorPhone.setBackgroundColor(context.getResources()
							.getColor(R.color.red_color));
				}
			}
		});
		customDialogPhoneEnty.show();
	}

	/**
	 * Stores the number on the application before sending, so it stays stored even if the request
	 * later fails. The PUT body is {"countryCode", "phone"}, with the access token as the
	 * Authorization header. Without network it only shows a toast, and the dialog stays open for
	 * another try.
	 */
	private void requestVerifyCode(String number) {
		if (CapsuleUtil.checkNetworkAvailability(context)) {
			if (processingIndicator != null) {
				processingIndicator.setVisibility(View.VISIBLE);
			}
			JSONObject params = new JSONObject();

			capsuleApplication.setUserPhoneNumber(number);
			try {
				params.put("countryCode", countryCode);
				params.put("phone", number);

				JsonObjectRequest jsObjRequest = new JsonObjectRequest(
						Request.Method.PUT,
						DataHolder.VERIFY_PHONE_URL, params,
						onCompleteVerification, onError) {
					@Override
					public Map<String, String> getHeaders()
							throws AuthFailureError {
						Map<String, String> headerMap = new HashMap<>();
						headerMap.put("Authorization",
								capsuleApplication.getAccessToken());
						return headerMap;
					}

				};

				// Uses the shared socket timeout with zero retries, so each click makes exactly
				// one attempt.
				jsObjRequest
						.setRetryPolicy(new DefaultRetryPolicy(
								DataHolder.MY_SOCKET_TIMEOUT_MS,
								0,
								DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

				mVolleyQueue.add(jsObjRequest);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else {
			Toast.makeText(context,
					context.getString(R.string.no_internet_connection),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The response body is ignored. Instead of hiding the progress bar, this dismisses the whole
	 * phone dialog and opens the SMS-code dialog in its place.
	 */
	private Response.Listener<JSONObject> onCompleteVerification = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			customDialogPhoneEnty.dismiss();
			DialogSmsCode();
		}
	};

	/**
	 * The phone dialog is dismissed, so a retry needs a new verifyPhone call. The progress-bar
	 * hide below acts on the bar of the dialog just dismissed.
	 */
	private Response.ErrorListener onError = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			customDialogPhoneEnty.dismiss();
			Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
			if (activity instanceof GooglePlusLogin) {
				activity.finish();
			}

			if (processingIndicator != null) {
				processingIndicator.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Builds and shows the SMS-code dialog and re-points processingIndicator at its bar. It is
	 * public and reads no prior state, but the code-verification callbacks later use the
	 * customDialogSmsCode and textFieldSmsCode fields it sets.
	 */
	public void DialogSmsCode() {
		customDialogSmsCode = new Dialog(context);

		customDialogSmsCode
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (activity instanceof GooglePlusLogin) {
							activity.finish();
						}
					}
				});

		View contentView = activity.getLayoutInflater().inflate(
				R.layout.dialog_verify_smscode, null);
		customDialogSmsCode.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialogSmsCode.getWindow().getAttributes().windowAnimations = R.style.dialog_animation; // change
																									// animation
		customDialogSmsCode.setContentView(contentView);

		textFieldSmsCode = (CapsuleEditText) contentView
				.findViewById(R.id.textFieldSMSCode);
		final FontIcon fontIconSmsCode = (FontIcon) contentView
				.findViewById(R.id.fontIconSmsCode);
		final View decoretorSmsCode = contentView
				.findViewById(R.id.decoretorSmsCode);
		CapsuleTextView txtSkipNow = (CapsuleTextView) contentView
				.findViewById(R.id.txtSkipNow);
		CapsuleTextView textFieldResend = (CapsuleTextView) contentView
				.findViewById(R.id.textFieldResend);
		processingIndicator = (SmoothProgressBar) contentView
				.findViewById(R.id.processingIndicator);

		// Resend always goes through verifyPhone, not the Google variant. So no country field is
		// shown, and countryCode keeps whatever value it last had.
		textFieldResend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new phone dialog is created and shown before this one is dismissed. That
				// call also replaces processingIndicator with the phone dialog's bar.
				verifyPhone(false);
				customDialogSmsCode.dismiss();

			}
		});

		txtSkipNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Skip ends like a verified code, but without marking the phone verified: the
				// listener decides what follows, or else MainActivity starts in a fresh task.
				customDialogSmsCode.dismiss();
				if (listener != null) {
					listener.onCompleteVerification();
				} else {
					Intent i = new Intent(context, MainActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(i);
					activity.finish();
				}
			}
		});

		CapsuleButton btnVerifySmsCode = (CapsuleButton) contentView
				.findViewById(R.id.btnVerifySmsCode);

		textFieldSmsCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				fontIconSmsCode.setTextColor(context.getResources().getColor(
						R.color.master_color));
				decoretorSmsCode.setBackgroundColor(context.getResources()
						.getColor(R.color.master_color));
				textFieldSmsCode.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btnVerifySmsCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Here the trimmed code is checked, and requestVerifySmsCode sends it trimmed as
				// well.
				if (textFieldSmsCode.getText().toString().trim().length() > 0) {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(
								textFieldSmsCode.getWindowToken(), 0);
					}

					requestVerifySmsCode();

				} else {
					textFieldSmsCode.requestFocus();
					textFieldSmsCode.setError("Empty Field");
					fontIconSmsCode.setTextColor(context.getResources()
							.getColor(R.color.red_color));
					decoretorSmsCode.setBackgroundColor(context.getResources()
							.getColor(R.color.red_color));
				}
			}
		});
		customDialogSmsCode.show();
	}

	/**
	 * Sends the code twice: appended to VERIFY_CODE_URL and as "code" in the body. For example,
	 * typing " 1234" posts to VERIFY_CODE_URL + "1234" with {"code":"1234"}. It reads
	 * textFieldSmsCode, so DialogSmsCode must have run first.
	 */
	private void requestVerifySmsCode() {

		if (CapsuleUtil.checkNetworkAvailability(context)) {
			JSONObject params = new JSONObject();

			if (processingIndicator != null) {
				processingIndicator.setVisibility(View.VISIBLE);
			}

			try {
				params.put("code", textFieldSmsCode.getText().toString().trim());

				JsonObjectRequest jsObjRequest = new JsonObjectRequest(
						Request.Method.POST, DataHolder.VERIFY_CODE_URL
								+ textFieldSmsCode.getText().toString().trim(),
						params, onCompleteCodeVerification,
						onErrorCodeVerification) {
					@Override
					public Map<String, String> getHeaders()
							throws AuthFailureError {
						Map<String, String> headerMap = new HashMap<>();
						headerMap.put("Authorization",
								capsuleApplication.getAccessToken());
						return headerMap;
					}

				};

				// Same single-attempt policy as the verify-phone request.
				jsObjRequest
						.setRetryPolicy(new DefaultRetryPolicy(
								DataHolder.MY_SOCKET_TIMEOUT_MS,
								0,
								DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

				mVolleyQueue.add(jsObjRequest);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else {
			Toast.makeText(context,
					context.getString(R.string.no_internet_connection),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Success callback for the code POST. The response body is not read.
	 */
	private Response.Listener<JSONObject> onCompleteCodeVerification = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// The SMS dialog, with its progress bar, closes first. With a listener set, the caller
			// decides what follows verification. Without one, the phone is marked verified and
			// MainActivity starts as the root of a fresh task, with this activity finished.
			customDialogSmsCode.dismiss();
			if (listener != null) {
				listener.onCompleteVerification();
			} else {
				capsuleApplication.setPhoneVerified(true);
				Intent i = new Intent(context, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(i);
				activity.finish();
			}
		}
	};

	/**
	 * Unlike the other error handlers, this one guards the dialog with a null and isShowing check
	 * before dismissing it.
	 */
	private Response.ErrorListener onErrorCodeVerification = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			if (customDialogSmsCode != null && customDialogSmsCode.isShowing()) {
				customDialogSmsCode.dismiss();
			}
			Toast.makeText(context, "Error ", Toast.LENGTH_SHORT).show();
			// A failed code check ends a GooglePlusLogin host, so the user has to start
			// verification over.
			if (activity instanceof GooglePlusLogin) {
				activity.finish();
			}
			if (processingIndicator != null) {
				processingIndicator.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Stores the number on the application, then POSTs {"id": number} to the reset URL. Unlike the
	 * two verification requests, it sends no Authorization header, and it uses the same
	 * one-attempt retry policy.
	 */
	private void requestResetCode(String number) {
		if (CapsuleUtil.checkNetworkAvailability(context)) {

			if (processingIndicator != null) {
				processingIndicator.setVisibility(View.VISIBLE);
			}

			JSONObject params = new JSONObject();

			capsuleApplication.setUserPhoneNumber(number);
			try {
				params.put("id", number);

				JsonObjectRequest jsObjRequest = new JsonObjectRequest(
						Request.Method.POST, DataHolder.RESET_PASSOWRD_URL,
						params, onCompleteResetPasswordCode,
						onErrorForgotPassword);

				jsObjRequest
						.setRetryPolicy(new DefaultRetryPolicy(
								DataHolder.MY_SOCKET_TIMEOUT_MS,
								0,
								DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

				mVolleyQueue.add(jsObjRequest);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else {
			Toast.makeText(context,
					context.getString(R.string.no_internet_connection),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens ResetPasswordActivity with no extras, so the only place this code leaves the entered
	 * number is setUserPhoneNumber. The host activity is not finished.
	 */
	private Response.Listener<JSONObject> onCompleteResetPasswordCode = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			customDialogPhoneEnty.dismiss();
			Intent intent = new Intent(context, ResetPasswordActivity.class);
			context.startActivity(intent);
		}
	};

	/**
	 * Unlike the verification error handlers, this one never finishes a GooglePlusLogin host. The
	 * user stays on the current screen with the dialog closed.
	 */
	private Response.ErrorListener onErrorForgotPassword = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			customDialogPhoneEnty.dismiss();
			if (processingIndicator != null) {
				processingIndicator.setVisibility(View.GONE);
			}
			Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Variant of the phone dialog with a country autocomplete field. It always sends a
	 * verify-phone request and never a reset request.
	 */
	public void verifyPhoneFromGoogleLogin() {
		customDialogPhoneEnty = new Dialog(context);

		customDialogPhoneEnty
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (activity instanceof GooglePlusLogin) {
							activity.finish();
						}
					}
				});
		View contentView = activity.getLayoutInflater().inflate(
				R.layout.dialog_verify_phone_from_google, null);
		customDialogPhoneEnty.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialogPhoneEnty.getWindow().getAttributes().windowAnimations = R.style.dialog_animation; // change
																									// animation
		customDialogPhoneEnty.setContentView(contentView);

		textFieldPhone = (CapsuleEditText) contentView
				.findViewById(R.id.textFieldPhone);
		CapsuleTextView txtMessage = (CapsuleTextView) contentView
				.findViewById(R.id.txtMeassage);
		processingIndicator = (SmoothProgressBar) contentView
				.findViewById(R.id.processingIndicator);
		textFieldCountry = (CapsuleAutocomplete) contentView
				.findViewById(R.id.textFieldLocation);
		ArrayList<String> countryList = CapsuleUtil.getCountry();

		// Re-reads the SIM country so the prefilled country matches the device, even if
		// countryCode was changed by an earlier click.
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);

		countryCode = tm.getSimCountryIso();

		textFieldCountry.setAdapter(new AutoCompleteAdapter(activity,
				android.R.layout.simple_dropdown_item_1line, countryList));
		// Shows the country's display name rather than its code. For example, "de" becomes new
		// Locale("", "de").getDisplayCountry(), which is "Germany" under an English default
		// locale.
		textFieldCountry.setText(new Locale("", countryCode).getDisplayCountry());

		txtMessage.setText("A verification code will be sent to \nyour phone");

		final FontIcon fontIconPhone = (FontIcon) contentView
				.findViewById(R.id.fontIconPhone);
		final View decoretorPhone = contentView
				.findViewById(R.id.decoretorPhone);

		CapsuleButton btnVerifyPhone = (CapsuleButton) contentView
				.findViewById(R.id.btnVerifyPhone);

		textFieldPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				fontIconPhone.setTextColor(context.getResources().getColor(
						R.color.master_color));
				decoretorPhone.setBackgroundColor(context.getResources()
						.getColor(R.color.master_color));
				textFieldPhone.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btnVerifyPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (textFieldPhone.getText().toString().trim().length() > 0) {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(
								textFieldPhone.getWindowToken(), 0);
					}
					// Replaces countryCode with the value derived from the country field's current
					// text just before sending, so a country the user picks overrides the SIM
					// value for this request and any later ones.
					countryCode= CapsuleUtil.getCountryCode(textFieldCountry.getText().toString());

					requestVerifyCode(textFieldPhone.getText().toString());

				} else {
					textFieldPhone.requestFocus();
					textFieldPhone.setError("Empty Field");
					fontIconPhone.setTextColor(context.getResources().getColor(
							R.color.red_color));
					decoretorPhone.setBackgroundColor(context.getResources()
							.getColor(R.color.red_color));
				}
			}
		});
		customDialogPhoneEnty.show();
	}

}
