/*
 * Drives the gallery, upload and share-in screens under Robolectric, against a fake media store
 * and the backend server from Harness. MediaProvider is registered fresh before each test under
 * the media store's authority. It holds the rows that photo() inserts over real JPEG files under
 * DCIM/<bucket>, and answers the album, album-photo and single-row queries the screens make.
 * Gallery tests click through the grids and check the intents handed on. Upload tests create
 * capsules directly in the backend's maps, run RemotePostService and check the photos,
 * notification 99 and finish broadcasts it leaves. Share-in tests feed ACTION_SEND intents to
 * ActionSendActivity and check the file paths it passes on.
 */
package com.evveren;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evveren.model.PhotoUpload;
import com.evveren.upload.RemotePostService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gallery, upload and share-in: device albums, picking photos with a caption, the upload to
 * capsules and photos shared from other apps.
 */
public class GalleryTest extends Harness {

	/**
	 * Stands in for the phone's media store: image rows over real files, answering the two
	 * queries the gallery makes as a device's MediaProvider does (one newest row per bucket, buckets
	 * by their newest photo; one bucket's photos newest first), and single rows by URI.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Inserted rows in insertion order; a row's _ID is its position plus one, and every row
		 * needs DATE_TAKEN because query sorts all rows by it.
		 */
		final List<ContentValues> rows = new ArrayList<>();
		/**
		 * Cursors returned for the album query, kept so a test can check that the gallery closed
		 * them.
		 */
		final List<Cursor> bucketCursors = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids start at 1: the first insert stores _ID 1 and returns .../media/1, which is what
			// the four-segment lookup in query compares against.
			values.put(MediaStore.Images.Media._ID, rows.size() + 1);
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The album query is recognised only by this exact selection string; any other
			// selection on a shorter path is taken as one bucket's photos, with the bucket id in
			// args[0].
			boolean byBucket = "1) GROUP BY 1,(2".equals(selection);
			List<ContentValues> hits = new ArrayList<>();
			Set<String> buckets = new HashSet<>();
			List<ContentValues> sorted = new ArrayList<>(rows);
			// Newest first: DATE_TAKEN is negated so the ascending comparator puts larger times
			// first, e.g. 500, 1000, 2000, 3000 come out as 3000, 2000, 1000, 500.
			sorted.sort(Comparator.comparingLong(r -> -r.getAsLong(MediaStore.Images.Media.DATE_TAKEN)));
			for (ContentValues row : sorted) {
				String bucket = row.getAsString(MediaStore.Images.Media.BUCKET_ID);
				// Three cases: a URI with four path segments (external/images/media/<id>) picks
				// the row whose _id matches; the album query keeps a row only the first time its
				// bucket is seen, which after the sort is that bucket's newest; otherwise the
				// row's bucket must equal args[0].
				if (uri.getPathSegments().size() == 4 ? uri.getLastPathSegment().equals(row.getAsString("_id"))
						: byBucket ? buckets.add(bucket) : bucket.equals(args[0])) {
					hits.add(row);
				}
			}
			// Only the requested columns are copied, and a column the row lacks comes back as
			// null, so a row inserted without DATA answers a DATA query with null.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : hits) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
				cursor.addRow(values);
			}
			if (byBucket) bucketCursors.add(cursor);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI is reported as JPEG, whatever it names.
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Rows are only ever added; delete and update throw.
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Fresh for each test, so row ids restart at 1.
	 */
	private MediaProvider media;

	/** An app's provider that answers without the media DATA column. */
	public static class PlainProvider extends MediaProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Only a DISPLAY_NAME column and no rows, whatever is asked; the 1 is the cursor's
			// initial capacity.
			return new MatrixCursor(new String[] { MediaStore.Images.Media.DISPLAY_NAME }, 1);
		}
	}

	@Before
	public void registerMediaStore() {
		// Registered under the media store's authority, so the app's queries and photo()'s inserts
		// on MediaStore URIs reach this provider.
		media = Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	private static File file(String bucket, String name) {
		// These paths match what photo() writes and stores in DATA, so assertions can compare them
		// as strings.
		return new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket + "/" + name);
	}

	/** Writes a real JPEG into the bucket's folder and registers it as the camera app would. */
	private Uri photo(String bucket, String name, long taken) throws Exception {
		File file = file(bucket, name);
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		// One red pixel in an 80 by 60 image; the upload test uses the width to tell whether the
		// pixels were turned.
		image.setRGB(10, 10, 0xff0000);
		ImageIO.write(image, "jpg", file);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		// The bucket id is the name's hashCode as a string, the same value album() passes, so the
		// album screen's query finds these rows.
		values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(bucket.hashCode()));
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
		values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
		return app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Builds the "params" extra GalleryPhotoActivity reads: the bucket id as photo() stored it,
	 * and the name shown as title.
	 */
	private static Bundle album(String bucket) {
		Bundle params = new Bundle();
		params.putString("id", String.valueOf(bucket.hashCode()));
		params.putString("name", bucket);
		return params;
	}

	@Test
	public void albumsShowCameraFirstThenNewestAndOpenTheirPhotos() throws Exception {
		// By newest photo the order would be Screenshots (3000), Downloads (2000), Camera (1000),
		// so the expected list checks that Camera is moved first and the rest stay newest-first.
		photo("Downloads", "d1.jpg", 500);
		photo("Camera", "c1.jpg", 1000);
		photo("Downloads", "d2.jpg", 2000);
		photo("Screenshots", "s1.jpg", 3000);
		GalleryActivity gallery = start(GalleryActivity.class, new Intent());
		GridView grid = view(gallery, R.id.capsuleListView);

		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(((TextView) grid.getChildAt(i).findViewById(R.id.txtCapsuleName)).getText().toString());
		}
		assertEquals(Arrays.asList("Camera", "Screenshots", "Downloads"), names);
		// The album cursor must be closed once the grid is filled.
		assertTrue(media.bucketCursors.get(0).isClosed());

		// Position 2 is Downloads in the order checked above.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent next = nextStarted(gallery);
		assertEquals(GalleryPhotoActivity.class.getName(), next.getComponent().getClassName());
		Bundle params = next.getBundleExtra("params");
		assertEquals(String.valueOf("Downloads".hashCode()), params.getString("id"));
		assertEquals("Downloads", params.getString("name"));
	}

	@Test
	public void pickedPhotosAndSavedCaptionGoToSendTo() throws Exception {
		photo("Camera", "c1.jpg", 1000);
		photo("Camera", "c2.jpg", 2000);
		photo("Camera", "c3.jpg", 3000);
		// d1 is newer than every Camera photo but lies in another bucket, so only three cells
		// appear.
		photo("Downloads", "d1.jpg", 4000);
		GalleryPhotoActivity gallery = start(GalleryPhotoActivity.class, new Intent().putExtra("params", album("Camera")));
		assertEquals("Camera", text(gallery, R.id.txtTttle));
		GridView grid = view(gallery, R.id.capsuleListView);
		View ok = view(gallery, R.id.btnOK);
		assertEquals(3, grid.getChildCount());
		// Item 0 is the newest photo, c3.
		assertEquals(file("Camera", "c3.jpg").getPath(), grid.getAdapter().getItem(0));
		assertEquals(View.GONE, ok.getVisibility());

		// Ticks c3, then ticks and unticks c1 (cell 2), leaving only c3 picked.
		grid.getChildAt(0).performClick();
		grid.getChildAt(2).performClick();
		grid.getChildAt(2).performClick();
		assertEquals(View.VISIBLE, ok.getVisibility());

		view(gallery, R.id.btnRight).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.textFieldPhone)).setText("Beach day");
		// The caption is kept only when saved with this button.
		dialog.findViewById(R.id.btnVerifyPhone).performClick();
		assertTrue(!dialog.isShowing());

		ok.performClick();
		Intent next = nextStarted(gallery);
		assertEquals(SendToActivity.class.getName(), next.getComponent().getClassName());
		Bundle bundle = next.getBundleExtra("bundle");
		assertEquals(Arrays.asList(file("Camera", "c3.jpg").getPath()), bundle.getStringArrayList("checkedList"));
		assertEquals("Beach day", bundle.getString("captions"));
		// After sending, OK is hidden again.
		assertEquals(View.GONE, ok.getVisibility());
	}

	@Test
	public void untickingAllHidesOkAndUnsavedCaptionIsDropped() throws Exception {
		photo("Camera", "c1.jpg", 1000);
		GalleryPhotoActivity gallery = start(GalleryPhotoActivity.class, new Intent().putExtra("params", album("Camera")));
		GridView grid = view(gallery, R.id.capsuleListView);
		View ok = view(gallery, R.id.btnOK);
		// Tick then untick the only photo: with nothing picked, OK hides.
		grid.getChildAt(0).performClick();
		grid.getChildAt(0).performClick();
		assertEquals(View.GONE, ok.getVisibility());

		grid.getChildAt(0).performClick();
		view(gallery, R.id.btnRight).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.textFieldPhone)).setText("Never saved");
		// Cancelling drops the typed caption, so the bundle carries an empty string.
		dialog.cancel();
		ok.performClick();
		Bundle bundle = nextStarted(gallery).getBundleExtra("bundle");
		assertEquals(Arrays.asList(file("Camera", "c1.jpg").getPath()), bundle.getStringArrayList("checkedList"));
		assertEquals("", bundle.getString("captions"));
	}

	/** A capsule of the logged-in user on the backend. */
	private static BackendServer.Capsule capsule(String token, String name) {
		BackendServer.Capsule capsule = new BackendServer.Capsule();
		// Changes the backend's maps while holding its monitor, the same monitor the concurrency
		// test holds to stall the backend's answers.
		synchronized (backend) {
			// nanoTime keeps ids unique when two capsules share a name.
			capsule.id = name + System.nanoTime();
			capsule.name = name;
			// The owner is the user logIn registered for this token, so SendTo lists the capsule
			// for that user.
			capsule.ownerId = backend.usersByToken.get(token).id;
			capsule.created = capsule.updated = System.currentTimeMillis();
			backend.capsules.put(capsule.id, capsule);
		}
		return capsule;
	}

	/** Opens SendTo with the picked files, ticks the listed capsule, taps upload and runs the service it starts. */
	private static RemotePostService upload(String caption, Runnable beforeUpload, String... files) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("checkedList", new ArrayList<>(Arrays.asList(files)));
		bundle.putString("captions", caption);
		SendToActivity sendTo = start(SendToActivity.class, new Intent().putExtra("bundle", bundle));
		LinearLayout capsules = view(sendTo, R.id.capsuleHolderLayout);
		// The capsule list arrives from the backend on another thread; a new user with one capsule
		// shows exactly one row.
		await(() -> capsules.getChildCount() == 1);
		capsules.getChildAt(0).performClick();
		// Runs after the capsule is ticked and before upload is tapped, so a test can change the
		// backend in between.
		beforeUpload.run();
		view(sendTo, R.id.btnUpload).performClick();
		assertEquals("Upload started", ShadowToast.getTextOfLatestToast());
		assertTrue(sendTo.isFinishing());

		// Robolectric only records the service start; the service is then built from that intent
		// and run here with startId 1.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(RemotePostService.class.getName(), started.getComponent().getClassName());
		ServiceController<RemotePostService> service = Robolectric.buildService(RemotePostService.class, started);
		return service.create().startCommand(0, 1).get();
	}

	private static Notification uploadedNotice() {
		// Notification id 99 is where the upload result is checked; null when none was posted.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99);
	}

	@Test
	public void uploadPutsPhotosInChosenCapsule() throws Exception {
		String token = logIn("Gina");
		BackendServer.Capsule trip = capsule(token, "Trip");
		photo("Camera", "c1.jpg", 1000);
		photo("Camera", "c2.jpg", 2000);
		// Orientation 6 is set on c2 only; after upload the tag must remain and the width stay 80,
		// so the pixels were not turned (turned, they would be 60 wide).
		ExifInterface exif = new ExifInterface(file("Camera", "c2.jpg").getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		RemotePostService service = upload("Beach day", () -> { },
				file("Camera", "c1.jpg").getPath(), file("Camera", "c2.jpg").getPath());
		// The service stops itself when all posts are done.
		await(() -> shadowOf(service).isStoppedBySelf());

		assertEquals(2, trip.photoIds.size());
		for (String id : trip.photoIds) {
			BackendServer.Photo photo = backend.photos.get(id);
			assertEquals("Beach day", photo.caption);
			assertEquals(80, ImageIO.read(new ByteArrayInputStream(photo.bytes)).getWidth());
		}
		// photoIds keeps the order the files were passed in, so index 1 is c2.
		ExifInterface uploaded = new ExifInterface(new ByteArrayInputStream(backend.photos.get(trip.photoIds.get(1)).bytes));
		assertEquals("6", uploaded.getAttribute(ExifInterface.TAG_ORIENTATION));
		assertEquals("2 Photo uploaded", uploadedNotice().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(shadowOf(app()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.evveren.upload.finish".equals(i.getAction())));
	}

	/** The intent AddFriendActivity starts: Camera files with the upload URLs into capsule c that the backend hands out. */
	private static Intent added(String token, BackendServer.Capsule c, String... names) throws Exception {
		// Asks the backend for one upload URL per name into capsule c, as another phone would;
		// items come back in the order of fileNames.
		JSONArray items = api("POST", "photo/upload", token, new JSONObject().put("capsuleIds", new JSONArray().put(c.id))
				.put("fileNames", new JSONArray(Arrays.asList(names))).toString()).getJSONArray("items");
		ArrayList<PhotoUpload> urls = new ArrayList<>();
		ArrayList<String> files = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			urls.add(new PhotoUpload());
			urls.get(i).uploadUrl = items.getJSONObject(i).getString("uploadUrl");
			files.add(file("Camera", names[i]).getPath());
		}
		Bundle extras = new Bundle();
		extras.putParcelableArrayList(RemotePostService.REMOTE_URL, urls);
		extras.putStringArrayList(RemotePostService.FILE_PATHS, files);
		extras.putString("fromAdd", "0");
		return new Intent(app(), RemotePostService.class).putExtras(extras);
	}

	/**
	 * Counts the upload finish broadcasts sent so far in this test.
	 */
	private static long finishBroadcasts() {
		return shadowOf(app()).getBroadcastIntents().stream().filter(i -> "com.evveren.upload.finish".equals(i.getAction())).count();
	}

	@Test
	public void uploadStartedDuringAnotherRunsAfterItAndRefusedPostsAreNoSuccess() throws Exception {
		String token = logIn("Gina");
		BackendServer.Capsule trip = capsule(token, "Trip"), party = capsule(token, "Party");
		photo("Camera", "c1.jpg", 1000);
		photo("Camera", "c2.jpg", 2000);
		photo("Camera", "c3.jpg", 3000);
		Intent toTrip = added(token, trip, "c1.jpg", "c2.jpg"), toParty = added(token, party, "c3.jpg");
		ServiceController<RemotePostService> service = Robolectric.buildService(RemotePostService.class, toTrip).create();
		PowerManager.WakeLock lock;
		synchronized (backend) { // the backend holds the first post until the second upload is started
			service.startCommand(0, 1);
			// The first start takes the wake lock; it must be released once both uploads end.
			lock = ShadowPowerManager.getLatestWakeLock();
			// Delivered while the first post is stalled, so it must run after that upload rather
			// than alongside it.
			service.withIntent(toParty).startCommand(0, 2);
		}
		await(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertEquals(2, trip.photoIds.size());
		assertEquals(1, party.photoIds.size());
		// Notification 99 shows the last upload's count, one photo for party, replacing the
		// earlier notice for two.
		assertEquals("1 Photo uploaded", uploadedNotice().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// One finish broadcast per upload.
		assertEquals(2, finishBroadcasts());
		assertFalse(lock.isHeld());

		// the backend refuses posts to URLs already used
		RemotePostService again = Robolectric.buildService(RemotePostService.class, toTrip).create().startCommand(0, 1).get();
		// Same URLs as the first run, which the backend has already used.
		await(() -> shadowOf(again).isStoppedBySelf());
		assertEquals(2, trip.photoIds.size());
		// Still two: the refused posts add no photos and send no finish broadcast.
		assertEquals(2, finishBroadcasts());
	}

	@Test
	public void refusedUploadUrlsShowErrorAndUploadNothing() throws Exception {
		String token = logIn("Gina");
		BackendServer.Capsule gone = capsule(token, "Gone");
		photo("Camera", "c1.jpg", 1000);
		upload("", () -> {
			synchronized (backend) {
				// Removed after SendTo listed and ticked it, so the request for upload URLs is
				// refused.
				backend.capsules.remove(gone.id);
			}
		}, file("Camera", "c1.jpg").getPath());
		// The error toast comes from a background answer, so it is awaited.
		await(() -> "Error in initiating upload".equals(ShadowToast.getTextOfLatestToast()));

		assertTrue(gone.photoIds.isEmpty());
		// No result notification is posted when the upload never started.
		assertNull(uploadedNotice());
	}

	@Test
	public void sharedPhotoWithTokenGoesToSendTo() throws Exception {
		logIn("Sam");
		Uri shared = photo("Camera", "c1.jpg", 1000);
		// The URI from the insert has four path segments, so the activity's lookup hits the
		// single-row case and gets the DATA path.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
		ActionSendActivity activity = start(ActionSendActivity.class, send);

		Intent next = nextStarted(activity);
		assertEquals(SendToActivity.class.getName(), next.getComponent().getClassName());
		Bundle bundle = next.getBundleExtra("bundle");
		assertEquals(Arrays.asList(file("Camera", "c1.jpg").getPath()), bundle.getStringArrayList("checkedList"));
		assertEquals("", bundle.getString("captions"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sharedPhotosWithoutTokenGoToLoginAndMissingStreamSendsNone() throws Exception {
		// No logIn here, so the app holds no token.
		ArrayList<Uri> shared = new ArrayList<>(Arrays.asList(photo("Camera", "c1.jpg", 1000), photo("Downloads", "d1.jpg", 500)));
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
		ActionSendActivity activity = start(ActionSendActivity.class, send);
		Intent next = nextStarted(activity);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The shared paths ride along in the login intent's bundle, in the order shared.
		assertEquals(Arrays.asList(file("Camera", "c1.jpg").getPath(), file("Downloads", "d1.jpg").getPath()),
				next.getBundleExtra("bundle").getStringArrayList("checkedList"));
		// after the login the dashboard hands them on to the send screen
		String phone = newPhone();
		// A verified user for the UI login; help is disabled so no help screen comes in between.
		backend.addUser(phone, "secret", "Sam", true);
		app().disableHelp();
		// Started with the intent ActionSendActivity sent, so it carries the bundle.
		LoginActivity login = start(LoginActivity.class, next);
		((TextView) view(login, R.id.textFieldEmail)).setText(phone);
		((TextView) view(login, R.id.textFieldPassword)).setText("secret");
		view(login, R.id.btnLogin).performClick();
		// The login answer arrives from the backend on another thread.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		MainActivity main = start(MainActivity.class, nextStarted(login));
		Intent sendTo = nextStarted(main);
		assertEquals(SendToActivity.class.getName(), sendTo.getComponent().getClassName());
		assertEquals(2, sendTo.getBundleExtra("bundle").getStringArrayList("checkedList").size());

		logIn("Sam");
		// No EXTRA_STREAM: an empty list still goes to SendTo.
		activity = start(ActionSendActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
		next = nextStarted(activity);
		assertEquals(SendToActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBundleExtra("bundle").getStringArrayList("checkedList").isEmpty());
	}

	@Test
	public void sharedItemsWithoutAMediaPathGoOnWithTheirOwnPath() throws Exception {
		logIn("Sam");
		Robolectric.setupContentProvider(PlainProvider.class, "plain");
		ContentValues noPath = new ContentValues();
		// DATE_TAKEN only, because the media provider sorts every row by it; DATA stays absent.
		noPath.put(MediaStore.Images.Media.DATE_TAKEN, 1L);
		// a file URI, a provider without the column, no such row, a row with no path
		ArrayList<Uri> shared = new ArrayList<>(Arrays.asList(Uri.fromFile(file("Camera", "c1.jpg")),
				Uri.parse("content://plain/images/1"), ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99),
				app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, noPath)));
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
		List<String> paths = new ArrayList<>();
		// Expected: each URI's own path, in order, since none of them resolves to a media DATA
		// value.
		for (Uri uri : shared) {
			paths.add(uri.getPath());
		}
		assertEquals(paths, nextStarted(start(ActionSendActivity.class, send)).getBundleExtra("bundle").getStringArrayList("checkedList"));
	}
}
