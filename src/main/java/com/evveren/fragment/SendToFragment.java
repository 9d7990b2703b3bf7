/*
 * Lets the user pick capsules and friends as targets for sharing. It runs in one of three modes,
 * chosen by the SHARE_ACTION argument: send an existing capsule to friends, share a feed photo, or
 * upload gallery images through a background service. Each list is first drawn from a
 * SharedPreferences-backed cache and then redrawn when the Volley reply arrives; both passes go
 * through the same response listener. Selections live in two maps keyed by capsuleId, which
 * survive the row rebuilds and decide whether the upload button shows. onAttach must store the
 * context and onCreateView must bind the views before onActivityCreated reads the arguments and
 * starts loading.
 */
package com.evveren.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.AddFriendActivity;
import com.evveren.R;
import com.evveren.app.AppController;
import com.evveren.cache.MessageCache;
import com.evveren.model.Capsule;
import com.evveren.model.DataHolder;
import com.evveren.upload.RemotePostService;
import com.evveren.util.CapsuleUtil;
import com.evveren.util.IntentUtils;
import com.evveren.util.ParseUtility;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendToFragment extends ParentFragment {
    /**
     * Only SEND_CAPSULE and SEND_PHOTO_FROM_FEED are compared; any other SHARE_ACTION value takes
     * the gallery path, including 0, which Bundle.getInt returns when the key is absent.
     */
    public static int SEND_PHOTO_FROM_GALLERY = 0x01;
    public static int SEND_PHOTO_FROM_FEED = 0x02;
    public static int SEND_CAPSULE = 0x03;
    /**
     * Key in the fragment arguments under which the caller stores one of the mode constants above.
     */
    public static String SHARE_ACTION = "share_action";
    /**
     * Set only in gallery mode from the "checkedList" argument, so it stays null in the other two
     * modes; the upload and add-friend paths hand it on.
     */
    ArrayList<String> imageList;
    private Context context;
    /**
     * The cache must be given its SharedPreferences in onActivityCreated before getCapsule or
     * getFriend read from it.
     */
    MessageCache messageCache = new MessageCache();

    CapsuleTextView btnCapHeader, txtFriendCapHeader;
    TextView txtMore;
    ScrollView rootLayout;
    LinearLayout capsuleHolderLayout, btnUpload, btnMore, friendHolderLayout;
    /**
     * Selected capsule IDs; the click handlers remove an entry instead of leaving it false, so a
     * key's presence means "selected" and size() counts the selections.
     */
    HashMap<String, Boolean> map = new HashMap<String, Boolean>();
    /**
     * Selected friend IDs, keyed by the capsuleId of each friend entry and kept by the same rule
     * as map.
     */
    HashMap<String, Boolean> phoneMap = new HashMap<String, Boolean>();
    Bundle bundle;
    LayoutInflater inflater;
    /**
     * capsuleList holds the latest parsed capsule reply, which the "more" handler reads to add
     * rows past the third.
     */
    ArrayList<Capsule> capsuleList, friendList;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here because onActivityCreated and every network callback use it for dialogs,
        // preferences, toasts and finishing the activity.
        context = activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sendto, container, false);

        capsuleHolderLayout = (LinearLayout) view.findViewById(R.id.capsuleHolderLayout);
        rootLayout = (ScrollView) view.findViewById(R.id.rootLayout);
        btnCapHeader = (CapsuleTextView) view.findViewById(R.id.btnCapHeader);
        txtFriendCapHeader = (CapsuleTextView) view.findViewById(R.id.txtFriendCapHeader);
        friendHolderLayout = (LinearLayout) view.findViewById(R.id.friendHolderLayout);
        // Kept so the response listeners can inflate rows long after onCreateView has returned.
        this.inflater = inflater;
        btnMore = (LinearLayout) view.findViewById(R.id.btnMore);
        btnUpload = (LinearLayout) view.findViewById(R.id.btnUpload);
        txtMore = (TextView) view.findViewById(R.id.txtMore);

        // All three controls share one listener, which tells them apart by view id.
        txtMore.setOnClickListener(onUploadButtonClickListner);
        btnUpload.setOnClickListener(onUploadButtonClickListner);
        btnMore.setOnClickListener(onUploadButtonClickListner);
        btnMore.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressDialog = new ProgressDialog(context);
        // Must come before the loads below, because getCapsule and getFriend read the cache
        // synchronously before sending their requests.
        messageCache.setSharedPreference(context.getSharedPreferences("mycapsulecache", Context.MODE_PRIVATE));

        // Assumes arguments were set; the bundle is kept because the click handler later reads the
        // mode, "capsuleId", "photoId" and "captions" from it.
        bundle = getArguments();

        // Sending a capsule only targets friends, so the capsule header's container is hidden and
        // only the friend list is loaded.
        if (bundle.getInt(SHARE_ACTION) == SEND_CAPSULE) {
            ((RelativeLayout) btnCapHeader.getParent()).setVisibility(View.GONE);
            txtFriendCapHeader.setVisibility(View.VISIBLE);
            getFriend();
        }
        else if (bundle.getInt(SHARE_ACTION) == SEND_PHOTO_FROM_FEED) {
            btnCapHeader.setVisibility(View.VISIBLE);
            txtFriendCapHeader.setVisibility(View.VISIBLE);

            getCapsule();
            getFriend();
        } else {
            btnCapHeader.setVisibility(View.VISIBLE);
            txtFriendCapHeader.setVisibility(View.VISIBLE);

            // Gallery mode is the only one that carries image paths; they are uploaded later by
            // RemotePostService.
            imageList = bundle.getStringArrayList("checkedList");
            getCapsule();
            getFriend();
        }
    }

    /**
     * Every call in this class takes the cache-first path.
     */
    private void getCapsule() {
        getCapsule(true);
    }

    /**
     * When the flag is true, a cached reply is rendered at once and the network request follows;
     * its reply replaces those rows through the same listener. When false, the cache is skipped.
     */
    private void getCapsule(boolean fromNOnPullDownRefresh) {
        if(fromNOnPullDownRefresh) {
            JSONObject object = messageCache.get(mCapsuleApplication.getAccessToken());
            if (object != null) {
                onCompleteFetchingCapsule.onResponse(object);
            }
        }
        // The raw access token goes in the Authorization header, and the cache is keyed by the
        // same token.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, DataHolder.TOP_CAPSULE, null, onCompleteFetchingCapsule, onError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                return headerMap;
            }
        };
        // A maximum of 0 retries means a single attempt that is bounded by MY_SOCKET_TIMEOUT_MS; a
        // failure falls through to onError.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mVolleyQueue.add(jsObjRequest);
    }

    /**
     * Builds one selectable capsule row; the row's tag holds the Capsule so other code can recover
     * it from the view.
     */
    private View getCapsuleItem(final Capsule capsule) {
        final RelativeLayout sendItemLayout = (RelativeLayout) inflater.inflate(R.layout.send_list_item, null);
        CapsuleTextView txtCapsuleName = (CapsuleTextView) sendItemLayout.findViewById(R.id.txtCapsuleName);
        txtCapsuleName.setText(capsule.capsuleName);
        final FontIcon fontIconCapsule = (FontIcon) sendItemLayout.findViewById(R.id.fontIconCapsule);

        sendItemLayout.setTag(capsule);
        // A row rebuilt when the network reply replaces the cached one keeps its selection.
        if (map.containsKey(capsule.capsuleId)) {
            sendItemLayout.setBackgroundColor(getResources().getColor(R.color.capsule_select_color));
            fontIconCapsule.setTextColor(getResources().getColor(R.color.master_color));
            fontIconCapsule.setText(getString(R.string.font_icon_selected));
        }
        sendItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the row: an absent or false entry becomes true, and true becomes false
                // and is then removed below. For example, a first tap selects the row, and a
                // second tap deletes the key.
                if (map.get(capsule.capsuleId) != null && map.get(capsule.capsuleId)) {
                    map.put(capsule.capsuleId, false);
                } else {
                    map.put(capsule.capsuleId, true);
                }

                if (map.get(capsule.capsuleId)) {
                    sendItemLayout.setBackgroundColor(getResources().getColor(R.color.capsule_select_color));
                    fontIconCapsule.setTextColor(getResources().getColor(R.color.master_color));

                    fontIconCapsule.setText(getString(R.string.font_icon_selected));
                } else {
                    map.remove(capsule.capsuleId);
                    sendItemLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    fontIconCapsule.setText(getString(R.string.font_icon_capsule));
                    fontIconCapsule.setTextColor(Color.parseColor("#606060"));
                }

                // The upload button stays visible while either map holds a selection; the friend
                // rows apply the same rule, so hiding it here takes into account what is selected
                // in both lists.
                if (map.size() > 0 || phoneMap.size() > 0) {
                    btnUpload.setVisibility(View.VISIBLE);
                } else {
                    btnUpload.setVisibility(View.GONE);
                }
            }
        });
        sendItemLayout.setTag(capsule);

        return sendItemLayout;
    }

    /**
     * Friend rows reuse the capsule row layout and the Capsule model, showing ownerName and an
     * optional phone number; their selections go into phoneMap rather than map.
     */
    private View getFriendItem(final Capsule capsule) {
        final RelativeLayout sendItemLayout = (RelativeLayout) inflater.inflate(R.layout.send_list_item, null);
        CapsuleTextView txtCapsuleName = (CapsuleTextView) sendItemLayout.findViewById(R.id.txtCapsuleName);
        CapsuleTextView txtPhoneNumber = (CapsuleTextView) sendItemLayout.findViewById(R.id.txtPhoneNumber);
        final FontIcon fontIconCapsule = (FontIcon) sendItemLayout.findViewById(R.id.fontIconCapsule);

        fontIconCapsule.setText(context.getResources().getString(R.string.font_icon_friend));

        // A null phoneNumber hides the second line, so the row shows only the name.
        if (capsule.phoneNumber == null)
            txtPhoneNumber.setVisibility(View.GONE);
        else {
            txtPhoneNumber.setVisibility(View.VISIBLE);
            // The empty-string concatenation turns whatever type phoneNumber has into text for
            // setText.
            txtPhoneNumber.setText("" + capsule.phoneNumber);
        }

        txtCapsuleName.setText(capsule.ownerName);

        sendItemLayout.setTag(capsule);
        // A row rebuilt when the network reply replaces the cached one keeps its selection.
        if (phoneMap.containsKey(capsule.capsuleId)) {
            sendItemLayout.setBackgroundColor(getResources().getColor(R.color.capsule_select_color));
            fontIconCapsule.setTextColor(getResources().getColor(R.color.master_color));
            fontIconCapsule.setText(getString(R.string.font_icon_selected));
        }

        sendItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneMap.get(capsule.capsuleId) != null && phoneMap.get(capsule.capsuleId)) {
                    phoneMap.put(capsule.capsuleId, false);
                } else {
                    phoneMap.put(capsule.capsuleId, true);
                }

                if (phoneMap.get(capsule.capsuleId)) {
                    sendItemLayout.setBackgroundColor(getResources().getColor(R.color.capsule_select_color));
                    fontIconCapsule.setTextColor(getResources().getColor(R.color.master_color));
                    fontIconCapsule.setText(getString(R.string.font_icon_selected));
                } else {
                    phoneMap.remove(capsule.capsuleId);
                    sendItemLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    fontIconCapsule.setTextColor(Color.parseColor("#606060"));
                    fontIconCapsule.setText(getString(R.string.font_icon_friend));
                }

                if (phoneMap.size() > 0 || map.size() > 0) {
                    btnUpload.setVisibility(View.VISIBLE);
                } else {
                    btnUpload.setVisibility(View.GONE);
                }
            }
        });

        return sendItemLayout;
    }

    /**
     * Handles both the cached and the network capsule reply, so it must render from scratch each
     * time.
     */
    private Response.Listener<JSONObject> onCompleteFetchingCapsule = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            try {
                // If parsing throws, nothing below runs and the rows already shown stay. An empty
                // reply is not cached, so an earlier non-empty cached list survives it.
                capsuleList = ParseUtility.parseCapsule(response);
                if(capsuleList.size() > 0)
                    messageCache.put(mCapsuleApplication.getAccessToken(), response);
                if (capsuleList.size() > 3)
                    btnMore.setVisibility(View.GONE);
                else
                    btnMore.setVisibility(View.GONE);

                // Clears the rows drawn from the cache so the network pass does not add the same
                // capsules twice.
                if(capsuleHolderLayout.getChildCount() > 0){
                    capsuleHolderLayout.removeAllViews();
                }

                // Only the first three capsules are shown; the rest are added via "more"
                for (int i = 0; i < capsuleList.size(); i++) {
                    capsuleHolderLayout.addView(getCapsuleItem(capsuleList.get(i)));
                    // Breaking after index 2 gives rows 0 to 2; with five capsules, indices 3 and
                    // 4 wait for the "more" handler.
                    if (i == 2) {
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Errors are ignored, so whatever the cache drew stays on screen.
     */
    private Response.ErrorListener onError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    private void getFriend() {
        getFriend(true);
    }

    /**
     * The friend cache key is the token with the "myfriends" prefix, which keeps it apart from the
     * capsule cache, keyed by the bare token.
     */
    private void getFriend(boolean fromNonPullDownRefresh) {
        if (fromNonPullDownRefresh) {
            // Friends are cached per access token, so each account on this device sees only its
            // own list.
            JSONObject jsonObject = messageCache.get("myfriends" + mCapsuleApplication.getAccessToken());
            if (jsonObject != null)
                onCompleteFetchingFriend.onResponse(jsonObject);
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, DataHolder.TOP_FRIENDS, null, onCompleteFetchingFriend, onErrorfetchingFriend) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                return headerMap;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mVolleyQueue.add(jsObjRequest);
    }

    private Response.Listener<JSONObject> onCompleteFetchingFriend = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            ShowLog("friends list ---->", response.toString());
            try {
                friendList = ParseUtility.parseCapsule(response);
                // Old rows are cleared only when the new list is non-empty. If the cache drew four
                // friends and the network returns none, the four rows remain and the loop adds
                // nothing.
                if(friendList.size() > 0)
                {
                    messageCache.put("myfriends" + mCapsuleApplication.getAccessToken(), response);
                    friendHolderLayout.removeAllViews();
                }
                for (int i = 0; i < friendList.size(); i++) {
                    friendHolderLayout.addView(getFriendItem(friendList.get(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Friend load failures are silent, so rows drawn from the cache stay as they were.
     */
    private Response.ErrorListener onErrorfetchingFriend = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    /**
     * The upload branch needs a working network before it dispatches on the mode from the
     * arguments.
     */
    private View.OnClickListener onUploadButtonClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == (R.id.btnUpload)) {

                if (CapsuleUtil.checkNetworkAvailability(context)) {
                    if (bundle.getInt(SHARE_ACTION) == SEND_CAPSULE) {
                        // Capsule sharing sends only the selected friends; selections in map are
                        // not used on this path.
                        shareCapsule(bundle.getString("capsuleId"));
                    } else if (bundle.getInt(SHARE_ACTION) == SEND_PHOTO_FROM_FEED) {
                        // Photo sharing sends both capsule and friend selections; see sharePhoto.
                        sharePhoto(bundle.getString("photoId"));
                    } else {
                        // Gallery uploads are handed to RemotePostService with the image paths and
                        // optional captions, and the activity finishes at once, so the upload
                        // proceeds without this screen.
                        Intent uploadIntent = new Intent(context, RemotePostService.class);

                        Bundle params = new Bundle();
                        params.putStringArrayList("file", imageList);
                        // The selections travel through static AppController fields rather than
                        // intent extras, and they are set before the service starts.
                        AppController.selectedImagePath = imageList;
                        AppController.PhoneMap = phoneMap;
                        AppController.map = map;

                        if (bundle.containsKey("captions")) {
                            params.putString("captions", bundle.getString("captions"));
                        }

                        uploadIntent.putExtras(params);
                        context.startService(uploadIntent);

                        Toast.makeText(context, "Upload started", Toast.LENGTH_SHORT).show();

                        getActivity().finish();
                    }
                } else {
                    Toast.makeText(context, "Check your internet connection", Toast.LENGTH_SHORT).show();
                }
            } else if (v.getId() == (R.id.btnMore) || v.getId() == (R.id.txtMore)) {
                // Adds the capsules beyond the first three; if the list has three or fewer, or has
                // not arrived, the loop does nothing.
                for (int i = 3; capsuleList != null && i < capsuleList.size(); i++) {
                    capsuleHolderLayout.addView(getCapsuleItem(capsuleList.get(i)));
                }
                // Only the tapped control is hidden, so tapping txtMore leaves btnMore in whatever
                // state it had.
                if(v.getId() == (R.id.btnMore))
                    btnMore.setVisibility(View.GONE);
                else
                    txtMore.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Opens AddFriendActivity with the same arguments and publishes the current images and
     * selections to AppController, so that screen can read what was chosen here.
     */
    @Override
    public void onActionbarMenuItemClick(int id) {
        Intent intent = new Intent(context, AddFriendActivity.class);
        intent.putExtra("bundle", bundle);
        IntentUtils.startPreviewActivity(context, intent);

        AppController.selectedImagePath = imageList;
        AppController.PhoneMap = phoneMap;
        AppController.map = map;
    }

    /**
     * Posts the selected friend IDs as an "ids" array to the capsule's share endpoint; HashMap
     * iteration leaves their order in the array unspecified.
     */
    private void shareCapsule(String capsuleId) {
        JSONObject params = new JSONObject();
        JSONArray capsuleIDArray = null;
        try {
            capsuleIDArray = new JSONArray();
            Iterator it = phoneMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                capsuleIDArray.put(pairs.getKey());
            }
            params.put("ids", capsuleIDArray);
            Toast.makeText(context, "Initiating Capsule share", Toast.LENGTH_SHORT).show();
            Log.v("share capsule params", params.toString());

            // The capsuleId from the arguments forms part of the URL path.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, DataHolder.BASE_URL + "capsule/" + capsuleId + "/share", params, onCompleteShareCapsule, onErrorShareCapsule) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headerMap = new HashMap<String, String>();
                    headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                    return headerMap;
                }
            };

            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            mVolleyQueue.add(jsObjRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by both shareCapsule and sharePhoto. It shows the server's "message" when present,
     * otherwise a fixed text, then finishes the hosting activity through the stored context.
     */
    private Response.Listener<JSONObject> onCompleteShareCapsule = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.v("Sucess Sharing capsule", response.toString());
            try {

                if (response.has("message")) {
                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Successfully shared photo", Toast.LENGTH_SHORT).show();
                }

                ((Activity) context).finish();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shared by both share requests; the activity stays open after the error toast, so the user
     * can tap upload again.
     */
    private Response.ErrorListener onErrorShareCapsule = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Posts one photo ID in "photoIds" and every selected ID in "capsuleIds", with capsule keys
     * first and friend keys after. For example, two capsules and one friend give three entries,
     * and an ID present in both maps appears twice.
     */
    private void sharePhoto(String photoId) {
        JSONObject params = new JSONObject();

        try {
            JSONArray capsuleIDArray = new JSONArray();

            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                capsuleIDArray.put(pairs.getKey());
            }

            Iterator it1 = phoneMap.entrySet().iterator();
            while (it1.hasNext()) {
                Map.Entry pairs = (Map.Entry) it1.next();
                capsuleIDArray.put(pairs.getKey());
            }

            JSONArray photoIdArray = new JSONArray();
            photoIdArray.put(photoId);

            params.put("photoIds", photoIdArray);
            params.put("capsuleIds", capsuleIDArray);

            Toast.makeText(context, "Initiating Photo Share", Toast.LENGTH_SHORT).show();
            Log.v("share photo params", params.toString());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, DataHolder.SHARE_PHOTO, params, onCompleteShareCapsule, onErrorShareCapsule) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headerMap = new HashMap<String, String>();
                    headerMap.put("Authorization", mCapsuleApplication.getAccessToken());
                    return headerMap;
                }
            };

            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            mVolleyQueue.add(jsObjRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only delegates to the superclass; visibility changes trigger no reload here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
