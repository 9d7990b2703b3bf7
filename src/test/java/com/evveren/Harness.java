package com.evveren;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evveren.app.CapsuleApplication;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests: the backend stand-in, started once for the run and named by the
 * "capsule.base.url" setting that DataHolder reads, and waits for the app's background answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

	protected static final BackendServer backend = startBackend();
	private static int users;

	private static BackendServer startBackend() {
		BackendServer server = BackendServer.start(0);
		System.setProperty("capsule.base.url", server.baseUrl());
		HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
		return server;
	}

	protected static CapsuleApplication app() {
		return (CapsuleApplication) RuntimeEnvironment.getApplication();
	}

	/** A new phone number for each call, so tests don't share accounts on the backend. */
	protected static synchronized String newPhone() {
		return String.valueOf(5550000000L + (++users) * 7 + System.nanoTime() % 7);
	}

	/** Registers a verified user on the backend and holds its token as the app would after login. */
	protected static String logIn(String firstName) {
		String token = backend.addUser(newPhone(), "secret", firstName, true);
		app().setAccessToken(token);
		app().setPhoneVerified(true);
		app().disableHelp();
		return token;
	}

	/** Runs the main looper until the condition holds, as answers arrive from other threads. */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static <T extends View> T view(Activity activity, int id) {
		return activity.findViewById(id);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
