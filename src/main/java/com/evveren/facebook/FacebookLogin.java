package com.evveren.facebook;

import android.app.Activity;

/**
 * This activity has no body.
 */
public class FacebookLogin extends Activity {
}
