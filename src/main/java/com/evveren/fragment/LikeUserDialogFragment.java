/*
 * Builds a dialog with no title holding a plain text list, then fetches the names in the
 * background and adds them as the answer arrives, so the list starts out empty. getUrl is the only
 * hook a subclass changes; the request, the header and the parsing are shared. The arguments must
 * hold "photoId".
 */
package com.evveren.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.R;
import com.evveren.app.CapsuleApplication;
import com.evveren.model.DataHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the names of the people who liked the photo given as "photoId". ShareUserDialogFragment
 * reuses it for another list by overriding getUrl.
 */
public class LikeUserDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_user_list, null);
		dialog.setContentView(view);

		ListView listUsers = (ListView) view.findViewById(R.id.listUsers);
		// Backed by a growable ArrayList because rows are added later; an adapter built on a fixed
		// array would throw on add.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, new ArrayList<String>());
		listUsers.setAdapter(adapter);

		final CapsuleApplication capsuleApplication = (CapsuleApplication) getActivity().getApplication();
		// The answer is {"items":[{"name": ...}]}; each name becomes one row.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
				getUrl(getArguments().getString("photoId")), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONArray items = response.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						// ArrayAdapter.add notifies the ListView, so each name shows as soon as it
						// is added.
						adapter.add(items.getJSONObject(i).getString("name"));
					}
				} catch (JSONException e) {
					// A missing "items" or "name" stops the loop here; names added before it stay
					// in the list.
					e.printStackTrace();
				}
			}
		}, null) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();
				// Same header as the other backend requests: the raw access token.
				headerMap.put("Authorization", capsuleApplication.getAccessToken());
				return headerMap;
			}
		};
		// No error listener is passed, so a failed or timed-out request leaves the list empty;
		// with zero retries it is sent once.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		CapsuleApplication.getRequestQueue().add(jsObjRequest);
		return dialog;
	}

	/**
	 * The list of names shown for the photo.
	 */
	protected String getUrl(String photoId) {
		// photoId is joined as given, so a missing argument puts "null" into the path.
		return DataHolder.BASE_URL + "photo/" + photoId + "/like";
	}
}
