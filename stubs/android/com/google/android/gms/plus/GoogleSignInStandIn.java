// Stand-in for the Google+ sign-in of Google Play services (GoogleApiClient with Plus.API, which
// yields the current Person and the account name). There is no Google account on this host, so
// it answers "no account" unless a test has set one with setSignedInAccount.
package com.google.android.gms.plus;

import com.evveren.interfaces.onGooglePlusAuthenctionListener;
import com.google.android.gms.plus.model.people.Person;

public final class GoogleSignInStandIn {

	private static Person signedInPerson;
	private static String signedInEmail;

	private GoogleSignInStandIn() {
	}

	/**
	 * Sets the account the next sign-in yields; only tests call this.
	 */
	public static void setSignedInAccount(Person person, String email) {
		signedInPerson = person;
		signedInEmail = email;
	}

	/**
	 * Reports the signed-in person and email to the listener, or (null, null) when there is no
	 * account.
	 */
	public static void signIn(onGooglePlusAuthenctionListener listener) {
		listener.onGooglePlusAuthenticationComplete(signedInPerson, signedInEmail);
	}
}
