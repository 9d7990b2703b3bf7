/*
 * Data holder for a contact's name and phone, with a selection flag starting false.
 */
package com.evveren.model;

public class CapsuleContact {
	
	public String name ;
	public String phoneNumber ;
	public boolean isSelected = false ;

}
