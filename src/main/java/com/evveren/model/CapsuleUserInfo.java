/*
 * Data holder for user profile fields, each starting as an empty string rather than null.
 */
package com.evveren.model;

public class CapsuleUserInfo {

    public String firstName = "";
    public String lastName = "";
    public String profileUrl = "";
    public String location = "";
    public String primaryEmail = "";
    public String uploadUrl = "";

}
