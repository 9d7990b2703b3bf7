package com.evveren.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One upload target handed out by the backend: the URL a photo file is posted to.
 */
public class PhotoUpload implements Parcelable {

	public String uploadUrl;

	public static final Creator<PhotoUpload> CREATOR = new Creator<PhotoUpload>() {
		@Override
		public PhotoUpload createFromParcel(Parcel in) {
			return new PhotoUpload(in);
		}

		@Override
		public PhotoUpload[] newArray(int size) {
			return new PhotoUpload[size];
		}
	};

	public PhotoUpload() {
	}

	protected PhotoUpload(Parcel in) {
		// Fields must be read in the order writeToParcel writes them; a field added to one needs
		// the same place in the other.
		uploadUrl = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uploadUrl);
	}
}
