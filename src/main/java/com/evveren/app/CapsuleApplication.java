/*
 * Application subclass that runs once per process. At startup it creates the shared Volley request
 * queue, opens the default SharedPreferences and loads four asset typefaces into the static Fonts
 * holder. Every other method is a setter or getter over those preferences: access token, phone
 * number, verification flag, profile fields, tutorial flags and a notification string. Each setter
 * commits synchronously. Other code can call getRequestQueue and read Fonts only after onCreate
 * has run.
 */
package com.evveren.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evveren.model.CapsuleUserInfo;
import com.evveren.model.DataHolder;

public class CapsuleApplication extends Application {

    public static final boolean DEBUG = true;
    /**
     * These are the preference keys for the token, the phone number and the verification flag.
     */
    private String ACESS_TOKEN = "token";
    private String PHONE_NUMBER = "phone_number";
    private String PHONE_VERIFICATION = "phone_verification";
    /**
     * The queue is static so other classes can reach it through getRequestQueue without holding
     * the Application instance.
     */
    private static RequestQueue mRequestQueue;
    private SharedPreferences capsulePreference;
    /**
     * Each setter replaces this field with a fresh editor before writing, so no edit carries over
     * from one call to the next.
     */
    private SharedPreferences.Editor capsulePreferenceEditor;
    /**
     * Every shouldShow getter defaults to true, so a tutorial shows until its setter stores false.
     */
    public static final String TUTO_CAMERA = "tut_camera";
    public static final String TUTO_RECENT = "tut_Recent";
    public static final String TUTO_CAPSULE = "tut_capsule";
    public static final String TUTO_GALLERY = "tut_Gallery";
    public static final String TUTO_CHILD_GALLERY = "tut_child_Gallery";
    public static final String TUTO_SEND_TO = "tut_send_to";
    public static final String TUTO_CAP_BROWSE = "tut_cap_browse";

    @Override
    public void onCreate() {
        super.onCreate();
        // The queue is built from the application context, so it does not keep any activity alive.
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        capsulePreference = PreferenceManager.getDefaultSharedPreferences(this);
        // The fonts are loaded here so the Fonts fields are set before any activity creates views
        // that read them.
        initializeFonts();
    }

    /**
     * This throws IllegalStateException if called before onCreate has created the queue.
     */
    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    /**
     * This wipes only the two named preference files; the default preferences holding the token,
     * profile and tutorial flags are left intact.
     */
    public void clearCache() {
        SharedPreferences mPrefs = getSharedPreferences("MessageCache", Context.MODE_PRIVATE);
        mPrefs.edit().clear().commit();
        SharedPreferences mPrefs2 = getSharedPreferences("mycapsulecache", Context.MODE_PRIVATE);
        mPrefs2.edit().clear().commit();
    }

    /**
     * commit writes to storage before returning, so getAccessToken sees the new value at once.
     */
    public void setAccessToken(String accsessToken) {
        capsulePreferenceEditor = capsulePreference.edit();
        capsulePreferenceEditor.putString(ACESS_TOKEN, accsessToken);
        capsulePreferenceEditor.commit();
    }

    /**
     * This returns null when no token was ever stored, whereas the phone number getter falls back
     * to an empty string.
     */
    public String getAccessToken() {
        return capsulePreference.getString(ACESS_TOKEN, null);
    }

    public void setUserPhoneNumber(String phoneNumber) {
        capsulePreferenceEditor = capsulePreference.edit();
        capsulePreferenceEditor.putString(PHONE_NUMBER, phoneNumber);
        capsulePreferenceEditor.commit();
    }

    public String getUserPhoneNumber() {
        return capsulePreference.getString(PHONE_NUMBER, "");
    }

    public void setPhoneVerified(boolean isPhoneverfied) {
        capsulePreferenceEditor = capsulePreference.edit();
        capsulePreferenceEditor.putBoolean(PHONE_VERIFICATION, isPhoneverfied);
        capsulePreferenceEditor.commit();
    }

    public boolean isAccountVerified() {
        // An install that never set the flag reads as unverified.
        return capsulePreference.getBoolean(PHONE_VERIFICATION, false);
    }

    /**
     * The five profile fields go under DataHolder keys, which getUserInfo reads back. A null field
     * is stored as a removal, so it later reads back as an empty string.
     */
    public void setCapsuleUserInfo(CapsuleUserInfo userInfo) {
        capsulePreferenceEditor = capsulePreference.edit();
        capsulePreferenceEditor.putString(DataHolder.EMAIL, userInfo.primaryEmail);
        capsulePreferenceEditor.putString(DataHolder.FIRST_NAME, userInfo.firstName);
        capsulePreferenceEditor.putString(DataHolder.LAST_NAME, userInfo.lastName);
        capsulePreferenceEditor.putString(DataHolder.LOCATION, userInfo.location);
        capsulePreferenceEditor.putString(DataHolder.PROFILE_URL, userInfo.profileUrl);
        capsulePreferenceEditor.commit();
    }

    /**
     * This builds a new object on each call, and any absent key yields an empty string.
     */
    public CapsuleUserInfo getUserInfo() {
        CapsuleUserInfo userInfo = new CapsuleUserInfo();
        userInfo.firstName = capsulePreference.getString(DataHolder.FIRST_NAME, "");
        userInfo.lastName = capsulePreference.getString(DataHolder.LAST_NAME, "");
        userInfo.location = capsulePreference.getString(DataHolder.LOCATION, "");
        userInfo.profileUrl = capsulePreference.getString(DataHolder.PROFILE_URL, "");
        userInfo.primaryEmail = capsulePreference.getString(DataHolder.EMAIL, "");
        return userInfo;
    }

    private void initializeFonts() {
        // Each typeface comes from a file in the assets folder and is wrapped with Typeface.create
        // in NORMAL style.
        Fonts.RALEWAY_BOLD = Typeface.create(Typeface.createFromAsset(getAssets(), "Raleway-Bold.ttf"), Typeface.NORMAL);
        Fonts.RALEWAY_MEDIUM = Typeface.create(Typeface.createFromAsset(getAssets(), "Raleway-Medium.ttf"), Typeface.NORMAL);
        Fonts.TITANIUM = Typeface.create(Typeface.createFromAsset(getAssets(), "TitilliumWeb-Light.ttf"), Typeface.NORMAL);
        Fonts.FONT_ICON = Typeface.create(Typeface.createFromAsset(getAssets(), "capsule-fonts.ttf"), Typeface.NORMAL);

    }

    /**
     * These fields are null until initializeFonts runs in onCreate.
     */
    public static final class Fonts {
        public static Typeface RALEWAY_BOLD;
        public static Typeface RALEWAY_MEDIUM;

        public static Typeface FONT_ICON;
        public static Typeface TITANIUM;
    }

    public void setCameraTutorial(boolean isShown) {
        capsulePreferenceEditor = capsulePreference.edit();
        capsulePreferenceEditor.putBoolean(TUTO_CAMERA, isShown);
        capsulePreferenceEditor.commit();
    }


    public boolean shouldShowCameraTuto() {
        return capsulePreference.getBoolean(TUTO_CAMERA, true);
    }

    public void setRecentTutorial(boolean isShown) {
        capsulePreferenceEditor = capsulePreference.edit();
        capsulePreferenceEditor.putBoolean(TUTO_RECENT, isShown);
        capsulePreferenceEditor.commit();
    }


    public boolean shouldShowRecentTuto() {
        return capsulePreference.getBoolean(TUTO_RECENT, true);
    }

    public void setMyCapsuleTutorial(boolean isShown) {
        capsulePreferenceEditor = capsulePreference.edit();
        capsulePreferenceEditor.putBoolean(TUTO_CAPSULE, isShown);
        capsulePreferenceEditor.commit();
    }


    public boolean shouldShowMycapsuleTuto() {
        return capsulePreference.getBoolean(TUTO_CAPSULE, true);
    }

    public void setGalleryTutorial(boolean isShown) {
        capsulePreferenceEditor = capsulePreference.edit();
        capsulePreferenceEditor.putBoolean(TUTO_GALLERY, isShown);
        capsulePreferenceEditor.commit();
    }


    public boolean shouldShowGalleryTuto() {
        return capsulePreference.getBoolean(TUTO_GALLERY, true);
    }

    public void setChildGalleryTutorial(boolean isShown) {
        capsulePreferenceEditor = capsulePreference.edit();
        capsulePreferenceEditor.putBoolean(TUTO_CHILD_GALLERY, isShown);
        capsulePreferenceEditor.commit();
    }


    public boolean shouldShowChildgaleryTuto() {
        return capsulePreference.getBoolean(TUTO_CHILD_GALLERY, true);
    }

    public void setSendtoTutorial(boolean isShown) {
        capsulePreferenceEditor = capsulePreference.edit();
        capsulePreferenceEditor.putBoolean(TUTO_SEND_TO, isShown);
        capsulePreferenceEditor.commit();
    }


    public boolean shouldShowSendtoTuto() {
        return capsulePreference.getBoolean(TUTO_SEND_TO, true);
    }

    public void setCapBrowseTutorial(boolean isShown) {
        capsulePreferenceEditor = capsulePreference.edit();
        capsulePreferenceEditor.putBoolean(TUTO_CAP_BROWSE, isShown);
        capsulePreferenceEditor.commit();
    }


    public boolean shouldShowCapBrowseTuto() {
        return capsulePreference.getBoolean(TUTO_CAP_BROWSE, true);
    }

    /**
     * This turns on six tutorial flags; the camera tutorial flag is not touched here or in
     * disableHelp.
     */
    public void enableHelp() {
        setRecentTutorial(true);
        setCapBrowseTutorial(true);
        setMyCapsuleTutorial(true);
        setSendtoTutorial(true);
        setGalleryTutorial(true);
        setChildGalleryTutorial(true);
    }

    public void disableHelp() {
        setRecentTutorial(false);
        setCapBrowseTutorial(false);
        setMyCapsuleTutorial(false);
        setSendtoTutorial(false);
        setGalleryTutorial(false);
        setChildGalleryTutorial(false);

    }

    /**
     * The notification is stored under the literal key "notif"; getUserNotification returns an
     * empty string when nothing was stored.
     */
    public void setUserNotification(String notification) {
        capsulePreferenceEditor = capsulePreference.edit();
        capsulePreferenceEditor.putString("notif", notification);
        capsulePreferenceEditor.commit();
    }

    public String getUserNotification() {
        return capsulePreference.getString("notif", "");

    }

}
