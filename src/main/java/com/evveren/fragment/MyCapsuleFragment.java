/*
 * Shows the user's capsules in a pull-to-refresh grid and lets them open, create, import, rename,
 * delete, download and send capsules. The list is fetched with Volley from DataHolder.GET_CAPSULE.
 * Any reply with at least one capsule is kept in a MessageCache keyed by the access token, and
 * that cached reply is drawn first on a hard load, when offline, or when the request fails.
 * displayInfo switches among the loading, error, offline, empty and grid states, and each reply or
 * offline branch stops the swipe spinner. Delete and rename start from a long-press popup and keep
 * the target capsule and its position in fields that their success listeners read back to patch
 * the adapter in place; create and import share one dialog whose button label picks the action.
 * The request queue, progress dialog and cache preferences are set up in onActivityCreated, which
 * also starts the first load.
 */
package com.evveren.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.CapsuleBrowseActivity;
import com.evveren.CapsuleInfoActivity;
import com.evveren.R;
import com.evveren.SendToActivity;
import com.evveren.adapter.UserCapsuleListAdapter;
import com.evveren.app.CapsuleApplication;
import com.evveren.cache.MessageCache;
import com.evveren.gcm.DownloadIntentService;
import com.evveren.model.Capsule;
import com.evveren.model.DataHolder;
import com.evveren.tuto.TutoDialog;
import com.evveren.util.CapsuleUtil;
import com.evveren.util.IntentUtils;
import com.evveren.util.ParseUtility;
import com.evveren.widgets.CapsuleButton;
import com.evveren.widgets.CapsuleEditText;
import com.evveren.widgets.FontIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own grid click listener and swipe-refresh listener; the long-press handler is
 * a separate field attached in onActivityCreated.
 */
public class MyCapsuleFragment extends ParentFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Set in onAttach from the host activity and used for dialogs, toasts and adapters; it is null
     * before attach.
     */
    Context context;
    GridView gridView;
    View view;
    TextView txtCapsuleName, txtOwnerName, txtTotalShareMember, txtTotalNoofImage, txtCreatedDate;
    TextView txtCapsuleCode;
    /**
     * Replaced on every list render by setData. The delete and rename success handlers edit its
     * capsuleList directly, so a list must have been rendered before either of them runs.
     */
    UserCapsuleListAdapter userCapsuleListAdapter;

    private LinearLayout mLayoutLoading;
    private LinearLayout mLayoutErrorLoading;
    private TextView mErrorLoadingText;

    private LayoutInflater mInflater;

    FontIcon btnActionLeft, btnActionRight;

    //capsules
    private RequestQueue mVolleyQueue;
    /**
     * Shared by all network actions. Delete, rename and create each replace it with a new
     * instance, while import reuses whichever instance is current, which at first is the one built
     * in onActivityCreated.
     */
    ProgressDialog progressDialog;
    /**
     * Holds whichever delete-confirmation or rename dialog was opened last; the buttons of that
     * dialog dismiss it through this field.
     */
    private Dialog customDialog;
    Button btnYes;
    FontIcon btnNo, txtCancel;
    Button btnDismiss;
    Dialog capsuleinfoDialog;
    /**
     * The target of the latest delete or rename call; onCompleteDeleting removes this object from
     * the adapter list.
     */
    Capsule capsule;

    //renamecapsule

    Button btnRename;
    EditText textFieldRename;
    /**
     * Grid position of the capsule being renamed, set by ShowRenameDialog and read by
     * onCompleteRenaming to update that adapter row.
     */
    int renamePos;
    ViewGroup container;

    SwipeRefreshLayout swipeRefreshLayout;

    public TextView txtActionBarTitle;

    CapsuleEditText textFieldCapsuleName;
    CapsuleEditText textFieldShareCode;

    /**
     * The create/import dialog, kept in a field so the create and import success listeners can
     * dismiss it.
     */
    Dialog customDialogPhoneEnty;

    FontIcon fontIconCapsuleName;
    FontIcon fontIconShareCode;
    View decoretorCapsuleName;
    View decoretorShareCode;

    /**
     * Holds the last non-empty capsule-list reply for each access token. It receives its
     * preferences file in onActivityCreated, so it must not be read before then.
     */
    MessageCache messageCache = new MessageCache();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public void onAttach(Activity activity) {
        context = activity;
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        this.container = container;
        view = inflater.inflate(R.layout.fragment_mycapsule, null);
        gridView = (GridView) view.findViewById(R.id.capsuleListView);
        mLayoutLoading = (LinearLayout) view.findViewById(R.id.layoutLoading);
        mLayoutErrorLoading = (LinearLayout) view.findViewById(R.id.layoutErrorLoading);
        // Starts at -1; displayInfo later sets it to 2 for the offline state and to 1 for the
        // empty-list state.
        mLayoutErrorLoading.setTag(-1);
        mErrorLoadingText = (TextView) view.findViewById(R.id.txtErrorLoading);
        txtActionBarTitle = (TextView) view.findViewById(R.id.txtTttle);
        txtActionBarTitle.setText("My Capsules");
        btnActionLeft = (FontIcon) view.findViewById(R.id.btnBack);
        btnActionRight = (FontIcon) view.findViewById(R.id.btnRight);
        btnActionRight.setText(getString(R.string.font_icon_add_capsule));
        // The back button is hidden and has an empty handler; the right button opens the
        // create/import dialog.
        btnActionLeft.setVisibility(View.INVISIBLE);
        btnActionRight.setVisibility(View.VISIBLE);
        btnActionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        btnActionRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCapsuleDialog();
            }
        });



        // Tapping any error state, including the offline and empty-list states, reruns a hard
        // load.
        mLayoutErrorLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCapsule();
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The refresh spinner cycles through these four colors.
        swipeRefreshLayout.setColorScheme(R.color.master_color, R.color.capsule_select_color,R.color.master_color,
                R.color.capsule_select_color);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The shared request queue is taken here, so no request method may run before
        // onActivityCreated.
        mVolleyQueue = CapsuleApplication.getRequestQueue();
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(onItemLongClickListener);
        // Created here so importCapsule, which reuses this instance instead of building its own,
        // has one to show.
        progressDialog = new ProgressDialog(context);
        // The cache must receive its preferences before getCapsule reads it on the next line.
        messageCache.setSharedPreference(getActivity().getSharedPreferences("mycapsulecache",Context.MODE_PRIVATE));
        getCapsule();
    }

    /**
     * Hard load: draws any cached list at once, then refreshes it from the server.
     */
    private void getCapsule() {
        getCapsule(true);
    }

    /**
     * With a network: if there is no cached reply, the loading state is shown; if there is one, it
     * is drawn at once only when hard is true. In both cases a GET is then queued, and its reply
     * or error lands in the listeners below. Example: a pull-to-refresh (hard false) with a cached
     * list leaves the current grid on screen until the reply arrives. Offline: the cached reply is
     * drawn, or the no-internet state is shown, and the spinner is stopped here because no request
     * is made.
     */
    private void getCapsule(boolean hard) {
        if (CapsuleUtil.checkNetworkAvailability(context)) {

            // The access token is the cache key, so each account has its own cached list.
            JSONObject capsuleCache=messageCache.get(mCapsuleApplication.getAccessToken());
            if(capsuleCache==null){
                displayInfo(0, "");
            }
            else if(hard) {
                // Goes through the success listener so cached and live data share one
                // parse-and-display path.
                onCompleteFetchingCapsule.onResponse(capsuleCache);
            }
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    Request.Method.GET, DataHolder.GET_CAPSULE, null, onCompleteFetchingCapsule, onErrorFetchingCapsule) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headerMap = new HashMap<String, String>();
                    // Each request sends the raw access token as the Authorization header, read
                    // when Volley asks for the headers.
                    headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                    return headerMap;
                }
            };


            // Zero retries: a single attempt limited to DataHolder.MY_SOCKET_TIMEOUT_MS, after
            // which onErrorFetchingCapsule runs.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            //Add the request queue
            mVolleyQueue.add(jsObjRequest);
        } else {
            // The finally block stops the spinner even if drawing the cached reply throws.
            try{
                JSONObject obj = messageCache.get(mCapsuleApplication.getAccessToken());
                if (obj != null) {
                    onCompleteFetchingCapsule.onResponse(obj);
                } else {
                    displayInfo(2, "");
                }
            }
            finally
            {
                swipeRefreshLayout.setRefreshing(false);
            }

        }
    }

    /**
     * Handles both live replies and cached replies passed in directly. A non-empty parse shows the
     * grid and stores this reply as the new cache. An empty list shows the "Tap to Create Capsule"
     * state and leaves the old cache untouched. setData runs in both cases, so the adapter always
     * matches the latest parse.
     */
    private Response.Listener<JSONObject> onCompleteFetchingCapsule = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            ShowLog("My Capsule", response.toString());
            try {
                ArrayList<Capsule> list = ParseUtility.parseCapsule(response);
                if (list.size() > 0) {
                    displayInfo(3, "");
                    // Replaying a cached reply writes the same object back under the same key.
                    messageCache.put(mCapsuleApplication.getAccessToken(),response);
                } else {
                    displayInfo(6, "");
                }
                setData(list);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure shows the error state only when nothing is cached; when a cache
                // exists, the screen keeps whatever it already showed.
                if (messageCache.get(mCapsuleApplication.getAccessToken()) == null)
                    displayInfo(1, "Error in loading");
            }finally {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * A failed fetch falls back to the cached reply, if there is one, through the success
     * listener; otherwise it shows the tappable error state.
     */
    private Response.ErrorListener onErrorFetchingCapsule = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            try{
            JSONObject obj = messageCache.get(mCapsuleApplication.getAccessToken());
            if (obj != null) {
                onCompleteFetchingCapsule.onResponse(obj);
            } else {
                displayInfo(1, "Error in loading");
            }
        }finally {
            swipeRefreshLayout.setRefreshing(false);
        }
        }
    };

    /**
     * Builds a new adapter on every render instead of updating the old one; the delete and rename
     * handlers work on this latest adapter's list.
     */
    private void setData(ArrayList<Capsule> list) {
        userCapsuleListAdapter = new UserCapsuleListAdapter(context, R.layout.my_capsule_list_item, list);
        gridView.setAdapter(userCapsuleListAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The item is taken from the grid's adapter, so the position maps straight to the capsule
        // list.
        Capsule capsule = (Capsule) parent.getAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), CapsuleBrowseActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", capsule.capsuleId);
        bundle.putString("name", capsule.capsuleName);
        bundle.putBoolean("isowner", capsule.isOwner);
        // The whole capsule is passed as a Serializable extra as well as its id, name and owner
        // flag, so Capsule must stay Serializable.
        bundle.putSerializable("caps", capsule);
        intent.putExtras(bundle);
        IntentUtils.startPreviewActivity(getActivity(), intent);
    }

    /**
     * Switches the screen among states by visibility: 0 is loading, 1 is an error with the given
     * message, 2 is offline, 3 is the grid, and 6 is the empty list. Only case 1 uses message, and
     * any other value changes nothing.
     */
    private void displayInfo(int status, String message) {
        switch (status) {
            case 0:
                mLayoutLoading.setVisibility(View.VISIBLE);
                mLayoutErrorLoading.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
                break;
            case 1:
                mLayoutLoading.setVisibility(View.GONE);
                mLayoutErrorLoading.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                mErrorLoadingText.setText(message);
                break;
            case 2: //no internet
                mLayoutLoading.setVisibility(View.GONE);
                mLayoutErrorLoading.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                mLayoutErrorLoading.setTag(2);
                mErrorLoadingText.setText("Check your Internet Connection \n Tap to refresh");
                break;
            case 3:
                mLayoutLoading.setVisibility(View.GONE);
                mLayoutErrorLoading.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                break;
            case 6:
                mLayoutLoading.setVisibility(View.GONE);
                mLayoutErrorLoading.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                mLayoutErrorLoading.setTag(1);
                mErrorLoadingText.setText("Tap to Create Capsule");
                // Puts the capsule icon above the empty-state text.
                mErrorLoadingText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_capsule, 0, 0);
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Confirmation dialog for deleting or removing a capsule. Only the yes button calls
     * deleteCapsule, and it dismisses the dialog first.
     */
    public void showDialog(final Capsule capsule) {
        customDialog = new Dialog(context);
        View v = mInflater.inflate(R.layout.custom_confirm_capsule_del, null);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(v);
        customDialog.show();
        // Window attributes are read after show(), then the dialog is set to full width and to the
        // height of its content.
        WindowManager.LayoutParams lp = customDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        customDialog.getWindow().setAttributes(lp);
        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        txtTitle.setText("Delete" + " " + capsule.capsuleName + " " + "Capsule ?");
        btnYes = (Button) v.findViewById(R.id.btnYes);
        btnNo = (FontIcon) v.findViewById(R.id.txtCancel);
        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                deleteCapsule(capsule);
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
    }

    /**
     * Sends a DELETE to DataHolder.GET_CAPSULE plus "/" and the capsule id, so id 42 gives
     * GET_CAPSULE/42. The grid does not change until the server answers; onCompleteDeleting then
     * drops the capsule stored in the capsule field.
     */
    private void deleteCapsule(Capsule capsule) {
        // Saved for onCompleteDeleting, which runs later on the main thread.
        this.capsule = capsule;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Deleting Capsule");
        progressDialog.show();
        String url = DataHolder.GET_CAPSULE + "/" + capsule.capsuleId;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.DELETE, url, null, onCompleteDeleting, onErrorDeleting) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                return headerMap;
            }
        };


        // Same single-attempt policy as the list fetch.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Add the request queue
        mVolleyQueue.add(jsObjRequest);
    }

    private Response.Listener<JSONObject> onCompleteDeleting = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            Toast.makeText(context, "Successfully deleted Capsule", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            // Removes the stored capsule from the adapter's list and redraws without refetching,
            // so the cache keeps the old list until the next successful fetch.
            userCapsuleListAdapter.capsuleList.remove(capsule);
            userCapsuleListAdapter.notifyDataSetChanged();

        }
    };

    private Response.ErrorListener onErrorDeleting = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(context, "Error in deleting Photo", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    };

    /**
     * Sends a PUT to the same per-capsule URL with the new name exactly as typed (not trimmed),
     * the existing description, and favorite as the string "false".
     */
    private void renameCapsule(Capsule
                                       capsule) {
        this.capsule = capsule;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Renaming Capsule");
        progressDialog.show();
        String url = DataHolder.GET_CAPSULE + "/" + capsule.capsuleId;
        JSONObject params = new JSONObject();
        try {
            params.put("capsuleName", textFieldRename.getText().toString());
            // The capsule's own description is sent again, so a rename keeps it.
            params.put("description", capsule.CapsuleDescription);
            params.put("favorite", "false");
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.PUT, url, params, onCompleteRenaming, onErrorRenaming) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                return headerMap;
            }
        };


        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Add the request queue
        mVolleyQueue.add(jsObjRequest);
    }

    private Response.Listener<JSONObject> onCompleteRenaming = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            Toast.makeText(context, "Successfully Renamed Capsule", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            // Reads the edit text again when the reply arrives and writes it into the row at
            // renamePos; like delete, this leaves the cache unchanged.
            userCapsuleListAdapter.capsuleList.get(renamePos).capsuleName = textFieldRename.getText().toString();
            userCapsuleListAdapter.notifyDataSetChanged();
        }
    };

    private Response.ErrorListener onErrorRenaming = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(context, "Error in renaming Capsule", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    };

    /**
     * Builds a bottom popup of actions for the pressed capsule. Returning true consumes the long
     * press, so onItemClick does not also fire.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position,
                                       long id) {
            final Capsule capsule = (Capsule) adapterView.getAdapter().getItem(position);
            View popUpView = mInflater.inflate(R.layout.user_capsule_long_click_popup, null);
            // A focusable popup with outside touches allowed and a ColorDrawable background; the
            // interceptor below dismisses it on ACTION_OUTSIDE.
            final PopupWindow mpopup = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mpopup.setAnimationStyle(android.R.style.Animation_InputMethod);
            Button btnCapsuleInfo = (Button) popUpView.findViewById(R.id.btnCapsuleInfo);
            mpopup.setOutsideTouchable(true);
            mpopup.setBackgroundDrawable(new ColorDrawable());
            mpopup.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        mpopup.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            // The popup's own view is the anchor, and Gravity.BOTTOM pins the popup to the bottom
            // edge.
            mpopup.showAtLocation(popUpView, Gravity.BOTTOM, 0, 0);
            btnCapsuleInfo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showCapsuleInfo(capsule);
                    mpopup.dismiss();
                }
            });

            Button btnDelCapsule = (Button) popUpView.findViewById(R.id.btnDeleteCapsule);
            // Delete appears only when canDelete is set and the capsule is not named Feed or Sent;
            // owners see "Delete" and others see "Remove". The divider with id view always follows
            // the button's visibility.
            if (capsule.canDelete) {
                btnDelCapsule.setText(capsule.isOwner ? "Delete" : "Remove");
                btnDelCapsule.setVisibility(View.VISIBLE);
                popUpView.findViewById(R.id.view).setVisibility(View.VISIBLE);
                if (capsule.capsuleName.equals("Feed") || capsule.capsuleName.equals("Sent")) {
                    btnDelCapsule.setVisibility(View.GONE);
                    popUpView.findViewById(R.id.view).setVisibility(View.GONE);
                }
            } else {
                btnDelCapsule.setVisibility(View.GONE);
                popUpView.findViewById(R.id.view).setVisibility(View.GONE);
            }
            btnDelCapsule.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDialog(capsule);
                    mpopup.dismiss();
                }
            });

            Button btnDownloadCapsule = (Button) popUpView.findViewById(R.id.btnDownloadCapsule);
            btnDownloadCapsule.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The download runs in DownloadIntentService, which gets the capsule id and
                    // name as extras; the popup closes at once.
                    Intent intent = new Intent(Intent.ACTION_SYNC,
                            null, getActivity(), DownloadIntentService.class);
                    intent.putExtra("id", capsule.capsuleId);
                    intent.putExtra("capName", capsule.capsuleName);
                    getActivity().startService(intent);
                    mpopup.dismiss();
                }
            });


            Button btnRename = (Button) popUpView.findViewById(R.id.btnRenameCapsule);
            Button btnSendCapsule = (Button) popUpView.findViewById(R.id.btnShareCapsule);
            // Rename is for owners only and never for Feed or Sent; Send is visible in both
            // branches.
            if (capsule.isOwner) {
                btnRename.setVisibility(View.VISIBLE);
                popUpView.findViewById(R.id.viewRename).setVisibility(View.VISIBLE);
                popUpView.findViewById(R.id.viewSend).setVisibility(View.VISIBLE);

                if (capsule.capsuleName.equals("Feed") || capsule.capsuleName.equals("Sent")) {
                    btnRename.setVisibility(View.GONE);
                    popUpView.findViewById(R.id.viewRename).setVisibility(View.GONE);
                }
                btnSendCapsule.setVisibility(View.VISIBLE);
            } else {
                btnRename.setVisibility(View.GONE);
                popUpView.findViewById(R.id.viewRename).setVisibility(View.GONE);

                btnSendCapsule.setVisibility(View.VISIBLE);
                popUpView.findViewById(R.id.viewSend).setVisibility(View.VISIBLE);
            }

            btnRename.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes the grid position so the success handler can update the same row.
                    ShowRenameDialog(capsule, position);

                    mpopup.dismiss();
                }
            });
            Button btnCancel = (Button) popUpView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mpopup.dismiss();
                }
            });


            btnSendCapsule.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mpopup.dismiss();
                    sendCapsule(capsule.capsuleId);
                }
            });


            return true;
        }
    };

    /**
     * Opens CapsuleInfoActivity with the capsule id as its only extra, "capID".
     */
    public void showCapsuleInfo(Capsule capsule) {
        Intent intent = new Intent(context, CapsuleInfoActivity.class);
        intent.putExtra("capID", capsule.capsuleId);

        IntentUtils.startPreviewActivity(context, intent);
    }

    /**
     * Stores the position before the dialog is shown, so renamePos matches the dialog that is
     * open. Tapping outside or pressing back closes the dialog without sending a request.
     */
    private void ShowRenameDialog(final Capsule capsule, int pos) {
        this.renamePos = pos;
        customDialog = new Dialog(context);
        View v = mInflater.inflate(R.layout.custom_confirm_capsule_rename, null);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(v);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setCancelable(true);
        customDialog.show();
        WindowManager.LayoutParams lp = customDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        customDialog.getWindow().setAttributes(lp);
        textFieldRename = (EditText) v.findViewById(R.id.textFieldRename);
        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        txtTitle.setText("Rename" + " " + capsule.capsuleName + " " + "Capsule ?");
        btnRename = (Button) v.findViewById(R.id.btnRename);
        txtCancel = (FontIcon) v.findViewById(R.id.txtCancel);
        btnRename.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty or whitespace-only name keeps the dialog open and shows an error.
                if (textFieldRename.getText().toString().trim().equals("")) {
                    textFieldRename.setError("Empty Capsule Name");
                    textFieldRename.requestFocus();
                } else {
                    // The request is queued before the dialog closes; onCompleteRenaming later
                    // reads textFieldRename, which still refers to this dialog's field.
                    renameCapsule(capsule);
                    customDialog.dismiss();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(textFieldRename.getWindowToken(), 0);
                    }
                }
            }
        });
        txtCancel.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                    }
                }
        );
    }

    /**
     * Any action bar item opens the create/import dialog; the id is only passed on to the parent.
     */
    @Override
    public void onActionbarMenuItemClick(int id) {
        super.onActionbarMenuItemClick(id);
        createCapsuleDialog();
    }

    /**
     * One dialog serves both creating and importing. The button's text is the mode: focusing or
     * typing in the share-code field sets IMPORT, and focusing or typing in the name field sets
     * SAVE. The click handler branches on that text, so these labels must stay identical to the
     * equals check below.
     */
    private void createCapsuleDialog() {
        customDialogPhoneEnty = new Dialog(getActivity());
        View phoneEntryView = mInflater.inflate(R.layout.dialog_create_capsule, null);
        customDialogPhoneEnty.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialogPhoneEnty.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        customDialogPhoneEnty.setContentView(phoneEntryView);
        textFieldCapsuleName = (CapsuleEditText) phoneEntryView.findViewById(R.id.textFieldCapsuleName);
        textFieldShareCode = (CapsuleEditText) phoneEntryView.findViewById(R.id.textFieldShareCode);
        fontIconCapsuleName = (FontIcon) phoneEntryView.findViewById(R.id.fontIconCapsuleName);
        fontIconShareCode = (FontIcon) phoneEntryView.findViewById(R.id.fontIconShareCode);
        decoretorCapsuleName = phoneEntryView.findViewById(R.id.decoretorCapsuleName);
        decoretorShareCode = phoneEntryView.findViewById(R.id.decoretorShareCode);
        final CapsuleButton btnCreateCapsuleCode = (CapsuleButton) phoneEntryView.findViewById(R.id.btnCreateCapsuleCode);
        textFieldShareCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnCreateCapsuleCode.setText("IMPORT");
                }
            }
        });

        textFieldCapsuleName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnCreateCapsuleCode.setText("SAVE");
                }
            }
        });

        textFieldShareCode.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnCreateCapsuleCode.setText("IMPORT");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        textFieldCapsuleName.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnCreateCapsuleCode.setText("SAVE");
                // Typing in the name field clears its error and restores the normal color on its
                // icon and underline.
                fontIconCapsuleName.setTextColor(context.getResources().getColor(R.color.master_color));
                decoretorCapsuleName.setBackgroundColor(context.getResources().getColor(R.color.master_color));
                textFieldCapsuleName.setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });


        btnCreateCapsuleCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: type a name, then tap the share-code field; the label becomes IMPORT,
                // so the click imports and ignores the name.
                if (btnCreateCapsuleCode.getText().toString().equals("SAVE")) {
                    // Empty or whitespace-only input marks the field red and keeps the dialog
                    // open.
                    if (textFieldCapsuleName.getText().toString().trim().length() > 0) {

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(textFieldCapsuleName.getWindowToken(), 0);
                        }
                        createCapsule();
                    } else {
                        textFieldCapsuleName.requestFocus();
                        textFieldCapsuleName.setError("Empty Field");
                        fontIconCapsuleName.setTextColor(getResources().getColor(R.color.red_color));
                        decoretorCapsuleName.setBackgroundColor(getResources().getColor(R.color.red_color));
                    }

                } else {
                    if (textFieldShareCode.getText().toString().trim().length() > 0) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(textFieldShareCode.getWindowToken(), 0);
                        }
                        importCapsule();
                    } else {
                        textFieldShareCode.requestFocus();
                        textFieldShareCode.setError("Empty Field");
                        fontIconShareCode.setTextColor(getResources().getColor(R.color.red_color));
                        decoretorShareCode.setBackgroundColor(getResources().getColor(R.color.red_color));
                    }
                }
            }
        });
        customDialogPhoneEnty.show();
    }

    /**
     * Offline, this only shows a toast. Online, it POSTs the trimmed name and the fixed
     * description "test" to DataHolder.CAPSULE_CREATE_ALBUM_URL. No retry policy is set here, so
     * Volley's default applies.
     */
    private void createCapsule() {
        if (CapsuleUtil.checkNetworkAvailability(getActivity())) {
            //showing the progress bar
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Creating New Capsule...");
            progressDialog.show();
            JSONObject params = new JSONObject();
            String desc = "test";
            try {
                params.put(DataHolder.CAPSULE_NAME, textFieldCapsuleName.getText().toString().trim());
                params.put(DataHolder.CAPSULE_DESC, desc);
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                        Request.Method.POST, DataHolder.CAPSULE_CREATE_ALBUM_URL, params, onCompeteCreatingCapssusle, onError) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headerMap = new HashMap<String, String>();
                        headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                        return headerMap;
                    }
                };
                mVolleyQueue.add(jsObjRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_internet_connection)
                    , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A reply without "id" goes to the catch, which skips clearing the name field and the refetch.
     * Otherwise getCapsule(false) refreshes without redrawing the cache first, so the grid changes
     * only when the new list arrives.
     */
    private Response.Listener<JSONObject> onCompeteCreatingCapssusle = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            //dismissing the loader
            progressDialog.dismiss();
            Toast.makeText(context, "Successfuly created a Capsule", Toast.LENGTH_SHORT).show();
            customDialogPhoneEnty.dismiss();
            try {
                Capsule capsule = new Capsule();
                capsule.capsuleId = response.getString("id");
                capsule.isOwner = true;
                capsule.capsuleName = textFieldCapsuleName.getText().toString();
                textFieldCapsuleName.setText("");
                getCapsule(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    private Response.ErrorListener onError = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
            Toast.makeText(context, "Error while creating Capule, Please try again "
                    , Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * GETs BASE_URL plus "share/confirm/" plus the trimmed code, so code AB12 gives a path ending
     * in share/confirm/AB12. The code is inserted as typed, without URL encoding, and the existing
     * progressDialog is reused.
     */
    private void importCapsule() {
        if (CapsuleUtil.checkNetworkAvailability(getActivity())) {
            //showing the progress bar
            progressDialog.setMessage("Importing Capsule...");
            progressDialog.show();
            String capsuleCode = textFieldShareCode.getText().toString().trim();
            String url = DataHolder.BASE_URL + "share/confirm/" + capsuleCode;

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, onCompeteImportingCapssusle, onErrorImporting) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headerMap = new HashMap<>();
                    headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                    return headerMap;
                }

            };
            mVolleyQueue.add(jsObjRequest);
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_internet_connection)
                    , Toast.LENGTH_SHORT).show();
        }
    }

    private Response.Listener<JSONObject> onCompeteImportingCapssusle = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            //dismissing the loader
            progressDialog.dismiss();
            customDialogPhoneEnty.dismiss();
            // Hard reload: redraws the cached list at once, then fetches the list again.
            getCapsule();
            Toast.makeText(context, "Successfuly Imported a Capsule", Toast.LENGTH_SHORT).show();
        }
    };
    private Response.ErrorListener onErrorImporting = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
            Toast.makeText(context, "Error while Importing Capule, Please try again "
                    , Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onRefresh() {
        getCapsule(false);
        ShowLog("On Refresh Called", "Onresfesh");
    }

    /**
     * Opens SendToActivity with a nested bundle under "bundle" that carries the capsule id and the
     * SendToFragment send-capsule action.
     */
    public void sendCapsule(String capsuleId) {
        Intent intentSendCapsule = new Intent(context, SendToActivity.class);
        Bundle bundleSendCapsule = new Bundle();
        bundleSendCapsule.putString("capsuleId", capsuleId);
        bundleSendCapsule.putInt(SendToFragment.SHARE_ACTION, SendToFragment.SEND_CAPSULE);
        intentSendCapsule.putExtra("bundle", bundleSendCapsule);
        IntentUtils.startPreviewActivity(context, intentSendCapsule);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            if(mCapsuleApplication.shouldShowMycapsuleTuto()) {
                //showing my capsules tutorial
                TutoDialog memoriesDialog = TutoDialog.newInstance(getString(R.string.tuto_mycapsule),"k");
                memoriesDialog.show(getChildFragmentManager(), "recent_tuto");

                mCapsuleApplication.setMyCapsuleTutorial(false);
            }

        }
    }
}
