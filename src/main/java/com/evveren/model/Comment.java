/*
 * Data holder for one comment tied to a photo; isEditable starts false.
 */
package com.evveren.model;

public class Comment {

    public String commentId;
    public String photoId;
    public String commentor;
    public String comment;
    public String userID;
    public long commentDate;
    public boolean isEditable = false;
}
