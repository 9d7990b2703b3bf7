/*
 * Lets the user change a password: the form takes an id, the current password (typed into the
 * field named textFieldResetCode) and a new password, and sends them in a PUT request. init ties
 * each field's icon and underline colours to focus and typing, and the button runs
 * validateTextField before requestChangePasswd. The request shows a progress dialog that both
 * response listeners dismiss. Success closes the screen, while an error keeps it open with a toast
 * built from the parsed error.
 */
package com.evveren;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.interfaces.onActionItemClickListner;
import com.evveren.model.DataHolder;
import com.evveren.util.CapsuleUtil;
import com.evveren.util.ParseUtility;
import com.evveren.widgets.CapsuleButton;
import com.evveren.widgets.CapsuleEditText;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
	CapsuleButton btnChangePasswd;
	CapsuleEditText textFieldEmail, textFieldResetCode,textFieldPassword;
	FontIcon fontIconEmail,fontIconPassword, fontIconResetCode,checkBoxShowPassword;
	View decoretorEmail,decoratorPassword, decoretorResetCode;
	boolean fromChangePassword = false;
	ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password,true);
		txtActionBarTitle=(CapsuleTextView) findViewById(R.id.txtTttle);
		txtActionBarTitle.setText("Change Password");
		init();
	}

	/**
	 * @Description: Method to initialize view references
	 */
	private void init() {
		textFieldEmail = (CapsuleEditText) findViewById(R.id.textFieldEmail);
		textFieldPassword = (CapsuleEditText) findViewById(R.id.textFieldPassword);
		textFieldResetCode = (CapsuleEditText) findViewById(R.id.textFieldResetCode);
		decoretorEmail=findViewById(R.id.decoretorEmail);
		fontIconEmail = (FontIcon) findViewById(R.id.fontIconEmail);
		fontIconPassword = (FontIcon) findViewById(R.id.fontIconPassword);
		decoratorPassword=findViewById(R.id.decoratorPassword);
		decoretorResetCode=findViewById(R.id.decoretorResetCode);
		fontIconResetCode = (FontIcon) findViewById(R.id.fontIconResetCode);
		btnChangePasswd = (CapsuleButton) findViewById(R.id.btnChangePassword);
		checkBoxShowPassword=(FontIcon)findViewById(R.id.checkboxShowPassword);
		// The view's tag records the current mode, with "1" meaning the password is shown; each
		// click flips the tag, the input type and the icon colour together. The tag is cast to
		// String before equals is called, so the layout must give the view an initial String tag.
		checkBoxShowPassword.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(((String) v.getTag()).equals("1")){
					textFieldPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					v.setTag("0");
					checkBoxShowPassword.setTextColor(getResources().getColor(R.color.default_font_icon_color));
					}else {
						// The text class with the visible-password variation shows the characters.
						textFieldPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						v.setTag("1");
						checkBoxShowPassword.setTextColor(getResources().getColor(R.color.master_color));
						}
			}
		});
		// Typing undoes the red error state set by validateTextField: it clears the field's error
		// and recolours its icon and underline to the focused colour. The password and reset-code
		// fields below follow the same pattern.
		textFieldEmail.addTextChangedListener(new TextWatcher() {
			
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
		// Focus listeners switch a field's icon and underline between the focused and default
		// colours; losing focus also replaces any red error colour with the default one.
		textFieldEmail.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					fontIconEmail.setTextColor(getResources().getColor(R.color.master_color));
					decoretorEmail.setBackgroundColor(getResources().getColor(R.color.master_color));
				}else{
					fontIconEmail.setTextColor(getResources().getColor(R.color.default_font_icon_color));
					decoretorEmail.setBackgroundColor(getResources().getColor(R.color.default_font_icon_color));
				}
			}
		});
		textFieldPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					fontIconPassword.setTextColor(getResources().getColor(R.color.master_color));
					decoratorPassword.setBackgroundColor(getResources().getColor(R.color.master_color));
				}else{
					fontIconPassword.setTextColor(getResources().getColor(R.color.default_font_icon_color));
					decoratorPassword.setBackgroundColor(getResources().getColor(R.color.default_font_icon_color));
				}
			}
		});
		textFieldResetCode.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					fontIconResetCode.setTextColor(getResources().getColor(R.color.master_color));
					decoretorResetCode.setBackgroundColor(getResources().getColor(R.color.master_color));
				}else{
					fontIconResetCode.setTextColor(getResources().getColor(R.color.default_font_icon_color));
					decoretorResetCode.setBackgroundColor(getResources().getColor(R.color.default_font_icon_color));
				}
			}
		});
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
		// Validation must pass before any network work starts, so an empty field never produces a
		// request.
		btnChangePasswd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(validateTextField()){
					requestChangePasswd();
				}
			}
		});
		

		if(fromChangePassword){
		}
	}

	/**
	 * @Description: Method to validate text field
	 * @return true or false
	 */
	private boolean validateTextField() {
		boolean isValid=false;
		// Fields are checked in screen order (email, reset code, then password), and only the
		// first empty one is flagged and focused. Trimming makes whitespace-only input count as
		// empty. For example, if the email field holds two spaces and the code is empty, only the
		// email field turns red and the method returns false.
		if(textFieldEmail.getText().toString().trim().length() == 0)
		{
			textFieldEmail.setError("Invalid Phone Number");
			textFieldEmail.requestFocus();
			fontIconEmail.setTextColor(getResources().getColor(R.color.red_color));
			decoretorEmail.setBackgroundColor(getResources().getColor(R.color.red_color));
		}else if(textFieldResetCode.getText().toString().trim().length()==0){
			textFieldResetCode.setError("Required Field");
			textFieldResetCode.requestFocus();
			fontIconResetCode.setTextColor(getResources().getColor(R.color.red_color));
			decoretorResetCode.setBackgroundColor(getResources().getColor(R.color.red_color));
		}else if(textFieldPassword.getText().toString().trim().length()==0){
			textFieldPassword.setError("Required Field");
			textFieldPassword.requestFocus();
			fontIconPassword.setTextColor(getResources().getColor(R.color.red_color));
			decoratorPassword.setBackgroundColor(getResources().getColor(R.color.red_color));
		}else{
			isValid=true;
		}
		return isValid;
	}
	/**
	 * Builds and queues the request only when CapsuleUtil reports a network; otherwise it only
	 * shows the no-connection toast and nothing is sent.
	 */
	private void requestChangePasswd() {
		if(CapsuleUtil.checkNetworkAvailability(this)){
			// A new dialog is created for each attempt and kept in the field so that whichever
			// listener runs can dismiss it.
			progressDialog=new ProgressDialog(ChangePasswordActivity.this);
			progressDialog.setMessage("Requesting Change password...");
			progressDialog.show();
		JSONObject params=new JSONObject();
		try {
			// Only the id is trimmed; both passwords are sent exactly as typed, so surrounding
			// spaces become part of them even though validation ignored them.
			params.put("id", textFieldEmail.getText().toString().trim());
			params.put("currentPassword", textFieldResetCode.getText().toString());
			params.put("newPassword", textFieldPassword.getText().toString());
			// PUT with the JSON body to the change-password URL; getHeaders adds the stored access
			// token as the Authorization header when Volley sends the request.
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, DataHolder.CHNAGE_PASSOWRD_URL,
					params, onCompleteReset, onError){

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String>  headerMap = new HashMap<String, String>();
					headerMap.put("Authorization", capsuleApplication.getAccessToken());
					return headerMap;
				}
			};
			mVolleyQueue.add(jsObjRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		}else{
			Toast.makeText(ChangePasswordActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * The response body is never read: any successful reply counts as success, and finish closes
	 * this screen.
	 */
	private Response.Listener<JSONObject> onCompleteReset = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			progressDialog.dismiss();
            Toast.makeText(ChangePasswordActivity.this, "Successfuly changed password ", Toast.LENGTH_SHORT).show();
			finish();
			}
	};
	/**
	 * An error leaves the screen open with the entered values, so the user can correct them and
	 * press the button again; ParseUtility.parseErrorMessage turns the Volley error into the toast
	 * text.
	 */
	private Response.ErrorListener onError = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			progressDialog.dismiss();
			CharSequence errormsg = ParseUtility.parseErrorMessage(error);
			Toast.makeText(ChangePasswordActivity.this, errormsg, Toast.LENGTH_SHORT).show();

		}
	};
	@SuppressWarnings("unused")
	private onActionItemClickListner onActionItemClickListner=new onActionItemClickListner() {

		@Override
		public void OnItemClick(int id) {
			switch(id){
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnRight:
				
				break;
			default:
				break;
			}
		}
	};
}
