// Stand-in for Google Play services' com.google.android.gms.plus.model.people.Person (a Google+
// profile; an interface in the real library). Only the members the app calls.
package com.google.android.gms.plus.model.people;

public interface Person {

	String getId();

	String getDisplayName();
}
