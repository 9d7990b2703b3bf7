/*
 * Data holder for a notification tied to a capsule and photo, with read state and id.
 */
package com.evveren.model;

public class Notification {
	
	public String capsuleId ;
	public String capsuleName ;
	public String message ;
	public String photoId ;
	public String type ;
	public long date ;
	public boolean isRead ;
    public int notificationId;
}
