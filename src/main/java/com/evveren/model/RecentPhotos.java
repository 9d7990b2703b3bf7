/*
 * Photo item that Android can pass in a Parcel. writeToParcel writes the strings, counts and flags
 * declared here in a fixed order, and the private Parcel constructor, reached through CREATOR,
 * reads them back in that same order. The two sequences must be changed together, or values land
 * in the wrong fields.
 */
package com.evveren.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RecentPhotos extends PhotoUpload implements Parcelable {

    public int numOfLikes;
    public int numOfShare;
    public int numOfComment;
    public String imageUrl = "";
    public String capsuleId;
    public String id;
    public String captions = "";
    public boolean isLiked = false;
    public String uploadedBy = "";
    public boolean canDelete;
    public String ownerNumber = "";

    /**
     * Android's hook for rebuilding instances from a Parcel; it delegates to the private Parcel
     * constructor.
     */
    public static final Creator<RecentPhotos> CREATOR = new Creator<RecentPhotos>() {
        @Override
        public RecentPhotos createFromParcel(Parcel in) {
            return new RecentPhotos(in);
        }

        @Override
        public RecentPhotos[] newArray(int size) {
            return new RecentPhotos[size];
        }
    };

    public RecentPhotos() {
        super();
    }

    @Override
    public int describeContents() {
        // Zero, since no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeString(capsuleId);
        dest.writeString(id);
        dest.writeString(captions);
        dest.writeString(uploadedBy);
        dest.writeString(ownerNumber);
        // Counts go likes, comments, shares rather than in declaration order, and the reader
        // mirrors this.
        dest.writeInt(numOfLikes);
        dest.writeInt(numOfComment);
        dest.writeInt(numOfShare);
        // Booleans travel as ints, 1 for true and 0 for false; the reader treats only 1 as true.
        dest.writeInt(isLiked ? 1 : 0);
        dest.writeInt(canDelete ? 1 : 0);
    }

    private RecentPhotos(Parcel in) {
        imageUrl = in.readString();
        capsuleId = in.readString();
        id = in.readString();
        captions = in.readString();
        uploadedBy = in.readString();
        ownerNumber = in.readString();
        numOfLikes = in.readInt();
        numOfComment = in.readInt();
        numOfShare = in.readInt();
        isLiked = (in.readInt() == 1);
        canDelete = (in.readInt() == 1);
    }

}
