/*
 * Lets the signed-in user change their first name, last name and email. init fills the three
 * fields from the user info cached in capsuleApplication. It pairs each field with an icon and an
 * underline view that take the master colour while the field is focused or typed in, the default
 * colour when focus leaves, and red when validation fails. The update button runs
 * validateTextField, and only on success requestUpdateProfile sends a PUT with the trimmed values.
 * The two listener fields close the dialog, then either store the new values and finish the screen
 * or show an error toast.
 */
package com.evveren;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.model.CapsuleUserInfo;
import com.evveren.model.DataHolder;
import com.evveren.util.CapsuleUtil;
import com.evveren.widgets.CapsuleButton;
import com.evveren.widgets.CapsuleEditText;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends BaseActivity{

	CapsuleButton btnUpdate;
	CapsuleEditText textFieldFirstName,   
					textFieldLastName, 
					textFieldEmail ;
	/**
	 * Underline views, one per field, whose background colour follows that field's state together
	 * with the matching FontIcon below.
	 */
	View decoretorFirstName,
		 decoratorlastName,
		 decoretorEmail;
	
	FontIcon fontIconFirstName,
			 fontIconLastName,
			 fontIconEmail;
	
	/**
	 * Created on the first request made while online and reused after that; both response
	 * listeners dismiss it.
	 */
	ProgressDialog progressDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile, true);
		// txtActionBarTitle is inherited from BaseActivity and is set here only after the layout
		// has been inflated.
		txtActionBarTitle = (CapsuleTextView) findViewById(R.id.txtTttle);
		txtActionBarTitle.setText("Edit Profile");
		init();
	}
	
	private void init(){
		// Read here only to prefill the fields; the success listener fetches the user info again
		// instead of keeping this reference.
		CapsuleUserInfo capsuleUserInfo = capsuleApplication.getUserInfo();
		textFieldFirstName = (CapsuleEditText)findViewById(R.id.textFirstName);  
		textFieldLastName = (CapsuleEditText)findViewById(R.id.textFieldlastName);
		
		decoratorlastName = findViewById(R.id.decoretorLastName);
		decoretorFirstName = findViewById(R.id.decoretorName);
		
		fontIconFirstName = (FontIcon)findViewById(R.id.fontIconFirstName);
		fontIconLastName = (FontIcon)findViewById(R.id.fontIconLastName);
		btnUpdate  = (CapsuleButton)findViewById(R.id.btnUpdate);
		
		fontIconEmail = (FontIcon)findViewById(R.id.fontIconEmail);
		textFieldEmail = (CapsuleEditText)findViewById(R.id.textFieldEmail);
		decoretorEmail = findViewById(R.id.decoretorEmail);
		
		textFieldFirstName.setText(capsuleUserInfo.firstName);
		textFieldLastName.setText(capsuleUserInfo.lastName);
		textFieldEmail.setText(capsuleUserInfo.primaryEmail);
		
		// Typing clears any error set by validateTextField and turns the icon and underline from
		// red back to the master colour, so a marked field recovers as soon as the user edits it.
		// Only onTextChanged does work; the other two callbacks are empty but the TextWatcher
		// interface requires them.
		textFieldFirstName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				fontIconFirstName.setTextColor(getResources().getColor(R.color.master_color));
				textFieldFirstName.setError(null);
				decoretorFirstName.setBackgroundColor(getResources().getColor(R.color.master_color));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		textFieldEmail.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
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
		
		textFieldLastName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				fontIconLastName.setTextColor(getResources().getColor(R.color.master_color));
				decoratorlastName.setBackgroundColor(getResources().getColor(R.color.master_color));
				textFieldLastName.setError(null);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		
		// Focus alone picks the highlight: master colour when focus arrives, default icon colour
		// when it leaves. A field left red by validation turns to the default colour once focus
		// moves away, but its error text stays until the user types in it.
		textFieldFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v,
					boolean hasFocus) {

				if(hasFocus){
					fontIconFirstName.setTextColor(getResources().getColor(R.color.master_color));
					decoretorFirstName.setBackgroundColor(getResources().getColor(R.color.master_color));
				} else {
					fontIconFirstName.setTextColor(getResources().getColor(R.color.default_font_icon_color));
					decoretorFirstName.setBackgroundColor(getResources().getColor(R.color.default_font_icon_color));
				}
			}
		});
		
		textFieldEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v,
					boolean hasFocus) {

				if(hasFocus){
					fontIconEmail.setTextColor(getResources().getColor(R.color.master_color));
					decoretorEmail.setBackgroundColor(getResources().getColor(R.color.master_color));
				} else {
					fontIconEmail.setTextColor(getResources().getColor(R.color.default_font_icon_color));
					decoretorEmail.setBackgroundColor(getResources().getColor(R.color.default_font_icon_color));
				}
			}
		});
		
		textFieldLastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v,
					boolean hasFocus) {

				if(hasFocus){
					fontIconLastName.setTextColor(getResources().getColor(R.color.master_color));
					decoratorlastName.setBackgroundColor(getResources().getColor(R.color.master_color));
				} else {
					fontIconLastName.setTextColor(getResources().getColor(R.color.default_font_icon_color));
					decoratorlastName.setBackgroundColor(getResources().getColor(R.color.default_font_icon_color));
				}
			}
		});
		
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is sent unless all three checks pass. The keyboard is hidden after the
				// request has been queued, using the email field's window token, which is shared
				// by every view in the window.
				if(validateTextField()){
					requestUpdateProfile();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm != null){
						imm.hideSoftInputFromWindow(textFieldEmail.getWindowToken(), 0);
					}
				}
			}
		});
	}
	
	/**
	 * Checks first name, then last name, then email, and stops at the first failure, so each call
	 * marks and focuses at most one field. For example, a blank first name plus a bad email marks
	 * only the first name, and the email is reported on a later press. Because of trim, a name of
	 * only spaces counts as empty.
	 */
	private boolean validateTextField(){
		boolean isValidate = false;
		if(textFieldFirstName.getText().toString().trim().length() == 0){
			textFieldFirstName.setError("Required Field");
			textFieldFirstName.requestFocus();
			fontIconFirstName.setTextColor(getResources().getColor(R.color.red_color));
			decoretorFirstName.setBackgroundColor(getResources().getColor(R.color.red_color));
		}  else if(textFieldLastName.getText().toString().trim().length() == 0){
			textFieldLastName.setError("Required Field");
			textFieldLastName.requestFocus();
			fontIconLastName.setTextColor(getResources().getColor(R.color.red_color));
			decoratorlastName.setBackgroundColor(getResources().getColor(R.color.red_color));
		} else if(!CapsuleUtil.isUserInputValidEmail(textFieldEmail.getText().toString().trim())) {
			textFieldEmail.setError("Invalid Email");
			textFieldEmail.requestFocus();
			fontIconEmail.setTextColor(getResources().getColor(R.color.red_color));
			decoretorEmail.setBackgroundColor(getResources().getColor(R.color.red_color));
		} else {
			isValidate = true;
		}
		return isValidate;
	}
	
	private void requestUpdateProfile(){
		// When offline, no dialog is shown and no request is queued; the user gets a toast and the
		// typed values stay in the fields.
		if(CapsuleUtil.checkNetworkAvailability(this)){
			// One dialog is made for the screen and shown again on each request, so no earlier one
			// is left showing when the callbacks dismiss it.
			if (progressDialog == null)
				progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Updating profile...");
			progressDialog.show();
			JSONObject params = new JSONObject();
			try {
				// The values are trimmed before they are sent, and the success callback stores them
				// trimmed too.
				params.put("firstName", textFieldFirstName.getText().toString().trim());
				params.put("lastName", textFieldLastName.getText().toString().trim());
				params.put("email", textFieldEmail.getText().toString().trim());	
				// Sends a PUT to DataHolder.UPDATE_PROFILE_URL with the JSON body. Volley delivers
				// the result to onCompleteUpdate or onError on the main thread.
				JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, 
																		DataHolder.UPDATE_PROFILE_URL, 
																		params, 
																		onCompleteUpdate, 
																		onError) 
				{
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String,String> headerMap = new HashMap<String, String>();
						headerMap.put("Authorization", capsuleApplication.getAccessToken());
					return headerMap;
					}
				};
				// mVolleyQueue comes from BaseActivity; adding the request starts it
				// asynchronously, so this method returns right away.
				mVolleyQueue.add(jsObjRequest);
			} catch (JSONException e) {
				// Only the put calls can throw here, and if one does, the exception is printed and
				// no request is queued.
				e.printStackTrace();
			}
			
		} else {
			Toast.makeText(EditProfileActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * On success the names and the email are copied into the cached user info.
	 */
	private Response.Listener<JSONObject> onCompleteUpdate = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// Closes the dialog shown by requestUpdateProfile before the rest of the work.
			progressDialog.dismiss();
			Log.v("Profile update response", response.toString());
			// The new values are read back from the fields, not from the response body, which is
			// only logged.
			CapsuleUserInfo user = capsuleApplication.getUserInfo();
			user.firstName = textFieldFirstName.getText().toString().trim();
			user.lastName = textFieldLastName.getText().toString().trim();
			user.primaryEmail = textFieldEmail.getText().toString().trim();
			// The edited object is passed back through capsuleApplication's setter rather than
			// left changed only in memory.
			capsuleApplication.setCapsuleUserInfo(user);
			Toast.makeText(EditProfileActivity.this, "Successfuly Updated profile ", Toast.LENGTH_SHORT).show();
			// Finishing returns the user to the previous activity once the update has succeeded.
			finish();
			
		}
	};

	private Response.ErrorListener onError = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Every Volley failure ends the same way: the dialog closes, a generic toast appears,
			// and the screen stays open with the typed values so the user can try again.
			progressDialog.dismiss();
			Toast.makeText(EditProfileActivity.this, "Error", Toast.LENGTH_SHORT).show();
		}
	};
}
