/*
 * Collects a phone number (prefilled from the application), a reset code and a new password, and
 * posts them as JSON to the reset-password endpoint. onCreate reads the "fromChangePassword"
 * intent extra and then calls init, which wires up field highlighting. Typing in or focusing a
 * field paints its icon and underline in the master colour, losing focus returns them to the
 * default colour, and a failed validation paints them red. The button runs validateTextField first
 * and calls requestChangePasswd only when it passes. requestChangePasswd shows a progress dialog
 * that the success or error listener must dismiss; success closes the screen, while failure leaves
 * the form for another try.
 */
package com.evveren;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.model.DataHolder;
import com.evveren.util.CapsuleUtil;
import com.evveren.widgets.CapsuleButton;
import com.evveren.widgets.CapsuleEditText;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ResetPasswordActivity.java 
 *
 * <P>Handles Resetting password of user.</p>
 *
 */
public class ResetPasswordActivity extends BaseActivity {

	/**
	 * Read from the launching intent's "fromChangePassword" boolean extra, and false when the
	 * extra is absent.
	 */
	boolean fromChangePassword = false;

	CapsuleEditText textFieldEmail;
	CapsuleEditText textFieldResetCode;
	CapsuleEditText textFieldPassword;

	View decoretorEmail;
	View decoretorResetCode;
	View decoratorPassword;

	FontIcon fontIconEmail;
	FontIcon fontIconResetCode;
	FontIcon fontIconPassword;

	CapsuleButton btnChangePasswd;
	/**
	 * Created anew on each submit in requestChangePasswd and dismissed by onCompleteReset or
	 * onError, so both listeners rely on it having been set before the request is queued.
	 */
	ProgressDialog progressDialog;
	CheckBox checkBoxShowPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findViewById call, since every view used below comes from this
		// layout.
		setContentView(R.layout.activity_reset_password, true);

		txtActionBarTitle = (CapsuleTextView) findViewById(R.id.txtTttle);
		txtActionBarTitle.setText("Reset Password");

		fromChangePassword = getIntent().getBooleanExtra("fromChangePassword", false);

		init();
	}

	/**
	 * init() - initialize views, set listeners and listen for events.
	 */
	private void init() {
		textFieldEmail = (CapsuleEditText) findViewById(R.id.textFieldEmail);
		textFieldPassword = (CapsuleEditText) findViewById(R.id.textFieldPassword);
		textFieldResetCode = (CapsuleEditText) findViewById(R.id.textFieldResetCode);

		// email
		decoretorEmail = findViewById(R.id.decoretorEmail);
		fontIconEmail = (FontIcon) findViewById(R.id.fontIconEmail);

		// Password
		fontIconPassword = (FontIcon) findViewById(R.id.fontIconPassword);
		decoratorPassword = findViewById(R.id.decoratorPassword);

		// Reset Code
		decoretorResetCode = findViewById(R.id.decoretorResetCode);
		fontIconResetCode = (FontIcon) findViewById(R.id.fontIconResetCode);

		btnChangePasswd = (CapsuleButton) findViewById(R.id.btnChangePassword);

		// show password checkbox
		checkBoxShowPassword = (CheckBox) findViewById(R.id.checkBoxShowPassword);
		// Toggling swaps the input type between the visible and masked password variations; both
		// keep TYPE_CLASS_TEXT, so the field stays a plain text field either way.
		checkBoxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) { // show password
					textFieldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {// hide password
					textFieldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

			}
		});

		//Set phone number
		textFieldEmail.setText(capsuleApplication.getUserPhoneNumber());

		// add listeners
		textFieldEmail.addTextChangedListener(new TextWatcher() {

			// Any edit clears an earlier validation error and restores the master colour that
			// validateTextField may have turned red. The phone prefill above runs before this
			// watcher is attached, so it does not fire for it.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				fontIconEmail.setTextColor(getResources().getColor(R.color.master_color));
				textFieldEmail.setError(null);
				decoretorEmail.setBackgroundColor(getResources().getColor(R.color.master_color));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Same recovery as the phone watcher: editing the password drops its error and its red
		// highlight.
		textFieldPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				fontIconPassword.setTextColor(getResources().getColor(R.color.master_color));
				decoratorPassword.setBackgroundColor(getResources().getColor(R.color.master_color));
				textFieldPassword.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Listen for focus changes
		textFieldEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			// Focus only switches between the master and default colours, so a red state set by
			// validation is overwritten as soon as focus enters or leaves the field.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					fontIconEmail.setTextColor(getResources().getColor(R.color.master_color));
					decoretorEmail.setBackgroundColor(getResources().getColor(R.color.master_color));
				} else {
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
					decoratorPassword.setBackgroundColor(getResources().getColor(R.color.master_color));
				} else {
					fontIconPassword.setTextColor(getResources().getColor(R.color.default_font_icon_color));
					decoratorPassword.setBackgroundColor(getResources().getColor(R.color.default_font_icon_color));
				}
			}
		});

		textFieldResetCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					fontIconResetCode.setTextColor(getResources().getColor(R.color.master_color));
					decoretorResetCode.setBackgroundColor(getResources().getColor(R.color.master_color));
				} else {
					fontIconResetCode.setTextColor(getResources().getColor(R.color.default_font_icon_color));
					decoretorResetCode.setBackgroundColor(getResources().getColor(R.color.default_font_icon_color));
				}
			}
		});

		// Editing the reset code clears its error and red highlight, mirroring the other two
		// fields.
		textFieldResetCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				fontIconResetCode.setTextColor(getResources().getColor(R.color.master_color));
				decoretorResetCode.setBackgroundColor(getResources().getColor(R.color.master_color));
				textFieldResetCode.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btnChangePasswd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Validation runs first, so no request is sent and no progress dialog appears
				// while any field is blank.
				if (validateTextField())
					requestChangePasswd();
			}
		});

		if (fromChangePassword) {

		}
	}

	/**
	 * validateTextField() - Validate text field
	 * @return true or false depending upon Validation 
	 */
	private boolean validateTextField() {
		// Checks stop at the first blank field, in the order phone, reset code, password, so only
		// one error shows and focus moves to that field. For example, a blank code and a blank
		// password flag only the code. Input that is only whitespace counts as blank because of
		// the trim.
		boolean valid = false;

		if (textFieldEmail.getText().toString().trim().length() == 0) {
			textFieldEmail.setError("Invalid Phone Number");
			textFieldEmail.requestFocus();
			fontIconEmail.setTextColor(getResources().getColor(R.color.red_color));
			decoretorEmail.setBackgroundColor(getResources().getColor(R.color.red_color));
		} else if (textFieldResetCode.getText().toString().trim().length() == 0) {
			textFieldResetCode.setError("Required Field");
			textFieldResetCode.requestFocus();
			fontIconResetCode.setTextColor(getResources().getColor(R.color.red_color));
			decoretorResetCode.setBackgroundColor(getResources().getColor(R.color.red_color));
		} else if (textFieldPassword.getText().toString().trim().length() == 0) {
			textFieldPassword.setError("Required Field");
			textFieldPassword.requestFocus();
			fontIconPassword.setTextColor(getResources().getColor(R.color.red_color));
			decoratorPassword.setBackgroundColor(getResources().getColor(R.color.red_color));
		} else {
			valid = true;
		}
		// Stays false on every failing branch; only the final else sets it to true.
		return valid;
	}

	/**
	 * requestChangePasswd() - requests to change password in backend.
	 */
	private void requestChangePasswd() {
		// Without a network the method only shows a toast; no dialog is created and nothing is
		// queued.
		if (CapsuleUtil.checkNetworkAvailability(this)) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Requesting Change password...");
			progressDialog.show();

			JSONObject params = new JSONObject();
			try {
				// The phone and password are trimmed before sending, while the reset code is sent
				// exactly as typed.
				params.put("id", textFieldEmail.getText().toString().trim());
				params.put(DataHolder.PASSWORD, textFieldPassword.getText().toString().trim());
				params.put("resetCode", textFieldResetCode.getText().toString());

				// onCompleteReset and onError are instance fields initialised when the activity is
				// constructed, so they are already set by the time this runs.
				JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
						DataHolder.RESET_PASSOWRD_URL, params, onCompleteReset, onError);

				// mVolleyQueue is inherited from BaseActivity. The request runs asynchronously and
				// calls one of the two listeners when it completes.
				mVolleyQueue.add(jsObjRequest);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		}
	}

	private Response.Listener<JSONObject> onCompleteReset = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// Any successful JSON response counts as success; its content is not inspected before
			// the screen closes.
			progressDialog.dismiss();
			// Finish Activity
			Toast.makeText(ResetPasswordActivity.this, "Successfuly chnaged password ", Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	private Response.ErrorListener onError = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// The error details are not shown, and the form keeps its contents so the user can
			// submit again.
			progressDialog.dismiss();
			Toast.makeText(ResetPasswordActivity.this, "Error", Toast.LENGTH_SHORT).show();
		}
	};

}
