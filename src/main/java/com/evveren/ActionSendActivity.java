package com.evveren;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

/**
 * Entry point for content shared from other apps. It turns the shared stream URIs into file paths
 * and forwards them with an empty caption, to SendToActivity when an access token is held,
 * otherwise to LoginActivity.
 */
public class ActionSendActivity extends BaseActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A bare Button serves as the content view, so the screen has something to show for the
		// brief moment before finish().
		View view = new Button(this);
		setContentView(view);


		// Get intent and action
		Intent sharedIntent = getIntent();
		
		String action = sharedIntent.getAction();
		
		ArrayList<Uri> imageUris = null;
		if (Intent.ACTION_SEND.equals(action)) {
			// ACTION_SEND carries one URI. If it is missing, imageUris stays null and an empty
			// list is forwarded.
			Uri singleUri = sharedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (singleUri != null) {
				imageUris = new ArrayList<>();
				imageUris.add(singleUri);
		}
	} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
		// ACTION_SEND_MULTIPLE carries a list that may be null. Any other action also leaves
		// imageUris null.
		imageUris = sharedIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	}

		ArrayList<String> cheked = new ArrayList<>();
		if (imageUris != null && !imageUris.isEmpty()) {
			for (Uri imageUri : imageUris) {
				// One path is added per URI, in the order received, so the forwarded list lines up
				// with the shared items.
				cheked.add(getRealPathFromURI(this, imageUri));
			}
		}


		if (capsuleApplication.getAccessToken() != null) {
			Intent intent = new Intent(ActionSendActivity.this,
					SendToActivity.class);
			Bundle bundle = new Bundle();
			// Both targets receive the same "checkedList" and "captions" keys inside an extra
			// named "bundle", which the receiving screens read by those names.
			bundle.putStringArrayList("checkedList", cheked);
			bundle.putString("captions", "");
			intent.putExtra("bundle", bundle);
			startActivity(intent);
		} else {

			Intent intent = new Intent(ActionSendActivity.this, LoginActivity.class);

			Bundle bundle = new Bundle();
			bundle.putStringArrayList("checkedList", cheked);
			bundle.putString("captions", "");
			intent.putExtra("bundle", bundle);

			startActivity(intent);
		}
		// Finishing right after starting the next screen keeps this screen out of the back stack.
		this.finish();
	}

	/**
	 * Looks up the media DATA column for a content URI and returns the value from the first row.
	 * A URI that no provider answers (such as a file URI), an answer without that column, with no
	 * row or with a null value gives the URI's own path instead.
	 * The cursor is closed in finally, whether the lookup returns or throws.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver()
					.query(contentUri, proj, null, null, null);
			if (cursor == null) {
				return contentUri.getPath();
			}
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index < 0 || !cursor.moveToFirst() || cursor.isNull(column_index)) {
				return contentUri.getPath();
			}
			Log.v("actual path", cursor.getString(column_index));
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
