/*
 * Shows one capsule: it reads the capsule's id, name and owner flag from the intent and puts a
 * RecentFragment, given the same extras, in the fragment holder. The right action button opens a
 * pop-up menu whose items start the send screen, the download service or the info screen, or open
 * confirm dialogs for rename and delete. Rename and delete send authorized PUT and DELETE requests
 * for the capsule URL through the Volley queue inherited from BaseActivity. The rename and delete
 * listeners dismiss the shared progressDialog. When the intent is flagged as coming from a
 * notification, a read acknowledgment is posted for its group.
 */
package com.evveren;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.app.AppController;
import com.evveren.app.CapsuleApplication;
import com.evveren.fragment.RecentFragment;
import com.evveren.fragment.SendToFragment;
import com.evveren.gcm.DownloadIntentService;
import com.evveren.model.Capsule;
import com.evveren.model.DataHolder;
import com.evveren.util.IntentUtils;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CapsuleBrowseActivity extends BaseActivity {

    TextView txtInfo;
    EditText textFieldFirstName;
    EditText textFieldNickName;
    EditText textFieldEmailAddress;
    EditText textFieldPassword;
    ProgressBar progressbarLoading;
    EditText textFieldRename;
    EditText textFieldPasswordAgain;
    ProgressDialog progressDialog;
    AutoCompleteTextView textFieldCountry;
    Button btnYes;
    Button btnRegister, btnRename;
    FontIcon btnNo, txtCancel;
    /**
     * This field hides BaseActivity's field of the same name; only this one is set here.
     */
    TextView txtActionBarTitle;
    View popUpView;
    PopupWindow menuPopupWindow;
    LinearLayout menuDelete, menuDownload, menuInformation, menuSendTo, menuRename;
    String id, name;
    LinearLayout layoutErrorLoading;
    Capsule mCapsule;
    boolean isowner = false;



    Dialog customDialog;

    RelativeLayout rootLayout;
    /**
     * Every popup item dismisses the popup before acting. The gallery and information items read
     * mCapsule.
     */
    private View.OnClickListener onPopUpmenuClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuPopupWindow.dismiss();
            switch (v.getId()) {
                case R.id.menuSendTo:
                    sendCapsule(id);
                    break;
                case R.id.menuRename:
                    ShowRenameDialog();
                    break;
                case R.id.menuGallery:
                    // The download service is started with the capsule's id and name as extras.
                    Intent intent = new Intent(Intent.ACTION_SYNC, null, CapsuleBrowseActivity.this, DownloadIntentService.class);
                    intent.putExtra("id", mCapsule.capsuleId);
                    intent.putExtra("capName", mCapsule.capsuleName);
                    startService(intent);
                    break;
                case R.id.menuDelete:
                    showDialog();
                    break;
                case R.id.menuInformation:
                    Intent next = new Intent(CapsuleBrowseActivity.this, CapsuleInfoActivity.class);
                    next.putExtra("capID", mCapsule.capsuleId);
                    // As with the other screens opened here, it is launched through
                    // IntentUtils.startPreviewActivity, passing the capsule id as "capID".
                    IntentUtils.startPreviewActivity(CapsuleBrowseActivity.this, next);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing true skips the BaseActivity title bar and its 48 dp top margin, so this layout
        // supplies its own action buttons.
        setContentView(R.layout.fragment_container, true);
        btnActionLeft = (FontIcon) findViewById(R.id.btnBack);
        btnActionRight = (FontIcon) findViewById(R.id.btnRight);
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        layoutErrorLoading = (LinearLayout) findViewById(R.id.layoutErrorLoading);
        // Tapping the error area returns RESULT_OK with an empty intent and closes the screen.
        layoutErrorLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
            }
        });
        txtInfo = (TextView) findViewById(R.id.txtErrorLoading);

        // Reads the "id", "name", "isowner" and "caps" extras. The extras bundle itself must not
        // be null; notification starts pass no "caps", so the capsule is then made from the others.
        Bundle bundle = getIntent().getExtras();
        id = bundle.getString("id");
        name = bundle.getString("name");
        isowner = bundle.getBoolean("isowner");
        mCapsule = (Capsule) bundle.getSerializable("caps");
        if (mCapsule == null) {
            mCapsule = new Capsule();
            mCapsule.capsuleId = id;
            mCapsule.capsuleName = name;
            mCapsule.isOwner = isowner;
        }
        // This must come after mCapsule is set, because initPopUpView reads mCapsule.isOwner.
        initPopUpView();

        btnActionRight.setVisibility(View.VISIBLE);
        btnActionRight.setText(getString(R.string.font_icon_dot));
        btnActionRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUp(v);
            }
        });

        btnActionLeft.setVisibility(View.VISIBLE);

        btnActionLeft.setText(R.string.font_icon_add_photo);
        btnActionLeft.setVisibility(View.GONE);
        btnActionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the gallery for this capsule with the id passed as "capId".
                Intent intent = new Intent(CapsuleBrowseActivity.this, GalleryActivity.class);
                intent.putExtra("capId", mCapsule.capsuleId);
                IntentUtils.startPreviewActivity(CapsuleBrowseActivity.this, intent);
            }
        });


        Log.v("message id", id + "::" + name);
        // getInt gives 0 when "groupId" is absent, and "notif" defaults to false, so acknowledge
        // runs only on notification starts.
        int groupId = bundle.getInt("groupId");
        boolean msgView = bundle.getBoolean("notif", false);

        if (msgView) {
            acknowledge(groupId);
        }

        txtActionBarTitle = (CapsuleTextView) findViewById(R.id.txtTttle);
        txtActionBarTitle.setText(name);


        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        Fragment mFrag = new RecentFragment();
        // The fragment receives the same extras bundle this activity read.
        mFrag.setArguments(bundle);
        t.replace(R.id.fragmentHolder, mFrag);
        t.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // The method returns true for every item, so each selection is reported as handled.
        return true;
    }

    public void showLoading(boolean show) {
        if (show) {
            progressbarLoading.setVisibility(View.VISIBLE);
        } else {
            progressbarLoading.setVisibility(View.INVISIBLE);
        }
    }

    public void sendCapsule(String capsuleId) {

        // The capsule id and the SEND_CAPSULE action are nested in a bundle under the "bundle"
        // extra.
        Intent intent = new Intent(this, SendToActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("capsuleId", capsuleId);
        bundle.putInt(SendToFragment.SHARE_ACTION, SendToFragment.SEND_CAPSULE);
        intent.putExtra("bundle", bundle);
        IntentUtils.startPreviewActivity(this, intent);
    }


    private void acknowledge(int groupId) {
        // The request goes through the app's shared request queue; on error nothing changes except
        // a log line.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, DataHolder.BASE_URL + "notification/" + groupId + "/read",
                new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v("notivi", response.toString() + "ddd");

                try {
                    // The count goes into a static field; if "count" is missing, the exception is
                    // printed and the old value stays.
                    AppController.notificationCount = response.getInt("count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("notivi error", ".toString()ddd");

            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                // The access token is sent as the raw header value, with no scheme prefix.
                headerMap.put("Authorization", capsuleApplication.getAccessToken());
                return headerMap;
            }

        };

        CapsuleApplication.getRequestQueue().add(jsObjRequest);

    }

    private void showPopUp(View more) {

        // At density 3.0, intToDpi(5) gives 15 px.
        int padding = intToDpi(5, this);


        int[] xy = new int[2];
        more.getLocationOnScreen(xy);
        final Rect rect = new Rect();
        rect.left = xy[0];
        // Only right and bottom are used as the pop-up's x and y. Example: a button at (1000, 50),
        // 144 px tall, at density 3.0 gives x = 1000 − 15 / 2 = 993 (integer division) and y = 50
        // + 144 − 24 = 170.
        rect.top = xy[1] - more.getWidth() / 2;
        rect.right = xy[0] - padding / 2;
        rect.bottom = xy[1] + more.getHeight() - intToDpi(8, this);
        menuPopupWindow.showAtLocation(more, Gravity.NO_GRAVITY, rect.right, rect.bottom);
        menuPopupWindow.setFocusable(true);
    }

    public void initPopUpView() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root view is passed so the layout's params resolve, but with false the pop-up
        // content is not attached to it.
        popUpView = li.inflate(R.layout.pop_up_capsule_layout, (ViewGroup) rootLayout.getRootView(), false);
        menuDelete = (LinearLayout) popUpView.findViewById(R.id.menuDelete);
        menuDownload = (LinearLayout) popUpView.findViewById(R.id.menuGallery);
        menuRename = (LinearLayout) popUpView.findViewById(R.id.menuRename);
        menuSendTo = (LinearLayout) popUpView.findViewById(R.id.menuSendTo);
        View viewTest = popUpView.findViewById(R.id.viewTest);
        View viewRename = popUpView.findViewById(R.id.viewRename);

        // Non-owners lose the send and rename items along with their separators, viewTest and
        // viewRename.
        if (mCapsule.isOwner) {
            menuSendTo.setVisibility(View.VISIBLE);
            viewTest.setVisibility(View.VISIBLE);
            menuRename.setVisibility(View.VISIBLE);
            viewRename.setVisibility(View.VISIBLE);
        } else {
            menuSendTo.setVisibility(View.GONE);
            viewTest.setVisibility(View.GONE);
            menuRename.setVisibility(View.GONE);
            viewRename.setVisibility(View.GONE);
        }
        menuInformation = (LinearLayout) popUpView.findViewById(R.id.menuInformation);

        menuDelete.setOnClickListener(onPopUpmenuClickListner);
        menuDownload.setOnClickListener(onPopUpmenuClickListner);
        menuInformation.setOnClickListener(onPopUpmenuClickListner);
        menuSendTo.setOnClickListener(onPopUpmenuClickListner);
        menuRename.setOnClickListener(onPopUpmenuClickListner);

        menuPopupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty background is set together with outside touchability so that touches outside
        // the pop-up can dismiss it.
        menuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        menuPopupWindow.setOutsideTouchable(true);
    }

    /**
     * Converts using the logical density and truncates; 5 dp at density 1.5 gives 7 px.
     */
    public static int intToDpi(int dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Converts using the physical horizontal dpi rather than the density bucket, and rounds; at an
     * xdpi of 320, 10 dp gives 20 px.
     */
    public static int dpToPx(int dp, Context mContext) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    private void ShowRenameDialog() {
        customDialog = new Dialog(this);
        View contentView = getLayoutInflater().inflate(R.layout.custom_confirm_capsule_rename, null);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(contentView);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setCancelable(true);
        customDialog.show();

        WindowManager.LayoutParams lp = customDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        customDialog.getWindow().setAttributes(lp);
        textFieldRename = (EditText) contentView.findViewById(R.id.textFieldRename);
        TextView txtTitle = (TextView) contentView.findViewById(R.id.txtTitle);
        txtTitle.setText("Rename " + mCapsule.capsuleName + " Capsule ?");
        btnRename = (Button) contentView.findViewById(R.id.btnRename);
        txtCancel = (FontIcon) contentView.findViewById(R.id.txtCancel);

        btnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank or whitespace-only name is rejected; any other name is sent untrimmed.
                if (textFieldRename.getText().toString().trim().equals("")) {
                    textFieldRename.setError("Empty Capsule Name");
                    textFieldRename.requestFocus();
                } else {
                    // renameCapsule reads the field and creates progressDialog before this dialog
                    // is dismissed.
                    renameCapsule();
                    customDialog.dismiss();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(textFieldRename.getWindowToken(), 0);
                    }
                }
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
    }


    /**
     * Only a toast is shown on success; both callbacks dismiss the dialog created in
     * renameCapsule.
     */
    private Response.Listener<JSONObject> onCompleteRenaming = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Toast.makeText(CapsuleBrowseActivity.this, "Successfully Renamed Capsule", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    };
    private Response.ErrorListener onErrorRenaming = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(CapsuleBrowseActivity.this, "Error in renaming Capsule", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    };

    private void renameCapsule() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Renaming Capsule");
        progressDialog.show();

        String url = DataHolder.GET_CAPSULE + "/" + mCapsule.capsuleId;
        JSONObject params = new JSONObject();
        // Renaming also sends the capsule's own description (none when it is not known, so the
        // server keeps its own) and favorite set to "false", along with the new name.
        try {
            params.put("capsuleName", textFieldRename.getText().toString());
            params.put("description", mCapsule.CapsuleDescription);
            params.put("favorite", "false");
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, url, params, onCompleteRenaming, onErrorRenaming) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Authorization", capsuleApplication.getAccessToken());
                return headerMap;
            }

        };

        // The timeout is DataHolder.MY_SOCKET_TIMEOUT_MS with 0 retries, so the PUT is sent once.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mVolleyQueue.add(jsObjRequest);
    }

    private Response.Listener<JSONObject> onCompleteDeleting = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Toast.makeText(CapsuleBrowseActivity.this, "Successfully deleted Capsule", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            // A successful delete also closes this screen, since the capsule is gone.
            finish();
        }
    };
    private Response.ErrorListener onErrorDeleting = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(CapsuleBrowseActivity.this, "Error in deleting Photo", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    };

    private void deleteCapsule() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Deleting Capsule");
        progressDialog.show();

        String url = DataHolder.GET_CAPSULE + "/" + mCapsule.capsuleId;
        // A DELETE has no JSON body, so null is passed.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, onCompleteDeleting, onErrorDeleting) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Authorization", capsuleApplication.getAccessToken());
                return headerMap;
            }

        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mVolleyQueue.add(jsObjRequest);
    }

    /**
     * Builds the delete confirmation; "yes" closes the dialog before deleteCapsule shows its own
     * progress dialog.
     */
    public void showDialog() {

        customDialog = new Dialog(this);
        View contentView = getLayoutInflater().inflate(R.layout.custom_confirm_capsule_del, null);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(contentView);
        customDialog.show();

        WindowManager.LayoutParams lp = customDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        customDialog.getWindow().setAttributes(lp);

        TextView txtTitle = (TextView) contentView.findViewById(R.id.txtTitle);
        txtTitle.setText("Delete " + mCapsule.capsuleName + " Capsule ?");
        btnYes = (Button) contentView.findViewById(R.id.btnYes);
        btnNo = (FontIcon) contentView.findViewById(R.id.txtCancel);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
                deleteCapsule();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

    }
}
