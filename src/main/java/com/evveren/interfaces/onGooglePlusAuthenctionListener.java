/*
 * Callback delivering a Google+ Person and an email string after authentication.
 */
package com.evveren.interfaces;

import com.google.android.gms.plus.model.people.Person;

public interface onGooglePlusAuthenctionListener {
	
	public void onGooglePlusAuthenticationComplete(Person mPerson,String emailId);

}
