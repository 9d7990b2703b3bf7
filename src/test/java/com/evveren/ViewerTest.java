/*
 * Robolectric tests of the photo viewer that ImageViewActivity provides. Each test seeds the
 * in-process backend with users, photos, comments or likes, then opens the viewer through
 * viewer(). That helper starts MainActivity, clicks a cell of the recent grid and starts the
 * viewer from a parcelled copy of the intent. The tests then drive the views and check both what
 * is on screen and the backend's objects. viewer() stores the feed activity in main and the intent
 * in opened, so later steps can hand the viewer's result back or rebuild the viewer from the same
 * intent. zoom() and in() find the page fragment for the photo now shown, and Wallpaper records
 * what the app sets as wallpaper.
 */
package com.evveren;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evveren.app.CapsuleApplication;
import com.evveren.chromecast.BufferRequestMessage;
import com.evveren.chromecast.CapsuleCastChannel;
import com.evveren.chromecast.ImageRequestMessage;
import com.evveren.fragment.ZoomViewFragment;
import com.evveren.model.RecentPhotos;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.cast.CastMediaControlIntent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import backend.BackendServer;

import static com.evveren.PhotoTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo viewer opened from the recent feed. */
public class ViewerTest extends Harness {

	/**
	 * The MainActivity that viewer() last started; the paging test delivers the viewer's result to
	 * it.
	 */
	private MainActivity main;
	/**
	 * The parcelled intent that viewer() started the viewer with; tests reuse it to build a fresh
	 * ImageViewActivity under their own lifecycle control, and as the request when a result is
	 * received.
	 */
	private Intent opened;

	@Test
	public void viewerPagesPlaysPrefetchesAndHandsListBack() throws Exception {
		// The feed lists the newest photo first, so with captions c0 to c16 the cell at position p
		// shows c(16 - p): position 9 is c7.
		String token = logIn("Ann");
		for (int i = 0; i < 17; i++) {
			addPhoto(token, "c" + i);
		}
		ImageViewActivity v = viewer(9);
		// Waits until the page's image has loaded, so the layout checked below is the loaded one.
		awaitImage(zoom(v));
		assertEquals("c7", text(v, R.id.txtCaption));
		assertEquals("Ann", text(v, R.id.txtUploaderBY));
		// the viewer's bars leave every control of the page free
		for (int bar : new int[] { R.id.bottomLayout, R.id.captionLayout }) {
			// Each bar's on-screen rectangle must overlap no control's rectangle, and each control
			// must report some visible area.
			Rect covered = new Rect();
			view(v, bar).getGlobalVisibleRect(covered);
			for (int control : new int[] { R.id.FontIconBack, R.id.FontIconDelete, R.id.txtOwnerName, R.id.txtCaptions,
					R.id.fontIconEditcap, R.id.layoutLike, R.id.layoutComment, R.id.fontIconShareFb }) {
				Rect shown = new Rect();
				assertTrue(in(zoom(v), control).getGlobalVisibleRect(shown));
				assertFalse(Rect.intersects(covered, shown));
			}
		}
		// Moves to page 10, and the next button moves to 11, which shows c(16 - 11) = c5; reaching
		// 11 of the 15 loaded items triggers the fetch of the last two.
		v.customViewPager.setCurrentItem(10, true);
		v.btnNext.performClick();
		assertEquals("c5", text(v, R.id.txtCaption));
		await(() -> v.viewPagerAdapter.getCount() == 17); // page 11 of 15 fetches the next page
		v.btnPreviuos.performClick();
		assertEquals(10, v.customViewPager.getCurrentItem());
		// The first click starts the slideshow, which advances one page within 1.1 s; the second
		// click stops it, so four idle seconds leave it on 11.
		v.btnPlay.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(11, v.customViewPager.getCurrentItem());
		v.btnPlay.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(11, v.customViewPager.getCurrentItem());

		// Going back sets a result holding the full 17-photo list, which is passed to the feed as
		// the answer to the intent that opened the viewer.
		v.onBackPressed();
		Intent result = shadowOf(v).getResultIntent();
		assertEquals(17, result.getParcelableArrayListExtra("list").size());
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, result);
		AdapterView<?> grid = main.recentFragment.getView().findViewById(R.id.grid_view);
		assertEquals(17, grid.getAdapter().getCount());
		// the viewer's cursor came back too: the feed's end loads no page again
		drag(grid, 100, 400, 100, 20);
		awaitAnswers(field(main.recentFragment, "mVolleyQueue"));
		assertEquals(17, grid.getAdapter().getCount());
	}

	@Test
	public void viewerWithoutCapsuleIdPagesTheFeedAndStopsPlayingWhenLeft() {
		// Empty captions: this test checks paging only, not caption text.
		String token = logIn("Ann");
		for (int i = 0; i < 17; i++) {
			addPhoto(token, "");
		}
		viewer(10);
		// Without capId the viewer pages the plain feed; a controller is used so the activity can
		// be paused, stopped and destroyed.
		opened.removeExtra("capId");
		ActivityController<ImageViewActivity> left = Robolectric.buildActivity(ImageViewActivity.class, opened).setup();
		ImageViewActivity v = left.get();
		v.btnNext.performClick(); // page 11 of 15 fetches the next page of the feed
		await(() -> v.viewPagerAdapter.getCount() == 17);
		v.btnPlay.performClick();
		// The slideshow started just before must not advance after the activity is destroyed: the
		// page stays at 11.
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(11, v.customViewPager.getCurrentItem());
	}

	@Test
	public void commentsPageAddAndDeleteOwn() throws Exception {
		// Sixteen comments by a friend (f0 to f15) and one of Ann's own make 17 on the photo.
		String friend = backend.addUser(newPhone(), "secret", "Fay", true);
		String token = logIn("Ann");
		BackendServer.Photo photo = addPhoto(token, "");
		for (int i = 0; i < 16; i++) {
			addComment(photo, friend, "f" + i);
		}
		addComment(photo, token, "mine");
		ZoomViewFragment z = zoom(viewer(0));
		ListView list = in(z, R.id.ListviewWithImage);
		TextView count = in(z, R.id.txtNoOfcomment);
		// The list holds two header rows ahead of the comments, so 2 + 15 means the first 15
		// comments are in.
		await(() -> list.getAdapter().getCount() == 2 + 15);
		// Drags the list up to eight times, stopping once all 17 comments plus the two headers (19
		// rows) are loaded.
		for (int i = 0; i < 8 && list.getAdapter().getCount() < 19; i++) {
			drag(list, 200, 400, 200, 20);
			await(() -> true);
		}
		await(() -> list.getAdapter().getCount() == 2 + 17);
		EditText field = in(z, R.id.textFieldComment);
		// A comment of blanks only is not sent: the row count stays at 19 and the counter at 17.
		field.setText("   ");
		in(z, R.id.btnSend).performClick();
		assertEquals(19, list.getAdapter().getCount());
		assertEquals("17", count.getText().toString());

		// Surrounding spaces are dropped before sending: the backend stores "Nice" as the 18th
		// comment, and the counter shows 18.
		field.setText(" Nice ");
		in(z, R.id.btnSend).performClick();
		awaitAnswers(CapsuleApplication.getRequestQueue());
		assertEquals("Nice", photo.comments.get(17).text);
		assertEquals("18", count.getText().toString());

		// a friend's comment can't be deleted; own ones, loaded or just added, can
		Dialog before = ShadowDialog.getLatestDialog();
		// Row 4 holds a friend's comment, so a long press opens no dialog: the latest dialog is
		// still the same object.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 4);
		assertTrue(before == ShadowDialog.getLatestDialog());
		// Rows 3 and 2 are Ann's two comments; deleting the higher row first keeps row 2 pointing
		// at the same comment.
		for (int position : new int[] { 3, 2 }) {
			list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
			ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		}
		// Sixteen comments remain, ending with the friend's f15, and the counter catches up to 16.
		await(() -> photo.comments.size() == 16);
		assertEquals("f15", photo.comments.get(15).text);
		await(() -> "16".equals(count.getText().toString()));
	}

	@Test
	public void commentsShownOnceAfterRotation() throws Exception {
		String token = logIn("Ann");
		addComment(addPhoto(token, ""), token, "hi");
		viewer(0);
		// A second viewer built from the same intent, with a controller so it can be recreated as
		// a rotation does.
		ActivityController<ImageViewActivity> turned = Robolectric.buildActivity(ImageViewActivity.class, opened).setup();
		await(() -> ((ListView) in(zoom(turned.get()), R.id.ListviewWithImage)).getCount() == 2 + 1);
		// After recreation and a drained request queue, the list must still hold the two headers
		// plus the one comment, not a second copy of it.
		turned.recreate();
		awaitAnswers(CapsuleApplication.getRequestQueue());
		assertEquals(2 + 1, ((ListView) in(zoom(turned.get()), R.id.ListviewWithImage)).getCount());
	}

	@Test
	public void likeUnlikeAndPeopleLists() {
		// Fred owns the photo and shares it with Ann and Gil, and Gil has already liked it.
		String owner = backend.addUser(newPhone(), "secret", "Fred", true);
		String gil = backend.addUser(newPhone(), "secret", "Gil", true);
		String token = logIn("Ann");
		BackendServer.Photo photo = addPhoto(owner, "");
		photo.sharedWith.add(user(token).id);
		photo.sharedWith.add(user(gil).id);
		photo.likes.add(user(gil).id);
		ZoomViewFragment z = zoom(viewer(0));
		TextView likes = in(z, R.id.txtLikeCount);
		// The count shows 2 as soon as Ann taps like, before the backend records her like, which
		// is awaited next.
		in(z, R.id.fontIconLike).performClick();
		assertEquals("2", likes.getText().toString());
		await(() -> photo.likes.contains(user(token).id));
		likes.performClick();
		// The likers dialog lists Gil, who liked first, then Ann.
		assertEquals(List.of("Gil", "Ann"), names());
		ShadowDialog.getLatestDialog().dismiss();
		in(z, R.id.fontIconLike).performClick();
		assertEquals("1", likes.getText().toString());
		await(() -> !photo.likes.contains(user(token).id));

		TextView owners = in(z, R.id.txtOwnerName);
		// The owner label shows the owner plus the number of people shared with: Fred and 2.
		assertEquals("Fred(+2)", owners.getText().toString());
		owners.performClick();
		assertEquals(List.of("Ann", "Gil"), names());
	}

	@Test
	public void editCaptionSavesAndPagesShowIt() {
		String friend = backend.addUser(newPhone(), "secret", "Fay", true);
		String token = logIn("Ann");
		// Newest first, the feed reads theirs (0), photo (1), old (2), so viewer(1) opens Ann's
		// uncaptioned photo.
		BackendServer.Photo old = addPhoto(token, "old");
		BackendServer.Photo photo = addPhoto(token, "");
		addPhoto(friend, "theirs").sharedWith.add(user(token).id);
		ImageViewActivity v = viewer(1);
		ZoomViewFragment z = zoom(v);
		in(z, R.id.fontIconEditcap).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.textFieldCaption)).setText("Sunset");
		edit.findViewById(R.id.btnSaveCaption).performClick();
		await(() -> "Sunset".equals(photo.caption));
		await(() -> !edit.isShowing());
		assertEquals("Sunset", ((TextView) in(z, R.id.txtCaptions)).getText().toString());
		// Next shows old, previous goes back to the new caption, and one more previous reaches the
		// friend's photo, where the edit icon is hidden because Ann doesn't own it.
		v.btnNext.performClick();
		assertEquals("old", text(v, R.id.txtCaption));
		v.btnPreviuos.performClick();
		assertEquals("Sunset", text(v, R.id.txtCaption));
		v.btnPreviuos.performClick();
		assertEquals(View.GONE, in(zoom(v), R.id.fontIconEditcap).getVisibility());

		// the same page hosted by the notification screen
		Intent intent = new Intent().putExtra("photoId", old.id);
		// QuickCommentViewActivity loads the photo named by photoId and hosts the same page
		// fragment in imageHolder.
		QuickCommentViewActivity quick = start(QuickCommentViewActivity.class, intent);
		await(() -> quick.getSupportFragmentManager().findFragmentById(R.id.imageHolder) != null);
		ZoomViewFragment page = (ZoomViewFragment) quick.getSupportFragmentManager().findFragmentById(R.id.imageHolder);
		in(page, R.id.fontIconEditcap).performClick();
		// Waits for a caption dialog other than the first one, so the earlier dialog is not
		// mistaken for the new one.
		await(() -> ShadowDialog.getLatestDialog() != edit && ShadowDialog.getLatestDialog().isShowing());
		Dialog second = ShadowDialog.getLatestDialog();
		((EditText) second.findViewById(R.id.textFieldCaption)).setText("Dusk");
		second.findViewById(R.id.btnSaveCaption).performClick();
		await(() -> !second.isShowing());
		assertEquals("Dusk", old.caption);
		assertEquals("Dusk", ((TextView) in(page, R.id.txtCaptions)).getText().toString());
	}

	@Test
	public void deleteFromViewer() {
		String token = logIn("Ann");
		addPhoto(token, "");
		// Added last, so it is newest and shown at position 0.
		BackendServer.Photo gone = addPhoto(token, "");
		ImageViewActivity v = viewer(0);
		in(zoom(v), R.id.FontIconDelete).performClick();
		popup(R.id.menuDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		// The deleted page leaves the pager with one item, and the backend no longer holds the
		// photo.
		await(() -> v.viewPagerAdapter.getCount() == 1);
		assertEquals("Successfully deleted Photo", ShadowToast.getTextOfLatestToast());
		assertFalse(backend.photos.containsKey(gone.id));
	}

	@Test
	public void facebookShareGoesThroughSdkLogin() throws Exception {
		String token = logIn("Ann");
		addPhoto(token, "");
		ImageViewActivity v = viewer(0);
		ZoomViewFragment z = zoom(v);
		awaitImage(z);
		// A current token with no permissions, so sharing must first go through the SDK's login
		// screen for a publish permission.
		AccessToken.setCurrentAccessToken(new AccessToken("fb", v.getString(R.string.app_id), "1",
				Collections.<String>emptyList(), null, null, null, null));
		try {
			in(z, R.id.fontIconShareFb).performClick();
			Intent login = nextStarted(v);
			assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());

			// the SDK's login screen answers with a token holding the publish permission
			AccessToken granted = new AccessToken("fb2", v.getString(R.string.app_id), "1",
					List.of("publish_actions"), null, null, null, null);
			// LoginClient.Result and LoginManager.getPendingLoginRequest are not public, so
			// reflection builds the result the login screen would return for the pending request.
			Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
			Method pending = LoginManager.class.getDeclaredMethod("getPendingLoginRequest");
			Method create = result.getDeclaredMethod("createTokenResult", pending.getReturnType(), AccessToken.class);
			pending.setAccessible(true);
			create.setAccessible(true);
			Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result",
					(android.os.Parcelable) create.invoke(null, pending.invoke(LoginManager.getInstance()), granted));
			// Delivering that result makes the SDK replace the current token with the granted one.
			shadowOf(v).receiveResult(login, Activity.RESULT_OK, data);
			assertEquals("fb2", AccessToken.getCurrentAccessToken().getToken());
			// and the post that waited for that login is done
			assertEquals("NONE", field(z, "pendingAction").toString());
		} finally {
			// Clears the SDK's static token so later tests start without one.
			AccessToken.setCurrentAccessToken(null);
		}
	}

	@Test
	@Config(shadows = Wallpaper.class)
	public void setAsWallpaper() {
		String token = logIn("Ann");
		addPhoto(token, "");
		ZoomViewFragment z = zoom(viewer(0));
		awaitImage(z);
		// A long press on the image opens the popup with the save and wallpaper actions.
		in(z, R.id.coverImageView).performLongClick();
		popup(R.id.btnSetWallPaper).performClick();
		assertEquals("Successfully saved as Wallpaper", ShadowToast.getTextOfLatestToast());
		// The wallpaper receives the decoded photo, whose width is 40 pixels, the same width the
		// gallery test decodes from the saved file.
		assertEquals(40, Wallpaper.bitmap.getWidth());
	}

	@Test
	public void saveToGallery() {
		String token = logIn("Ann");
		addPhoto(token, "");
		ZoomViewFragment z = zoom(viewer(0));
		awaitImage(z);
		in(z, R.id.coverImageView).performLongClick();
		popup(R.id.btnSave).performClick();
		assertEquals("Photo saved to Galley", ShadowToast.getTextOfLatestToast());
		// The photo is written as one file under DCIM/CapsuleShots in external storage, and a
		// media-scanner broadcast follows.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/CapsuleShots").listFiles();
		assertEquals(1, saved.length);
		assertEquals(40, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	@Config(shadows = Wallpaper.class)
	public void photoThatFailedToLoadIsNeitherSavedNorSetAsWallpaper() {
		String token = logIn("Ann");
		addPhoto(token, "").bytes = null; // the image is not served
		ZoomViewFragment z = zoom(viewer(0));
		ImageView image = in(z, R.id.coverImageView);
		// With no image bytes served, the page ends on the error_img drawable instead of a loaded
		// image.
		await(() -> shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.error_img);
		image.performLongClick();
		popup(R.id.btnSave).performClick();
		assertEquals("Photo can't be Saved", ShadowToast.getTextOfLatestToast());
		image.performLongClick();
		popup(R.id.btnSetWallPaper).performClick();
		assertEquals("Photo can't be set as Wallpaper", ShadowToast.getTextOfLatestToast());
		// Null shows setBitmap was not reached after the shadow's getInstance cleared the field.
		assertNull(Wallpaper.bitmap);
	}

	@Test
	public void photoInformation() {
		String friend = backend.addUser(newPhone(), "secret", "Bob", true);
		String token = logIn("Ann");
		BackendServer.Photo photo = addPhoto(token, "");
		BackendServer.Capsule trip = addCapsule(token, "Trip");
		// The photo lies in Ann's capsule Trip and is shared with Bob, which the information
		// screen lists.
		photo.capsuleIds.add(trip.id);
		photo.sharedWith.add(user(friend).id);
		ImageViewActivity v = viewer(0);
		// The delete icon opens the menu that also holds the information entry; its click starts
		// PhotoInformationActivity.
		in(zoom(v), R.id.FontIconDelete).performClick();
		popup(R.id.menuInformation).performClick();
		PhotoInformationActivity info = start(PhotoInformationActivity.class, nextStarted(v));
		await(() -> view(info, R.id.loadingLayout).getVisibility() == View.GONE);
		assertEquals("Ann", text(info, R.id.txtOwnerName));
		assertEquals("Trip", text(info, R.id.txtSharecapsule));
		assertEquals("Bob", text(info, R.id.txtShareWith));
		// The date line matches today's date in dd MMM yyyy format, since the photo was added
		// during the test.
		assertEquals(new java.text.SimpleDateFormat("dd MMM yyyy").format(new Date()), text(info, R.id.txtDate));

		// a photo the backend doesn't hold: the overlay goes and the screen says so
		PhotoInformationActivity missing = start(PhotoInformationActivity.class, new Intent().putExtra("id", "none"));
		await(() -> view(missing, R.id.loadingLayout).getVisibility() == View.GONE);
		assertEquals("Error Loading", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void castSendsShownImagesToSelectedDevice() {
		String token = logIn("Ann");
		for (int i = 0; i < 3; i++) {
			addPhoto(token, "");
		}
		ImageViewActivity v = viewer(0);
		List<String> sent = new ArrayList<>();
		// A route that supports only the Cast category for this app's id, and records each message
		// it is sent.
		MediaRouter.RouteInfo device = new MediaRouter.RouteInfo() {
			@Override
			public boolean supportsControlCategory(String category) {
				return category.equals(CastMediaControlIntent.categoryForCast(v.getString(R.string.app_id)));
			}

			@Override
			public void sendControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
				sent.add(intent.getStringExtra(CapsuleCastChannel.EXTRA_MESSAGE));
			}
		};
		// Selecting the route tells the callbacks whose selector matches it, so the viewer starts
		// sending to it.
		MediaRouter.getInstance(v).selectRoute(device);
		// Moving from page 0 to 1 sends the image request for the photo shown (url 1) and a buffer
		// request for its neighbours (urls 0 and 2).
		v.btnNext.performClick();
		String[] urls = { url(v, 0), url(v, 1), url(v, 2) };
		await(() -> sent.contains(new ImageRequestMessage(urls[1]).toJson()));
		assertTrue(sent.contains(new BufferRequestMessage(urls[0], urls[2]).toJson()));
	}

	// ---- helpers ----

	/**
	 * The system wallpaper service: Robolectric 4.18.1's own shadow of WallpaperManager can't load
	 * under sdk 35 (it names android.app.wallpaper.WallpaperDescription), so this one keeps the bitmap.
	 */
	@Implements(WallpaperManager.class)
	public static class Wallpaper {
		/**
		 * The bitmap last passed to setBitmap; static, because the shadowed calls share it with
		 * the test body.
		 */
		static Bitmap bitmap;

		@Implementation
		protected static WallpaperManager getInstance(Context context) {
			// Each fetch of the manager clears the recorded bitmap, so a null afterwards means
			// setBitmap was not reached.
			bitmap = null;
			// Creates the WallpaperManager without running its constructor.
			return Shadow.newInstanceOf(WallpaperManager.class);
		}

		@Implementation
		protected void setBitmap(Bitmap set) {
			bitmap = set;
		}
	}

	/** Opens the viewer from the recent feed's grid at position. */
	private ImageViewActivity viewer(int position) {
		main = start(MainActivity.class, null);
		AdapterView<?> grid = main.recentFragment.getView().findViewById(R.id.grid_view);
		// Waits until the grid has an adapter holding more than position cells.
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > position);
		grid.performItemClick(null, position, position);
		// parcelled as on a device, so the viewer's list is its own and not the feed's
		Parcel parcel = Parcel.obtain();
		nextStarted(main).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		opened = Intent.CREATOR.createFromParcel(parcel);
		// The grid click must have started the viewer and no other activity.
		assertEquals(ImageViewActivity.class.getName(), opened.getComponent().getClassName());
		return start(ImageViewActivity.class, opened);
	}

	/** The page of the photo shown now. */
	private static ZoomViewFragment zoom(ImageViewActivity v) {
		// The id of the photo at the pager's current item; the pager keeps neighbouring pages
		// alive, so fragments are matched by their recent argument rather than taken in order.
		String id = v.caspulePhotoList.get(v.customViewPager.getCurrentItem()).id;
		for (Fragment f : v.getSupportFragmentManager().getFragments()) {
			if (f instanceof ZoomViewFragment && f.getView() != null
					&& id.equals(((RecentPhotos) f.getArguments().getParcelable("recent")).id)) {
				return (ZoomViewFragment) f;
			}
		}
		throw new AssertionError("no page for " + id);
	}

	/**
	 * Finds a view inside the fragment's view, cast to the caller's type; the result is null when
	 * no such id exists.
	 */
	private static <T extends View> T in(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	private static void awaitImage(ZoomViewFragment z) {
		ImageView image = in(z, R.id.coverImageView);
		// A TransitionDrawable on the cover image signals the loaded photo; a failed load ends on
		// the error_img drawable instead.
		await(() -> image.getDrawable() instanceof TransitionDrawable);
	}

	private static String url(ImageViewActivity v, int position) {
		// The imageUrl of the photo at that position in the viewer's list, as sent in the cast
		// messages.
		return v.caspulePhotoList.get(position).imageUrl;
	}

	/** The names listed by the latest dialog, once loaded. */
	private static List<String> names() {
		// Waits for a showing dialog whose listUsers list has at least one row, so the names come
		// from the loaded list.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listUsers)).getCount() > 0);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listUsers);
		List<String> names = new ArrayList<>();
		// Each adapter item is a name string, returned in list order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add((String) list.getAdapter().getItem(i));
		}
		return names;
	}
}
