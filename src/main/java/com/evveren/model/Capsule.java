/*
 * Serializable data holder for one capsule: text details, owner and sharing fields, a photo count,
 * cover photos and selection flags. The nested Photos type is also Serializable, which lets the
 * coverList of photo URLs serialize along with the capsule.
 */
package com.evveren.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Capsule implements Serializable {

	private static final long serialVersionUID = 1L ;
	
	public static class Photos implements Serializable {
		public String photoUrl ;
	}

	public String capsuleName ;
	public String CapsuleDescription ;
	public String createdDate ;
	public String noOfShare ;
	public String capsuleId ;
	public String ownerName;
	public boolean isOwner ;
	public ArrayList<Photos> coverList = new ArrayList<Photos>();
	public boolean isChecked = false ;
	public boolean canDelete = false ;
	public int totalNoOfPhotos ;
	public String shareCode ;
    public String phoneNumber ;
}
