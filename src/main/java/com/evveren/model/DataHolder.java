/*
 * Holds constants only; every URL is fixed once, when the class loads, by joining a path onto
 * BASE_URL, so setting the property after that changes none of them. Screens append ids and paths
 * to these strings directly.
 */
package com.evveren.model;

/**
 * Backend URLs and the JSON / preference keys shared by the screens. BASE_URL comes from the
 * "capsule.base.url" system property (default http://localhost:8080/) and ends in "/".
 */
public class DataHolder {

	public static final String BASE_URL = System.getProperty("capsule.base.url", "http://localhost:8080/");

	public static final String CAPSULE_LOGIN_URL = BASE_URL + "user/login";
	public static final String CAPSULE_REGISTRATION_URL = BASE_URL + "user/register";
	public static final String VERIFY_PHONE_URL = BASE_URL + "user/verify/phone";
	/** The SMS code is appended. */
	public static final String VERIFY_CODE_URL = BASE_URL + "user/verify/code/";
	public static final String RESET_PASSOWRD_URL = BASE_URL + "user/password/reset";
	public static final String CHNAGE_PASSOWRD_URL = BASE_URL + "user/password";
	public static final String UPDATE_PROFILE_URL = BASE_URL + "user/profile";
	public static final String LOGOUT_URL = BASE_URL + "user/logout";
	/** No trailing "/": "/" + capsule id is appended. */
	public static final String GET_CAPSULE = BASE_URL + "capsule";
	/**
	 * The same string as GET_CAPSULE.
	 */
	public static final String CAPSULE_CREATE_ALBUM_URL = BASE_URL + "capsule";
	/**
	 * Already carries a query string, so any further parameter must be joined with "&", not "?".
	 */
	public static final String GET_RECENT_PHOTOS = BASE_URL + "photo?order=desc&limit=15";
	public static final String TOP_CAPSULE = BASE_URL + "capsule/top";
	public static final String TOP_FRIENDS = BASE_URL + "friend/top";
	public static final String SHARE_PHOTO = BASE_URL + "photo/share";
	public static final String FETCHING_UPLOAD_PHOTO_URL = BASE_URL + "photo/upload";
	public static final String GET_NOTIFICATION_URL = BASE_URL + "notification";
	public static final String CLEAR_NOTIFICATION_URL = BASE_URL + "notification/clear";

	// JSON body keys; the user info ones are also preference keys.
	public static final String PASSWORD = "password";
	public static final String PASSWORD_AGAIN = "passwordAgain";
	/**
	 * Also the preference key GcmManager stores the registration id under.
	 */
	public static final String GCM_REGID = "gcmRegId";
	public static final String PHONE = "phone";
	public static final String COUNTRY_CODE = "countryCode";
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String EMAIL = "email";
	public static final String LOCATION = "location";
	public static final String PROFILE_URL = "profileUrl";
	public static final String CAPSULE_NAME = "capsuleName";
	public static final String CAPSULE_DESC = "description";

	/**
	 * Used as the initial timeout, in milliseconds, of the Volley retry policies: 30000 ms is 30 s
	 * per attempt.
	 */
	public static final int MY_SOCKET_TIMEOUT_MS = 30000;
}
