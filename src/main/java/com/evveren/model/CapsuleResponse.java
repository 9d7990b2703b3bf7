/*
 * Data holder for response fields; both phone flags start as false.
 */
package com.evveren.model;

public class CapsuleResponse {

    public String endTag;
    public String token;
    public String kind;
    public boolean phoneExist = false;
    public boolean phoneVerified = false;
}
