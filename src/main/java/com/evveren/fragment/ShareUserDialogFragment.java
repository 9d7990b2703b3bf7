package com.evveren.fragment;

import com.evveren.model.DataHolder;

/**
 * Lists the names of the people the photo given as "photoId" is shared with.
 */
public class ShareUserDialogFragment extends LikeUserDialogFragment {

	@Override
	protected String getUrl(String photoId) {
		// The request and row parsing are the same as for likes; only the path differs.
		return DataHolder.BASE_URL + "photo/" + photoId + "/share";
	}
}
