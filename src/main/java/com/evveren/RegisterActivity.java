/*
 * Drives a two-step sign-up screen: a form collects full name, email, phone, country and password,
 * and after a successful registration POST the same screen swaps to an SMS code form whose value
 * is sent for phone verification. initUI wires every view and listener once from onCreate, after
 * the SIM country has been read so the country field can be prefilled. onCompleteRegistration
 * stores the returned user info and access token on capsuleApplication, and requestVerifySmsCode
 * reads that token back for its Authorization header, so verification depends on registration
 * having succeeded first. Both requests go through the shared mVolleyQueue with a single attempt
 * each. Verification success, or the skip link, clears the task and opens MainActivity.
 */
package com.evveren;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.gcm.GcmManager;
import com.evveren.model.CapsuleResponse;
import com.evveren.model.CapsuleUserInfo;
import com.evveren.model.DataHolder;
import com.evveren.util.CapsuleUtil;
import com.evveren.util.ParseUtility;
import com.evveren.widgets.CapsuleButton;
import com.evveren.widgets.CapsuleEditText;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the register button only; the verify button, skip link, country field and
 * password toggle get their own anonymous listeners in initUI.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    CapsuleButton btnRegister,btnVerifyCode;
    CapsuleEditText textFieldFirstName, textFieldPassword,textFieldPhone,textFieldCode,textFieldEmail;
    CapsuleTextView textFieldLocation;
    FontIcon checkboxShowPassword, fontIconName, fontIconPassword,fontIconPhone,fontIconCode,fontIconLocation,fontIconEmail;
    /**
     * Shown in place of registerLayout once registration succeeds, so the code form and the
     * sign-up form are never visible together after that point.
     */
    LinearLayout smsCodeVerificationlayout;
    View decoretorPassword, decoretorName, decoretorPhone,decoretorCode,decoretorEmail;
    /**
     * Blocking dialog used around registration; code verification shows processingIndicator
     * instead.
     */
    ProgressDialog progressDialog;
    boolean isChecked = false;
    Dialog customDialogPhoneEnty;
    GcmManager gcmManager;
    /**
     * countryCode holds the SIM's ISO country code read in onCreate; cellNumber is copied into the
     * phone field once in initUI.
     */
    String countryCode,cellNumber="";
    ScrollView registerLayout;
    CapsuleTextView txtSkipNow;
    SmoothProgressBar processingIndicator;

    /**
     * Runs on a registration reply. The parsed array must hold the CapsuleResponse carrying the
     * token at index 0 and the user info at index 1, or the casts fail; both are stored on
     * capsuleApplication, then the form and skip link are hidden and the SMS code layout is
     * revealed on the same screen.
     */
    private Response.Listener<JSONObject> onCompleteRegistration = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            progressDialog.dismiss();
            ShowLog("Register Respomse", response.toString());
            Object[] objects = ParseUtility.getResponseManul(response);
            CapsuleResponse capsuleResponse = (CapsuleResponse)objects[0];
            CapsuleUserInfo capsuleUserInfo = (CapsuleUserInfo)objects[1];
            // The token saved here is what requestVerifySmsCode sends as its Authorization header,
            // so it must be stored before the code layout becomes usable.
            capsuleApplication.setCapsuleUserInfo(capsuleUserInfo);
            capsuleApplication.setAccessToken(capsuleResponse.token);
            registerLayout.setVisibility(View.GONE);
            smsCodeVerificationlayout.setVisibility(View.VISIBLE);
            txtSkipNow.setVisibility(View.GONE);
        }
    };

    /**
     * Dismisses the dialog that register showed and shows the message from
     * ParseUtility.parseErrorMessage; the form stays visible so the user can correct it and tap
     * again.
     */
    private Response.ErrorListener onErrorRegistration = new Response.ErrorListener() {
        @SuppressLint("NewApi")
        @Override
        public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
            Toast.makeText(RegisterActivity.this, ParseUtility.parseErrorMessage(error), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Records the verified flag on capsuleApplication before leaving, then starts MainActivity
     * with NEW_TASK and CLEAR_TASK so this activity and anything beneath it are removed and Back
     * cannot return to registration.
     */
    private Response.Listener<JSONObject> onCompleteCodeVerification = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            ShowLog("phone verify Respomse", response.toString());
            processingIndicator.setVisibility(View.GONE);
            Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
            capsuleApplication.setPhoneVerified(true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Hides the inline progress bar and shows a generic toast; the code layout stays on screen so
     * the user can edit the code and tap verify again.
     */
    private Response.ErrorListener onErrorCodeVerification = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
            processingIndicator.setVisibility(View.GONE);
            Toast.makeText(RegisterActivity.this, "Error " , Toast.LENGTH_SHORT).show();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register, true);
        // The SIM country must be read before initUI, which turns it into the prefilled country
        // value.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        countryCode = tm.getSimCountryIso();
        gcmManager = new GcmManager(this);
        initUI();
    }

    private void initUI() {
        txtActionBarTitle = (CapsuleTextView)findViewById(R.id.txtTttle);
        txtActionBarTitle.setText("REGISTRATION");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing your request");
        btnVerifyCode = (CapsuleButton)findViewById(R.id.btnVerifyCode);
        checkboxShowPassword = (FontIcon) findViewById(R.id.checkboxShowPassword);
        textFieldCode = (CapsuleEditText) findViewById(R.id.textFieldCode);
        btnRegister = (CapsuleButton) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);
        textFieldPhone = (CapsuleEditText) findViewById(R.id.textFieldPhone);
        textFieldPhone.setText(cellNumber);
        textFieldFirstName = (CapsuleEditText) findViewById(R.id.textFirstName);
        textFieldPassword = (CapsuleEditText) findViewById(R.id.textFieldPassword);
        decoretorPhone = findViewById(R.id.decoretorPhone);
        decoretorName = findViewById(R.id.decoretorName);
        decoretorPassword = findViewById(R.id.decoretorpassword);
        fontIconPhone = (FontIcon) findViewById(R.id.fontIconPhone);
        fontIconName = (FontIcon) findViewById(R.id.fontIconFirstName);
        fontIconEmail =(FontIcon) findViewById(R.id.fontIconEmail);
        textFieldEmail =(CapsuleEditText) findViewById(R.id.textEmail);
        decoretorEmail = findViewById(R.id.decoretorEmail);
        fontIconPassword = (FontIcon) findViewById(R.id.fontIconPassword);
        smsCodeVerificationlayout = (LinearLayout)findViewById(R.id.smsCodeVerificationlayout);
        registerLayout = (ScrollView)findViewById(R.id.registerLayout);
        fontIconCode = (FontIcon)findViewById(R.id.fontIconCode);
        decoretorCode = findViewById(R.id.decoretorCode);
        txtSkipNow = (CapsuleTextView)findViewById(R.id.txtSkipNow);
        processingIndicator = (SmoothProgressBar)findViewById(R.id.processingIndicator);
        textFieldLocation = (CapsuleTextView)findViewById(R.id.textFieldLocation);
        fontIconLocation = (FontIcon)findViewById(R.id.fontIconCountry);
        // Request code 101 ties this picker launch to the check in onActivityResult.
        textFieldLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, SelectLocationActivity.class);
                startActivityForResult(intent, 101);
            }
        });
        // Turns the two-letter SIM code into the country's display name in the default locale, for
        // example de under an English locale gives Germany; the text CapsuleUtil.getCountryCode
        // returns for that name is then shown uppercased.
        String cc = new Locale("", countryCode).getDisplayCountry() == null ? "" :new Locale("", countryCode).getDisplayCountry();
        textFieldLocation.setText(CapsuleUtil.getCountryCode(cc).toUpperCase());

        // Skipping leaves the phone unverified: unlike the verification success path it does not
        // set the verified flag, though it clears the task the same way.
        txtSkipNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        // Typing into a field clears its error and restores the highlight colour, undoing the red
        // state set by validation; for the code field the text colour itself is reset, because the
        // verify button turns the text red rather than an icon.
        textFieldCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textFieldCode.setTextColor(getResources().getColor(R.color.master_color));
                textFieldCode.setError(null);
                decoretorCode.setBackgroundColor(getResources().getColor(R.color.master_color));

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textFieldEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fontIconEmail.setTextColor(getResources().getColor(R.color.master_color));
                textFieldEmail.setError(null);
                decoretorEmail.setBackgroundColor(getResources().getColor(R.color.master_color));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textFieldPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fontIconPhone.setTextColor(getResources().getColor(R.color.master_color));
                textFieldPhone.setError(null);
                decoretorPhone.setBackgroundColor(getResources().getColor(R.color.master_color));

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textFieldFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fontIconName.setTextColor(getResources().getColor(R.color.master_color));
                textFieldFirstName.setError(null);
                decoretorName.setBackgroundColor(getResources().getColor(R.color.master_color));

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textFieldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fontIconPassword.setTextColor(getResources().getColor(R.color.master_color));
                decoretorPassword.setBackgroundColor(getResources().getColor(R.color.master_color));
                textFieldPassword.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Focus listeners highlight icon and underline while a field is focused and restore the
        // default colour on blur, so leaving a field also replaces any red error colour with the
        // default one.
        textFieldPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    fontIconPhone.setTextColor(getResources().getColor(R.color.master_color));
                    decoretorPhone.setBackgroundColor(getResources().getColor(R.color.master_color));
                }
                else
                {
                    fontIconPhone.setTextColor(getResources().getColor(R.color.default_font_icon_color));
                    decoretorPhone.setBackgroundColor(getResources().getColor(R.color.default_font_icon_color));
                }
            }
        });

        textFieldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                {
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

        textFieldEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                {
                    fontIconEmail.setTextColor(getResources().getColor(R.color.master_color));
                    decoretorEmail.setBackgroundColor(getResources().getColor(R.color.master_color));
                }
                else
                {
                    fontIconEmail.setTextColor(getResources().getColor(R.color.default_font_icon_color));
                    decoretorEmail.setBackgroundColor(getResources().getColor(R.color.default_font_icon_color));
                }
            }
        });

        textFieldFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                {
                fontIconName.setTextColor(getResources().getColor(R.color.master_color));
                decoretorName.setBackgroundColor(getResources().getColor(R.color.master_color));
                }
                else
                {
                    fontIconName.setTextColor(getResources().getColor(R.color.default_font_icon_color));
                    decoretorName.setBackgroundColor(getResources().getColor(R.color.default_font_icon_color));
                }

            }
        });

        btnVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or whitespace-only code only marks the field red and sends nothing;
                // otherwise the keyboard is hidden, the inline bar shown and the request sent.
                if(textFieldCode.getText().toString().trim().length()>0) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    // The request is sent only inside this null check, so the progress bar and
                    // request both depend on the input method service being returned.
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(textFieldCode.getWindowToken(),
                                0);
                        processingIndicator.setVisibility(View.VISIBLE);
                        requestVerifySmsCode();
                    }
                }
                else
                {
                    textFieldCode.setTextColor(getResources().getColor(R.color.red_color));
                    textFieldCode.setError("Empty Field");
                    decoretorCode.setBackgroundColor(getResources().getColor(R.color.red_color));
                }
            }
        });
        // The tag holds "1" while the password is shown in plain text
        checkboxShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("test",(String)v.getTag());
                // The view must carry a String tag before the first tap, since it is cast and
                // compared with no null check. Tag 1 switches to masked input and stores 0; any
                // other value switches to visible text and stores 1, with the icon colour
                // following the new state.
                if(((String)v.getTag()).equals("1"))
                {
                    // Changing the input type alters only how the password is displayed; the typed
                    // text stays in the field.
                    textFieldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    v.setTag("0");
                    checkboxShowPassword.setTextColor(getResources().getColor(R.color.default_font_icon_color));
                }else
                {
                    textFieldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    v.setTag("1");
                    checkboxShowPassword.setTextColor(getResources().getColor(R.color.master_color));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the current country unchanged.
        // The picked country must arrive in the extra "c".
        if(requestCode == 101 && resultCode == RESULT_OK){
            // data must be non-null when the result is OK; the extra goes through
            // CapsuleUtil.getCountryCode and is uppercased, the same conversion applied to the
            // SIM-derived value in initUI.
            textFieldLocation.setText(CapsuleUtil.getCountryCode(data.getStringExtra("c")).toUpperCase());
        }
    }

    /**
     * Builds the registration body from the form values and posts it; the blocking dialog shown
     * first is dismissed by whichever of onCompleteRegistration or onErrorRegistration runs. With
     * no network it only shows a toast and sends nothing.
     */
    private void register() {
        if(CapsuleUtil.checkNetworkAvailability(this)) {
            progressDialog.show();
            JSONObject params = new JSONObject();
            try {
                params.put(DataHolder.PHONE, textFieldPhone.getText().toString().trim());
                // The country value is uppercased but not trimmed, unlike the other text fields.
                params.put(DataHolder.COUNTRY_CODE, textFieldLocation.getText().toString().toUpperCase());
                // The whole full name, including the space that validation requires, goes into the
                // first-name key while the last-name key is sent with no text.
                params.put(DataHolder.FIRST_NAME, textFieldFirstName.getText().toString().trim());
                params.put(DataHolder.LAST_NAME, "");
                params.put(DataHolder.GCM_REGID, GcmManager.getRegistrationId(this));
                params.put(DataHolder.PASSWORD, textFieldPassword.getText().toString().trim());
                // Both password keys carry the same trimmed value, since the form has a single
                // password field.
                params.put(DataHolder.PASSWORD_AGAIN, textFieldPassword.getText().toString().trim());
                params.put(DataHolder.EMAIL, textFieldEmail.getText().toString().trim());
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, DataHolder.CAPSULE_REGISTRATION_URL, params, onCompleteRegistration, onErrorRegistration);
                // Zero retries means one attempt bounded by MY_SOCKET_TIMEOUT_MS; the backoff
                // multiplier only matters when retries happen, so it has no effect here.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Log the parameters without the password
                JSONObject loggedParams = new JSONObject(params.toString());
                loggedParams.remove(DataHolder.PASSWORD);
                loggedParams.remove(DataHolder.PASSWORD_AGAIN);
                ShowLog("REGISTER Params",loggedParams.toString());
                // Volley delivers the listener callbacks on the main thread, which is why they can
                // dismiss dialogs and change views directly.
                mVolleyQueue.add(jsObjRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
        {
            Toast.makeText(this,getString(R.string.no_internet_connection),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in a fixed order, name, email presence, email format, phone, country, password,
     * then a two-word name, and stop at the first failure, which alone is marked red and focused,
     * so one tap flags at most one field. Returns true only when every check passes, after hiding
     * the keyboard.
     */
    private boolean validateTextField() {
        boolean isValid = false;

        if (textFieldFirstName.getText().toString().trim().length() == 0) {
            textFieldFirstName.setError("Empty Field");
            textFieldFirstName.requestFocus();
            this.fontIconName.setTextColor(this.getResources().getColor(R.color.red_color));
            textFieldFirstName.requestFocus();
            decoretorName.setBackgroundColor(this.getResources().getColor(R.color.red_color));

        }
        else if(textFieldEmail.getText().toString().trim().length() == 0)
        {
            textFieldEmail.setError("Empty Field");
            fontIconEmail.setTextColor(this.getResources().getColor(R.color.red_color));
            textFieldEmail.requestFocus();
            decoretorEmail.setBackgroundColor(this.getResources().getColor(R.color.red_color));
        }
        else if(!CapsuleUtil.isUserInputValidEmail(textFieldEmail.getText().toString()))
        {
            textFieldEmail.setError("Empty Field");
            fontIconEmail.setTextColor(this.getResources().getColor(R.color.red_color));
            textFieldEmail.requestFocus();
            decoretorEmail.setBackgroundColor(this.getResources().getColor(R.color.red_color));
        }
        else if (textFieldPhone.getText().toString().trim().length() == 0) {
            textFieldPhone.setError("Empty Field");
            fontIconPhone.setTextColor(this.getResources().getColor(R.color.red_color));
            textFieldPhone.requestFocus();
            decoretorPhone.setBackgroundColor(this.getResources().getColor(R.color.red_color));
        }
        else if (textFieldLocation.getText().toString().trim().length() == 0) {
            // The country view has no underline decorator, so only its icon turns red here.
            textFieldLocation.setError("Add country");
            fontIconLocation.setTextColor(this.getResources().getColor(R.color.red_color));
            textFieldLocation.requestFocus();
        }

        else if (textFieldPassword.getText().toString().trim().length() == 0) {
            textFieldPassword.setError("Invalid Password");
            fontIconPassword.setTextColor(this.getResources().getColor(R.color.red_color));
            textFieldPassword.requestFocus();
            decoretorPassword.setBackgroundColor(this.getResources().getColor(R.color.red_color));
        }

        else
        {
            // Splitting the trimmed name on single spaces: Ann Lee gives two parts and passes, Ann
            // gives one and fails, and Ann followed by two spaces and Lee gives three parts, one
            // of them empty, and also passes.
            String[]username = textFieldFirstName.getText().toString().trim().split(" ");

            if(username.length == 1)
            {
                textFieldFirstName.setError("Enter Full Name");
                textFieldFirstName.requestFocus();
                this.fontIconName.setTextColor(this.getResources().getColor(R.color.red_color));
                textFieldFirstName.requestFocus();
                decoretorName.setBackgroundColor(this.getResources().getColor(R.color.red_color));

            }
            else
            {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(textFieldPassword.getWindowToken(),
                        0);
            }
                isValid=true;
            }
        }
        return isValid;
    }

    /**
     * Only the register button uses this listener, so any click here is a submit attempt; nothing
     * is sent unless validation passes.
     */
    @Override
    public void onClick(View v) {
        if (validateTextField()) {
            register();
        }
    }

    /**
     * Posts the typed code using the access token saved by onCompleteRegistration; the progress
     * bar shown by the verify button is hidden again by either callback.
     */
    private void requestVerifySmsCode()
    {
        if(CapsuleUtil.checkNetworkAvailability(this)) {
            JSONObject params = new JSONObject();
            try {
                params.put("code", textFieldCode.getText().toString().trim());
                // The trimmed code is appended to VERIFY_CODE_URL and the request body is null, so
                // the URL alone carries it: typing 4821 posts to VERIFY_CODE_URL followed by 4821.
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, DataHolder.VERIFY_CODE_URL + textFieldCode.getText().toString().trim(), null, onCompleteCodeVerification, onErrorCodeVerification) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headerMap = new HashMap<String, String>();
                        headerMap.put("Authorization", capsuleApplication.getAccessToken());
                        return headerMap;
                    }
                };
                // Same single-attempt policy as the registration request, bounded by
                // MY_SOCKET_TIMEOUT_MS.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                mVolleyQueue.add(jsObjRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
        {
            Toast.makeText(this,getString(R.string.no_internet_connection),Toast.LENGTH_SHORT).show();
        }
    }
}
