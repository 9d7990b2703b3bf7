/*
 * Shows a dialog with no title holding the photo's current caption; Save trims the text and sends
 * it with the user's access token. Callers must put a RecentPhotos under "currentPhoto" in the
 * arguments and call setDismisListner before a save can succeed. On failure a toast is shown and
 * the dialog stays open, so the user can try again.
 */
package com.evveren.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evveren.R;
import com.evveren.app.CapsuleApplication;
import com.evveren.model.DataHolder;
import com.evveren.model.RecentPhotos;
import com.evveren.widgets.CapsuleButton;
import com.evveren.widgets.CapsuleEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caption editor for the photo passed as "currentPhoto": the new caption is saved on the backend
 * and, once saved, handed to the OnDismissListner before the dialog closes.
 */
public class EditCaptionDialog extends DialogFragment {

	OnDismissListner listner;
	CapsuleEditText textFieldCaption;

	public interface OnDismissListner {
		void onDismissDialog(String caption);
	}

	public void setDismisListner(OnDismissListner listner) {
		this.listner = listner;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without a "currentPhoto" argument this is null, and reading its captions just below
		// throws.
		final RecentPhotos currentPhoto = getArguments().getParcelable("currentPhoto");
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_caption, null);
		dialog.setContentView(view);

		// Kept as a field so the click listener reads whatever text is in the field at click time,
		// not the initial caption.
		textFieldCaption = (CapsuleEditText) view.findViewById(R.id.textFieldCaption);
		textFieldCaption.setText(currentPhoto.captions);
		CapsuleButton btnSaveCaption = (CapsuleButton) view.findViewById(R.id.btnSaveCaption);
		btnSaveCaption.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed, so outer whitespace is never saved; a field holding only spaces is sent
				// as an empty caption.
				saveCaption(currentPhoto.id, textFieldCaption.getText().toString().trim());
			}
		});
		return dialog;
	}

	/**
	 * PUTs {"caption": caption} to the photo; the listener gets the caption only when the server
	 * accepted it.
	 */
	private void saveCaption(String photoId, final String caption) {
		// The application is kept rather than the activity, so the toast and header below can
		// still use it when the answer arrives later.
		final CapsuleApplication capsuleApplication = (CapsuleApplication) getActivity().getApplication();
		JSONObject params = new JSONObject();
		try {
			params.put("caption", caption);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT,
				DataHolder.BASE_URL + "photo/" + photoId, params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The listener is called with no null check, so it must be set before a successful
				// response arrives.
				listner.onDismissDialog(caption);
				dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The dialog is not dismissed here, so the edited text stays for another Save.
				Toast.makeText(capsuleApplication, "Error in updating caption", Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();
				// The raw token is the whole header value, with no scheme prefix.
				headerMap.put("Authorization", capsuleApplication.getAccessToken());
				return headerMap;
			}
		};
		// Zero retries: a PUT that takes longer than MY_SOCKET_TIMEOUT_MS (30000 ms) is not
		// resent, and the error listener runs instead.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DataHolder.MY_SOCKET_TIMEOUT_MS, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		CapsuleApplication.getRequestQueue().add(jsObjRequest);
	}
}
