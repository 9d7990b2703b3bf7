/*
 * Tests the recent-feed grid of MainActivity, deleting from its long-press popup, and sending a
 * photo through SendToActivity. Data is seeded straight into the backend object and read back from
 * it. The seeding helpers lock the backend and draw ids from the shared counter ids.
 * Package-visible helpers are also used by other test classes. volleyThreads counts Volley
 * dispatcher threads to show that screens use the app's single queue. awaitAnswers waits on a
 * queue's in-flight set, which field reaches by reflection. drag synthesises a touch gesture and
 * then advances the main looper.
 */
package com.evveren;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.android.volley.RequestQueue;
import com.evveren.app.CapsuleApplication;
import com.evveren.fragment.RecentFragment;
import com.evveren.fragment.SendToFragment;
import com.evveren.model.RecentPhotos;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recent feed of MainActivity, deleting from its grid, sending a photo. */
public class PhotoTest extends Harness {

	/**
	 * A single counter serves photos, capsules and comments, so ids never collide across types. It
	 * is incremented before use (the first id is "1000001") and never reset between tests.
	 */
	private static long ids = 1_000_000;

	@Test
	public void feedLoadsCachesPagesAndRefreshes() throws Exception {
		String token = logIn("Ann");
		List<BackendServer.Photo> mine = new ArrayList<>();
		// Seventeen photos are more than the first page of 15, so two items are left for paging.
		for (int i = 0; i < 17; i++) {
			mine.add(addPhoto(token, "p" + i));
		}
		long threads = volleyThreads();
		RecentFragment feed = start(MainActivity.class, null).recentFragment;
		AdapterView<?> grid = feed.getView().findViewById(R.id.grid_view);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		assertEquals(15, grid.getAdapter().getCount());
		// the screens' requests go through the app's one queue, and the token is never logged
		assertEquals(threads, volleyThreads());
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg.contains(token));
		}
		// The feed is newest first: p16, the last one added, is at position 0.
		assertEquals(mine.get(16).id, item(grid, 0).id);
		// The first page is cached in the "MessageCache" preferences under the user's token.
		JSONObject cached = new JSONObject(app().getSharedPreferences("MessageCache", Context.MODE_PRIVATE).getString(token, "{}"));
		assertEquals(15, cached.getJSONArray("items").length());

		// Each drag scrolls upward. The loop allows up to six drags and stops as soon as all 17
		// are loaded.
		for (int i = 0; i < 6 && grid.getAdapter().getCount() < 17; i++) {
			drag(grid, 100, 400, 100, 20);
		}
		await(() -> grid.getAdapter().getCount() == 17);
		assertEquals(mine.get(0).id, item(grid, 16).id);
		drag(grid, 100, 400, 100, 20); // past the end: no cursor, no request

		BackendServer.Photo newest = addPhoto(token, "new");
		SwipeRefreshLayout swipe = feed.getView().findViewById(R.id.swipe_container);
		((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
		await(() -> newest.id.equals(item(grid, 0).id));
		// A refresh reloads only the first page of 15, even though 17 had been shown.
		assertEquals(15, grid.getAdapter().getCount());
		// paging resumes after the refresh, though the end had been reached before it
		for (int i = 0; i < 6 && grid.getAdapter().getCount() < 18; i++) {
			drag(grid, 100, 400, 100, 20);
		}
		// 18 is the 17 earlier photos plus the newest one.
		await(() -> grid.getAdapter().getCount() == 18);
	}

	@Test
	public void feedErrorScreenRetriesAndFallsBackToCache() throws Exception {
		String token = logIn("Bea");
		BackendServer.Photo photo = addPhoto(token, "");
		// Removing the user makes the backend reject the token, so the first load fails.
		BackendServer.User me = backend.usersByToken.remove(token);
		RecentFragment feed = start(MainActivity.class, null).recentFragment;
		View error = feed.getView().findViewById(R.id.layoutErrorLoading);
		AdapterView<?> grid = feed.getView().findViewById(R.id.grid_view);
		await(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("Error in Loading", ((TextView) feed.getView().findViewById(R.id.txtErrorLoading)).getText().toString());

		backend.usersByToken.put(token, me);
		// Clicking the error layout retries the load, this time with the user restored.
		error.performClick();
		await(() -> grid.getVisibility() == View.VISIBLE);
		assertEquals(photo.id, item(grid, 0).id);

		// offline again: the cached feed is shown instead of the error screen
		backend.usersByToken.remove(token);
		RecentFragment again = start(MainActivity.class, null).recentFragment;
		// Waits on the fragment's own queue, so the failed answer is delivered before the user is
		// restored below.
		awaitAnswers(field(again, "mVolleyQueue"));
		backend.usersByToken.put(token, me);
		// The error layout stays hidden because the feed cached by the earlier successful load is
		// shown.
		assertEquals(View.GONE, again.getView().findViewById(R.id.layoutErrorLoading).getVisibility());
		assertEquals(photo.id, item(again.getView().findViewById(R.id.grid_view), 0).id);
	}

	@Test
	public void deleteFromGridOnlyForOwnPhotos() {
		String friend = backend.addUser(newPhone(), "secret", "Cid", true);
		String token = logIn("Cat");
		BackendServer.Photo keep = addPhoto(token, "");
		BackendServer.Photo gone = addPhoto(token, "");
		BackendServer.Photo shared = addPhoto(friend, "");
		// Cat gets the friend's photo in her feed without owning it.
		shared.sharedWith.add(user(token).id);
		MainActivity main = start(MainActivity.class, null);
		AdapterView<?> grid = main.recentFragment.getView().findViewById(R.id.grid_view);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);

		// Position 0 is the friend's photo, the last one added; its popup hides the delete (OK)
		// button.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		assertEquals(View.GONE, popup(R.id.btnOk).getVisibility());
		// Position 1 is Cat's own photo "gone". OK and then Yes in the confirmation dialog delete
		// it.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		popup(R.id.btnOk).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		await(() -> grid.getAdapter().getCount() == 2);
		assertEquals("Successfully deleted Photo", ShadowToast.getTextOfLatestToast());
		assertFalse(backend.photos.containsKey(gone.id));
		assertTrue(backend.photos.containsKey(keep.id));
	}

	@Test
	public void sendPhotoToCapsuleAndFriend() {
		String friend = backend.addUser(newPhone(), "secret", "Dee", true);
		String token = logIn("Dan");
		// Dee is a member of Cat's... of Dan's capsule "Trip", the one capsule the send screen
		// lists.
		BackendServer.Capsule trip = addCapsule(token, "Trip", user(friend).id);
		BackendServer.Photo photo = addPhoto(token, "");
		MainActivity main = start(MainActivity.class, null);
		AdapterView<?> grid = main.recentFragment.getView().findViewById(R.id.grid_view);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		popup(R.id.btnSend).performClick();
		Intent next = nextStarted(main);
		// The popup's send button starts the next screen with a bundle marking the share as coming
		// from the feed.
		assertEquals(SendToFragment.SEND_PHOTO_FROM_FEED, next.getBundleExtra("bundle").getInt(SendToFragment.SHARE_ACTION));

		SendToActivity send = start(SendToActivity.class, next);
		LinearLayout capsules = view(send, R.id.capsuleHolderLayout);
		LinearLayout friends = view(send, R.id.friendHolderLayout);
		await(() -> capsules.getChildCount() == 1 && friends.getChildCount() == 1);
		// One capsule and one friend are picked before uploading; the screen finishes once the
		// share succeeds.
		capsules.getChildAt(0).performClick();
		friends.getChildAt(0).performClick();
		view(send, R.id.btnUpload).performClick();
		await(send::isFinishing);
		assertEquals("Photo shared", ShadowToast.getTextOfLatestToast());
		assertTrue(photo.capsuleIds.contains(trip.id));
		assertTrue(photo.sharedWith.contains(user(friend).id));
	}

	@Test
	public void sendToWaitsForCapsulesKeepsCachedPicksAndShowsOnlyOwnFriends() throws Exception {
		String friend = backend.addUser(newPhone(), "secret", "Eve", true);
		String token = logIn("Eli");
		addCapsule(token, "Trip", user(friend).id);
		BackendServer.Photo photo = addPhoto(token, "");
		// The send screen is started directly with the arguments the feed would pass.
		Intent intent = new Intent(app(), SendToActivity.class).putExtra("bundle", sendArgs(photo.id));
		long threads = volleyThreads();
		synchronized (backend) { // no answer yet: "More" before the capsules arrive
			SendToActivity first = start(SendToActivity.class, intent);
			// "More" is clicked while the capsule request is still held by the lock, so it runs
			// with no capsules loaded.
			view(first, R.id.txtMore).performClick();
		}
		awaitAnswers(CapsuleApplication.getRequestQueue());
		assertEquals(threads, volleyThreads());

		// a cached friend picked before the answer stays picked when the answer rebuilds the row
		SendToActivity send;
		synchronized (backend) {
			// The friend row exists before any answer, so it comes from the cache; it is picked
			// while the fetch is still held back.
			send = start(SendToActivity.class, intent);
			((LinearLayout) view(send, R.id.friendHolderLayout)).getChildAt(0).performClick();
		}
		awaitAnswers(CapsuleApplication.getRequestQueue());
		LinearLayout friends = view(send, R.id.friendHolderLayout);
		// The pick survives the answer rebuilding the friend rows.
		assertEquals(send.getString(R.string.font_icon_selected), text(friends.getChildAt(0), R.id.fontIconCapsule));
		view(send, R.id.btnUpload).performClick();
		await(send::isFinishing);
		assertTrue(photo.sharedWith.contains(user(friend).id));

		// another account on the phone doesn't see Eli's friends
		logIn("Fay");
		SendToActivity other = start(SendToActivity.class, intent);
		awaitAnswers(CapsuleApplication.getRequestQueue());
		// Fay has no friends of her own, so no friend rows appear; the friends cached for Eli on
		// this phone are not shown to her.
		assertEquals(0, ((LinearLayout) view(other, R.id.friendHolderLayout)).getChildCount());
	}

	// ---- helpers, also used by ViewerTest ----

	private static Bundle sendArgs(String photoId) {
		Bundle args = new Bundle();
		args.putString("photoId", photoId);
		args.putInt(SendToFragment.SHARE_ACTION, SendToFragment.SEND_PHOTO_FROM_FEED);
		return args;
	}

	/** The live dispatcher threads of all Volley queues. */
	static long volleyThreads() {
		// Scans every live thread in the JVM, so threads of queues built by any screen are counted
		// too.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	static BackendServer.User user(String token) {
		return backend.usersByToken.get(token);
	}

	/** A photo (a small JPEG) uploaded now by the token's user. */
	static BackendServer.Photo addPhoto(String token, String caption) {
		synchronized (backend) {
			BackendServer.Photo p = new BackendServer.Photo();
			p.id = String.valueOf(++ids);
			p.ownerId = user(token).id;
			p.caption = caption;
			// Upload time is now, so photos added later sort as newer in the feed.
			p.uploaded = System.currentTimeMillis();
			p.bytes = jpeg();
			backend.photos.put(p.id, p);
			return p;
		}
	}

	/** A capsule of the token's user with the given members. */
	static BackendServer.Capsule addCapsule(String token, String name, String... memberIds) {
		synchronized (backend) {
			BackendServer.Capsule c = new BackendServer.Capsule();
			c.id = String.valueOf(++ids);
			c.name = name;
			c.ownerId = user(token).id;
			// The share code is derived from the id, so it is unique whenever the id is.
			c.shareCode = "S" + c.id;
			c.created = c.updated = System.currentTimeMillis();
			c.members.addAll(List.of(memberIds));
			backend.capsules.put(c.id, c);
			return c;
		}
	}

	static BackendServer.Comment addComment(BackendServer.Photo photo, String token, String text) {
		synchronized (backend) {
			BackendServer.Comment c = new BackendServer.Comment();
			c.id = String.valueOf(++ids);
			c.userId = user(token).id;
			c.text = text;
			c.date = System.currentTimeMillis();
			// The comment is appended to the photo's list, after any existing ones.
			photo.comments.add(c);
			return c;
		}
	}

	/** A finger moved from (x0, y0) to (x1, y1) over the view, as a scroll or swipe. */
	static void drag(View view, float x0, float y0, float x1, float y1) {
		// Ten moves 20 ms apart run between the press and the release at 220 ms. For example, y
		// from 400 to 20 moves 38 px per step.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
		// One second of main-looper time lets scrolling settle and any load it starts be posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static RecentPhotos item(AdapterView<?> grid, int position) {
		return (RecentPhotos) grid.getAdapter().getItem(position);
	}

	static View popup(int id) {
		return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** Waits until every request of the queue got its answer or error delivered. */
	static void awaitAnswers(RequestQueue queue) throws Exception {
		// mCurrentRequests is Volley's private set of requests that have been added but not yet
		// finished.
		Set<?> current = field(queue, "mCurrentRequests");
		await(() -> {
			// Volley locks on this set when it changes it, so the check takes the same lock.
			synchronized (current) {
				return current.isEmpty();
			}
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// Walks up the superclass chain, so fields declared in a parent class are found as well.
		for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// Once the class with no superclass (Object) has been searched without success,
				// the lookup gives up with the original exception.
				if (type.getSuperclass() == null) throw e;
			}
		}
	}

	private static byte[] jpeg() {
		try {
			BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
			// A 40 by 30 RGB image with one red pixel, encoded as JPEG, gives each photo real
			// image bytes.
			image.setRGB(5, 5, 0xff0000);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			// Encoding failures surface as AssertionError, so callers need not declare checked
			// exceptions.
			throw new AssertionError(e);
		}
	}
}
