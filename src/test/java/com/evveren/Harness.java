package com.evveren;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evveren.app.CapsuleApplication;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests: the backend stand-in, started once for the run and named by the
 * "capsule.base.url" setting that DataHolder reads, calls to it as another phone would make them,
 * and waits for the app's background answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

	/**
	 * Started once when the class is first loaded, before any test, so the URL property is set
	 * before the app reads it. All test classes share it.
	 */
	protected static final BackendServer backend = startBackend();
	private static int users;

	private static BackendServer startBackend() {
		// Port 0 lets the system pick any free port.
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
		// Synchronized so each call gets its own counter value. With users 1, this gives
		// 5550000007 plus nanoTime % 7. Steps of 7 keep numbers apart while that remainder stays
		// within 0..6.
		return String.valueOf(5550000000L + (++users) * 7 + System.nanoTime() % 7);
	}

	/** Registers a verified user on the backend and holds its token as the app would after login. */
	protected static String logIn(String firstName) {
		String token = backend.addUser(newPhone(), "secret", firstName, true);
		// Token and verified flag are set in the app the way a finished login leaves them.
		app().setAccessToken(token);
		app().setPhoneVerified(true);
		app().disableHelp();
		return token;
	}

	/** Runs the main looper until the condition holds, as answers arrive from other threads. */
	protected static void await(BooleanSupplier condition) {
		// Gives up after 20 seconds by failing the test.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Idling runs callbacks posted to the main thread. The sleep gives other threads time
			// to progress.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle so work posted alongside the condition runs before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// setup() takes the activity to resumed. Idling then runs what it posted while starting.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	protected static Intent nextStarted(Activity activity) {
		// Each call consumes one started intent and returns null once none are left.
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static <T extends View> T view(Activity activity, int id) {
		return activity.findViewById(id);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Calls the backend stand-in as the holder of token (null: no one), as another phone would. */
	protected static JSONObject api(String method, String path, String token, String json) throws Exception {
		// A null json sends no body and no Content-Type.
		return send(method, backend.baseUrl() + path, token, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Uploads a new PNG photo into the capsule, or to the friend, of that id (null: into none) as
	 * the app's upload does; returns its id.
	 */
	protected static String upload(String token, String capsuleId) throws Exception {
		// A null capsule id sends an empty capsuleIds array.
		String url = api("POST", "photo/upload", token, "{\"capsuleIds\":[" + (capsuleId == null ? "" : "\"" + capsuleId + "\"")
				+ "],\"fileNames\":[\"p.png\"]}").getJSONArray("items").getJSONObject(0).getString("uploadUrl");
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		// The pixel varies per call, so each PNG's bytes differ.
		image.setRGB(1, 1, (int) System.nanoTime());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The boundary b0 must match the Content-Type header given to send below.
		body.write(("--b0\r\nContent-Disposition: form-data; name=\"video_file\"; filename=\"p.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.write(png.toByteArray());
		body.write("\r\n--b0--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		// Sent without a token, to the URL the backend handed out.
		return send("POST", url, null, "multipart/form-data; boundary=b0", body.toByteArray()).getString("id");
	}

	private static JSONObject send(String method, String url, String token, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("Authorization", token);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		// Any status other than 200 fails the test here, before the body is read.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
