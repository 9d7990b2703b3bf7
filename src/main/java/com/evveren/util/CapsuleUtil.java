package com.evveren.util;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.util.Patterns;

import com.evveren.model.CapsuleContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Static helpers: network state, country names and codes, email check and the phone contacts.
 */
public class CapsuleUtil {

	/**
	 * True only when there is an active network and it is connected. No active network gives null,
	 * which counts as offline.
	 */
	public static boolean checkNetworkAvailability(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Display names of all ISO countries, sorted.
	 */
	public static ArrayList<String> getCountry() {
		ArrayList<String> countries = new ArrayList<String>();
		for (String iso : Locale.getISOCountries()) {
			// The empty language gives a locale with only a country, so the name comes out in the
			// default locale's language.
			countries.add(new Locale("", iso).getDisplayCountry());
		}
		Collections.sort(countries);
		return countries;
	}

	/**
	 * The ISO code of the country with this display name; the default locale's country when no
	 * country has that name.
	 */
	public static String getCountryCode(String countryName) {
		for (String iso : Locale.getISOCountries()) {
			// The match ignores case and spaces around countryName, which must not be null. Names
			// follow the default locale, so pass names that getCountry gave under the same locale.
			if (new Locale("", iso).getDisplayCountry().equalsIgnoreCase(countryName.trim())) {
				return iso;
			}
		}
		return Locale.getDefault().getCountry();
	}

	public static boolean isUserInputValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * Every phone number in the contacts provider with its contact's name (the number stands in
	 * for a missing name); sortByName orders them by name.
	 */
	public static ArrayList<CapsuleContact> getContacts(Context context, boolean sortByName) {
		ArrayList<CapsuleContact> contacts = new ArrayList<CapsuleContact>();
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null,
				sortByName ? ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC" : null);
		// The provider may answer null, and the caller then gets an empty list.
		if (cursor == null) {
			return contacts;
		}
		try {
			while (cursor.moveToNext()) {
				// Column indexes follow the projection: 0 is DISPLAY_NAME and 1 is NUMBER. Rows
				// without a number are skipped.
				String number = cursor.getString(1);
				if (number == null) {
					continue;
				}
				CapsuleContact contact = new CapsuleContact();
				contact.phoneNumber = number;
				contact.name = cursor.getString(0) == null ? number : cursor.getString(0);
				contacts.add(contact);
			}
		} finally {
			cursor.close();
		}
		return contacts;
	}
}
