/*
 * Drives the app's notification features under Robolectric against the shared backend object. A
 * second user, Bob, is created by bobShares and shares a capsule and a photo, so the backend holds
 * notices for the logged-in user. The tests then check the recent-page badge, the notification
 * list, pushes delivered through the GCM receiver and service, and the marking of groups as read.
 * The helpers group and isRead scan the backend's notices under its lock, matching on the user id
 * that me resolves from a token. push, runService and tap run in that order: push broadcasts a
 * receive intent, runService runs the service the broadcast started, and tap fires the posted
 * notification's content intent to learn which activity it opens.
 */
package com.evveren;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evveren.adapter.NotificationAdapter;
import com.evveren.app.AppController;
import com.evveren.app.CapsuleApplication;
import com.evveren.gcm.GCMIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notifications: the unread badge on the recent page, the notification list, push messages
 * and marking a group read when its photo or capsule is opened. Notifications come from a second
 * user acting through the backend stand-in.
 */
public class NotificationTest extends Harness {

	@Test
	public void recentPageBadgeShowsUnreadCount() throws Exception {
		String token = logIn("Ann");
		bobShares(token);
		// bobShares leaves Ann one capsule notice and one photo notice. Marking the capsule group
		// read leaves the photo notice as the only unread one, which is why the badge is expected
		// to read "1".
		api("POST", "notification/" + group(token, "capsule") + "/read", token, "{}");
		MainActivity main = start(MainActivity.class, null);
		TextView badge = main.recentFragment.txtNotificationCount;
		// The badge is filled in after the screen starts, so its text is read only once it has
		// become visible.
		await(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		assertTrue(app().getUserNotification().contains("shared a photo with you"));
	}

	@Test
	public void notificationListShowsCacheRefreshesClearsAndOpensByType() throws Exception {
		String token = logIn("Ann");
		String[] bob = bobShares(token);
		// A second capsule, "Old", is shared and its notice marked read before MainActivity loads.
		// The cached list therefore holds three items: Old, the photo notice (which has no capsule
		// name) and Trip.
		String old = api("POST", "capsule", bob[0], "{\"capsuleName\":\"Old\"}").getString("id");
		api("POST", "capsule/" + old + "/share", bob[0], "{\"ids\":[\"" + me(token) + "\"]}");
		api("POST", "notification/" + group(token, "capsule", old) + "/read", token, "{}");
		MainActivity main = start(MainActivity.class, null);
		// MainActivity fills the notification cache; the list screen started later must show this
		// copy.
		await(() -> !app().getUserNotification().isEmpty());
		// The recent page's back button starts the notification list. The intent it sends is kept
		// and reused to start that screen below.
		main.recentFragment.getView().findViewById(R.id.btnBack).performClick();
		Intent open = nextStarted(main);
		// "Later" is shared only after the cache was taken, so it can appear only after a refresh.
		// This proves that the first listing came from the cache.
		String later = api("POST", "capsule", bob[0], "{\"capsuleName\":\"Later\"}").getString("id");
		api("POST", "capsule/" + later + "/share", bob[0], "{\"ids\":[\"" + me(token) + "\"]}");

		NotificationListActivity list = start(NotificationListActivity.class, open);
		// The empty middle entry is the photo notice, whose capsule name is blank.
		assertEquals("[Old, , Trip]", names(list)); // the cached copy, no fetch
		// group returns 0 once Old's notice is gone from the backend, so this waits for opening
		// the list to delete read notices.
		await(() -> group(token, "capsule", old) == 0); // read ones cleared on open
		list.onRefresh();
		// After the refresh, Old is absent because it was cleared, and the newer Later notice
		// leads the list.
		await(() -> names(list).startsWith("[Later"));
		assertEquals("[Later, , Trip]", names(list));

		ListView listView = view(list, R.id.notificationListView);
		// Row 2 is Trip's capsule notice and row 1 the photo notice; each notice type gets its own
		// font icon.
		assertEquals(list.getString(R.string.font_icon_capsule), icon(listView, 2));
		assertEquals(list.getString(R.string.font_icon_smile), icon(listView, 1));
		click(listView, 2);
		Intent capsule = nextStarted(list);
		assertEquals(CapsuleBrowseActivity.class.getName(), capsule.getComponent().getClassName());
		assertEquals(bob[1], capsule.getStringExtra("id"));
		assertEquals("Trip", capsule.getStringExtra("name"));
		assertTrue(capsule.getBooleanExtra("notif", false));
		assertEquals(group(token, "capsule", bob[1]), capsule.getIntExtra("groupId", 0));
		// Besides starting the capsule screen, the click flags the adapter's item as read.
		assertTrue(((NotificationAdapter) listView.getAdapter()).getItem(2).isRead);
		click(listView, 1);
		Intent photo = nextStarted(list);
		assertEquals(QuickCommentViewActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals(bob[2], photo.getStringExtra("photoId"));
		assertEquals(group(token, "photo"), photo.getIntExtra("groupId", 0));
	}

	@Test
	public void emptyNotificationListSaysSo() {
		logIn("Ann");
		NotificationListActivity fetched = start(NotificationListActivity.class, null);
		await(() -> view(fetched, R.id.layoutErrorLoading).getVisibility() == View.VISIBLE);
		assertEquals("No Notification", text(fetched, R.id.txtErrorLoading));
		app().setUserNotification("{\"items\":[]}");
		NotificationListActivity cached = start(NotificationListActivity.class, null);
		assertEquals("No Notification", text(cached, R.id.txtErrorLoading));
	}

	@Test
	public void pushPostsNotificationWhoseTapOpensPhotoOrCapsuleAndMarksItsGroupRead() throws Exception {
		String token = logIn("Ann");
		String[] bob = bobShares(token);
		int photoGroup = group(token, "photo"), capsuleGroup = group(token, "capsule");
		// -1 is a value the app never writes as a count, so the awaits below pass only once
		// opening a screen stores a fresh count. The count goes to 1 after the photo group is read
		// (the capsule is still unread) and to 0 after the capsule group.
		AppController.notificationCount = -1;
		// The push carries the groupId, and push looks the notification up under that same id.
		Notification shared = push(new JSONObject().put("type", "photo").put("title", "Bob shared a photo with you")
				.put("groupId", photoGroup).put("photoId", bob[2]), photoGroup);
		assertEquals("Bob shared a photo with you", shadowOf(shared).getContentTitle().toString());
		Intent photo = tap(shared);
		assertEquals(QuickCommentViewActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals(bob[2], photo.getStringExtra("photoId"));
		assertEquals(photoGroup, photo.getIntExtra("groupId", 0));
		QuickCommentViewActivity quick = start(QuickCommentViewActivity.class, photo);
		await(() -> AppController.notificationCount == 1
				&& view(quick, R.id.layoutLoading).getVisibility() == View.GONE);
		// Opening the photo marks only its own group read; the capsule group stays unread until
		// its screen opens.
		assertTrue(isRead(token, photoGroup));
		assertFalse(isRead(token, capsuleGroup));
		assertTrue(quick.getSupportFragmentManager().findFragmentById(R.id.imageHolder) != null);

		Intent capsule = tap(push(new JSONObject().put("type", "capsule").put("title", "Bob shared a capsule")
				.put("groupId", capsuleGroup).put("capsuleId", bob[1]).put("capsuleName", "Trip"), capsuleGroup));
		assertEquals(CapsuleBrowseActivity.class.getName(), capsule.getComponent().getClassName());
		assertEquals(bob[1], capsule.getStringExtra("id"));
		assertEquals("Trip", capsule.getStringExtra("name"));
		assertTrue(capsule.getBooleanExtra("notif", false));
		assertEquals(capsuleGroup, capsule.getIntExtra("groupId", 0));
		start(CapsuleBrowseActivity.class, capsule);
		await(() -> AppController.notificationCount == 0);
		assertTrue(isRead(token, capsuleGroup));
	}

	@Test
	public void pushWhenLoggedOutOpensWelcomeAndDeletedMessagesAreSkipped() throws Exception {
		// No one is logged in in this test, so tapping the notification is expected to open
		// SplashActivity rather than the photo.
		JSONObject message = new JSONObject().put("type", "like").put("title", "Bob liked your photo")
				.put("groupId", 5).put("photoId", "42");
		Intent tap = tap(push(message, 5));
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
		// Clearing earlier notifications lets the null checks below see only what the next
		// broadcasts post.
		notifications().cancelAll();
		// JSONObject.put changes message itself, so from here on groupId is 6 for this broadcast
		// and for the bare one below. A message typed "deleted_messages" must post nothing under
		// id 6.
		Intent deleted = received(message.put("groupId", 6)).putExtra("message_type", "deleted_messages");
		app().sendBroadcast(deleted);
		runService();
		assertNull(shadowOf(notifications()).getNotification(6));
		// a data message without its "message" extra shows nothing, and the service still ends
		Intent bare = received(message).putExtra("from", "42");
		bare.removeExtra("message");
		app().sendBroadcast(bare);
		runService();
		assertNull(shadowOf(notifications()).getNotification(6));
	}

	@Test
	public void openingAMissingPhotoSaysErrorLoading() throws Exception {
		String token = logIn("Ann");
		String[] bob = bobShares(token);
		int photoGroup = group(token, "photo");
		// Bob deletes the photo before Ann opens it, so fetching it fails.
		api("DELETE", "photo/" + bob[2], bob[0], null);
		Intent open = new Intent(app(), QuickCommentViewActivity.class).putExtra("photoId", bob[2])
				.putExtra("groupId", photoGroup);
		QuickCommentViewActivity quick = start(QuickCommentViewActivity.class, open);
		// The loading layout's second child holds the status text that switches to "Error
		// Loading".
		TextView loading = (TextView) ((ViewGroup) view(quick, R.id.layoutLoading)).getChildAt(1);
		// The group is still marked read even though the photo could not be loaded.
		await(() -> loading.getText().toString().equals("Error Loading") && isRead(token, photoGroup));
	}

	@Test
	public void photoArrivingAfterItsScreenStoppedOrWasLeftNeitherCrashesNorLeaksAQueue() throws Exception {
		String token = logIn("Ann");
		String[] bob = bobShares(token);
		int photoGroup = group(token, "photo");
		Intent open = new Intent(app(), QuickCommentViewActivity.class).putExtra("photoId", bob[2]).putExtra("groupId", photoGroup);
		// Baseline count of dispatcher threads; a screen that built its own queue would raise it.
		long dispatchers = PhotoTest.volleyThreads();
		ActivityController<QuickCommentViewActivity> stopped;
		synchronized (backend) { // the backend answers once one screen is stopped and another left
			// The first screen is stopped but kept for restarting later; the second is destroyed
			// before any answer arrives.
			stopped = Robolectric.buildActivity(QuickCommentViewActivity.class, open).setup().pause().stop();
			Robolectric.buildActivity(QuickCommentViewActivity.class, open).setup().pause().stop().destroy();
		}
		assertEquals(dispatchers, PhotoTest.volleyThreads()); // both went through the app's one queue
		// Waits until both requests, held back by the lock above, have been answered.
		PhotoTest.awaitAnswers(CapsuleApplication.getRequestQueue());
		assertTrue(isRead(token, photoGroup));
		// Restarting the stopped screen shows the photo that arrived while it was stopped.
		stopped.start().resume();
		assertTrue(stopped.get().getSupportFragmentManager().findFragmentById(R.id.imageHolder) != null);
	}

	// ---- helpers ----

	/** Bob, a second user, shares capsule "Trip" and then a photo with the user of token: {bob's token, capsule id, photo id}. */
	private static String[] bobShares(String token) throws Exception {
		String bob = backend.addUser(newPhone(), "secret", "Bob", true);
		String capsuleId = api("POST", "capsule", bob, "{\"capsuleName\":\"Trip\"}").getString("id");
		api("POST", "capsule/" + capsuleId + "/share", bob, "{\"ids\":[\"" + me(token) + "\"]}");
		// The photo is uploaded by Bob with Ann's id as recipient, giving Ann a notice of type
		// "photo".
		String photoId = upload(bob, me(token));
		return new String[] { bob, capsuleId, photoId };
	}

	private static String me(String token) {
		// Maps a session token to the backend user id that notices are stored under.
		return backend.usersByToken.get(token).id;
	}

	/** The group of the user's first notification of type (about capsuleId, if given); 0 if none. */
	private static int group(String token, String type, String... capsuleId) {
		// The lock keeps the scan from running while the backend changes its notice list.
		synchronized (backend) {
			for (BackendServer.Notice n : backend.notifications) {
				// Only the first optional capsuleId is used. Without one, the first notice of the
				// type matches, whichever capsule it is about.
				if (n.userId.equals(me(token)) && n.type.equals(type)
						&& (capsuleId.length == 0 || capsuleId[0].equals(n.capsuleId))) return n.groupId;
			}
		}
		// 0 also means the notice has been deleted, which the list test uses to detect clearing.
		return 0;
	}

	private static boolean isRead(String token, int groupId) {
		synchronized (backend) {
			for (BackendServer.Notice n : backend.notifications) {
				// The first notice of the group decides; notices of other users with the same
				// group id are skipped.
				if (n.userId.equals(me(token)) && n.groupId == groupId) return n.read;
			}
		}
		// A group that no longer exists also gives false, so this cannot tell a deleted notice
		// from an unread one.
		return false;
	}

	/** The capsule names of the list's items, in order. */
	private static String names(NotificationListActivity list) {
		ListView listView = view(list, R.id.notificationListView);
		StringBuilder names = new StringBuilder();
		// The null check yields "[]" before the adapter is set. For example, items Old, the photo
		// notice and Trip give "[Old, , Trip]".
		for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
			names.append(i == 0 ? "" : ", ").append(((NotificationAdapter) listView.getAdapter()).getItem(i).capsuleName);
		}
		return "[" + names + "]";
	}

	private static String icon(ListView listView, int position) {
		// Builds a fresh row through the adapter rather than reading a laid-out child, so it works
		// for rows not on screen.
		View row = listView.getAdapter().getView(position, null, listView);
		return ((TextView) row.findViewById(R.id.fontIcon)).getText().toString();
	}

	private static void click(ListView listView, int position) {
		// The position is passed as both the position and the row id.
		listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
	}

	/** The intent a device gets from Google's push service for message. */
	private static Intent received(JSONObject message) {
		// The broadcast is limited to the app's own package, and the JSON travels as a string in
		// the "message" extra.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
				.putExtra("message", message.toString());
	}

	/** Delivers message to the app's receiver, runs the service it starts and returns the posted notification. */
	private static Notification push(JSONObject message, int id) {
		app().sendBroadcast(received(message));
		runService();
		// The id must be the one the service posted under; the tests pass the message's groupId.
		return shadowOf(notifications()).getNotification(id);
	}

	private static void runService() {
		// Lets pending work run so the broadcast reaches its receiver before the started service
		// is looked up.
		await(() -> true);
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Creates the service and delivers the intent with flags 0 and start id 1.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		await(() -> shadowOf(service).isStoppedBySelf());
		// After the service stops itself, the most recent wake lock must have been released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Taps the notification: sends its content intent and returns the activity intent it started. */
	private static Intent tap(Notification notification) throws Exception {
		notification.contentIntent.send();
		// Lets the sent intent be processed before the started activity is read back.
		await(() -> true);
		return shadowOf(app()).getNextStartedActivity();
	}
}
