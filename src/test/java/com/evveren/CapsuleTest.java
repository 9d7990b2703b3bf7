/*
 * Runs Robolectric tests of the capsule features: the My Capsules grid and its cache, create and
 * import, rename, delete or remove, capsule info, browsing, downloading, and sending capsules or
 * photos to friends and phone contacts. Each test logs in against the in-process backend shared
 * through the harness, seeds capsules and photos through the API or straight into the backend's
 * maps, then clicks real views and waits with await for asynchronous results. It checks both what
 * the screen shows and the backend's stored state. The helpers at the end find fragment views,
 * read grid and list contents, open long-press popups, and fill in the rename dialog. A fake
 * contacts provider reads its rows from a static field that each test sets before registering it.
 */
package com.evveren;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evveren.fragment.MyCapsuleFragment;
import com.evveren.fragment.SendToFragment;
import com.evveren.gcm.DownloadIntentService;
import com.evveren.model.Capsule;
import com.evveren.model.CapsuleContact;
import com.evveren.model.RecentPhotos;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Capsules: my capsules grid, create, import, rename, delete, info, browse, download and send. */
public class CapsuleTest extends Harness {

	@Test
	public void myCapsulesGridIsCachedPerTokenAndShownOfflineOrOnError() throws Exception {
		// logIn returns a token that also serves as the key into backend.usersByToken and into the
		// per-token grid cache.
		String token = logIn("Ann");
		capsule(token, "Trip");
		MyCapsuleFragment mine = myCapsules();
		GridView grid = fragView(mine, R.id.capsuleListView);
		assertEquals(Arrays.asList("Trip"), names(grid));
		// The cache is a SharedPreferences string stored under the token itself, so this checks
		// the raw stored text, not a parsed list.
		assertTrue(app().getSharedPreferences("mycapsulecache", Context.MODE_PRIVATE).getString(token, "").contains("Trip"));

		capsule(token, "Party");
		// onRefresh loads in the background, so the count is polled rather than read at once.
		mine.onRefresh();
		await(() -> grid.getAdapter().getCount() == 2);
		// Party was created after Trip and is listed first, so the grid puts the newest capsule
		// first.
		assertEquals(Arrays.asList("Party", "Trip"), names(grid));

		// the backend refuses the token: the cache stays on screen
		synchronized (backend) {
			// The entry is removed under the backend's lock so it cannot change while the server
			// reads the map; later requests with this token are refused.
			backend.usersByToken.remove(token);
		}
		// The count stays at two after a failed refresh, so the await below detects that the
		// refresh has finished by seeing a new adapter object.
		Object shown = grid.getAdapter();
		mine.onRefresh();
		await(() -> grid.getAdapter() != shown);
		assertEquals(Arrays.asList("Party", "Trip"), names(grid));
		assertEquals(View.VISIBLE, grid.getVisibility());

		// offline: the cache of this token
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so the next steps can run online again after the offline
		// check.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network is the offline case for the fragment.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The names are read with no await, so offline the grid must already be filled from the
		// cache when the activity has started.
		GridView offline = fragView(myCapsulesNow(), R.id.capsuleListView);
		assertEquals(Arrays.asList("Party", "Trip"), names(offline));
		assertEquals(View.VISIBLE, offline.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);

		// another user has no cache: error panel, and no list of Ann's
		String other = logIn("Bob");
		synchronized (backend) {
			backend.usersByToken.remove(other);
		}
		MyCapsuleFragment noCache = myCapsulesNow();
		TextView error = fragView(noCache, R.id.txtErrorLoading);
		await(() -> error.getText().toString().equals("Error in loading"));
		// On this path the grid is hidden entirely, so Ann's cached list, stored under another
		// token, never shows.
		assertEquals(View.GONE, fragView(noCache, R.id.capsuleListView).getVisibility());
	}

	@Test
	public void createAndImportFromTheDialogRefuseEmptyFields() throws Exception {
		String token = logIn("Ann");
		// addUser returns the new user's token, which capsule and api take as the caller.
		String bob = backend.addUser(newPhone(), "secret", "Bob", true);
		String code = capsule(bob, "Bobs").getString("shareCode");
		MyCapsuleFragment mine = myCapsules();
		GridView grid = fragView(mine, R.id.capsuleListView);

		fragView(mine, R.id.btnRight).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.textFieldCapsuleName);
		View button = dialog.findViewById(R.id.btnCreateCapsuleCode);
		// The empty-name error is set synchronously on the click, so no await is needed before the
		// check.
		button.performClick();
		assertEquals("Empty Field", name.getError().toString());
		name.setText("Holiday");
		button.performClick();
		// Creation goes through the backend, so the grid is polled until the new capsule appears.
		await(() -> grid.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("Holiday"), names(grid));
		assertEquals("Holiday", owned(token).get(0).name);

		// The same right button opens the dialog again; this time its share-code field is read,
		// and the submit view keeps the id btnCreateCapsuleCode.
		fragView(mine, R.id.btnRight).performClick();
		dialog = ShadowDialog.getLatestDialog();
		EditText shareCode = dialog.findViewById(R.id.textFieldShareCode);
		View importButton = dialog.findViewById(R.id.btnCreateCapsuleCode);
		// A lone space is refused like an empty field, so the code is checked after trimming.
		shareCode.setText(" ");
		importButton.performClick();
		assertEquals("Empty Field", shareCode.getError().toString());
		shareCode.setText("NOPE");
		importButton.performClick();
		// The toast text must match the app's message exactly, spelling included, or the await
		// never ends.
		await(() -> "Error while Importing Capule, Please try again ".equals(ShadowToast.getTextOfLatestToast()));
		shareCode.setText(code);
		importButton.performClick();
		await(() -> grid.getAdapter().getCount() == 2);
		// The imported capsule comes after Holiday here, so imported capsules do not follow the
		// newest-first order of owned ones.
		assertEquals(Arrays.asList("Holiday", "Bobs"), names(grid));
		// Importing adds Ann's user id to the members of Bob's capsule; the capsule stays Bob's.
		assertTrue(owned(bob).get(0).members.contains(backend.usersByToken.get(token).id));
	}

	@Test
	public void leavingWhileACreateIsSentStillCreatesIt() throws Exception {
		String token = logIn("Ann");
		// setup() takes MainActivity through create, start and resume, so its fragment has a view.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MyCapsuleFragment mine = main.get().myCapsuleFragment;
		GridView grid = fragView(mine, R.id.capsuleListView);
		await(() -> grid.getAdapter() != null);
		fragView(mine, R.id.btnRight).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.textFieldCapsuleName)).setText("Holiday");
		// The click and the teardown both run inside this block, so any backend work that needs
		// the same lock can go ahead only after the activity is destroyed.
		synchronized (backend) { // the answer comes after the screen is gone
			dialog.findViewById(R.id.btnCreateCapsuleCode).performClick();
			main.pause().stop().destroy();
		}
		// The success toast still appears, so the create's answer is handled without the destroyed
		// screen.
		await(() -> "Successfuly created a Capsule".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Holiday", owned(token).get(0).name);
	}

	@Test
	public void renameFromThePopupAndFromTheBrowseScreen() throws Exception {
		String token = logIn("Ann");
		String id = capsule(token, "Old").getString("id");
		// The description is set straight on the backend so the rename steps can show it survives,
		// because it is never typed on screen.
		backend.capsules.get(id).description = "Our trip";
		MyCapsuleFragment mine = myCapsules();
		GridView grid = fragView(mine, R.id.capsuleListView);
		// The long press opens the capsule's popup, and its rename button opens the dialog that
		// rename() fills in.
		longPress(grid, 0).findViewById(R.id.btnRenameCapsule).performClick();
		rename("New");
		// Both the backend and the grid are awaited, since the grid updates only after the backend
		// answers.
		await(() -> "New".equals(backend.capsules.get(id).name) && names(grid).equals(Arrays.asList("New")));
		assertEquals("Our trip", backend.capsules.get(id).description);

		// a start with no "caps" extra, as from a notification; the rename keeps the description
		Intent intent = new Intent(app(), CapsuleBrowseActivity.class).putExtra("id", id).putExtra("name", "New")
				.putExtra("isowner", true);
		CapsuleBrowseActivity browse = start(CapsuleBrowseActivity.class, intent);
		// On the browse screen the right button opens a popup menu, found through latestPopup.
		view(browse, R.id.btnRight).performClick();
		latestPopup().findViewById(R.id.menuRename).performClick();
		rename("Newer");
		await(() -> "Newer".equals(backend.capsules.get(id).name));
		assertEquals("Our trip", backend.capsules.get(id).description);
	}

	@Test
	public void popupOffersDeleteOrRemoveButNeverForFeedAndSent() throws Exception {
		String token = logIn("Ann");
		String me = backend.usersByToken.get(token).id;
		// The three are created in this order; the names Feed and Sent are the ones the popup
		// treats specially.
		for (String name : new String[] { "Mine", "Feed", "Sent" }) {
			capsule(token, name);
		}
		String bob = backend.addUser(newPhone(), "secret", "Bob", true);
		JSONObject bobs = capsule(bob, "Bobs");
		// Confirming Bob's share code with Ann's token makes Bobs a capsule shared with her,
		// listed in her grid though she does not own it.
		api("GET", "share/confirm/" + bobs.getString("shareCode"), token, null);
		GridView grid = fragView(myCapsules(), R.id.capsuleListView);
		// Newest first: Bobs was made last, so positions are 0 Bobs, 1 Sent, 2 Feed and 3 Mine.
		assertEquals(Arrays.asList("Bobs", "Sent", "Feed", "Mine"), names(grid));

		// Position 2 is Feed: it can be neither deleted nor renamed.
		View feed = longPress(grid, 2);
		assertEquals(View.GONE, feed.findViewById(R.id.btnDeleteCapsule).getVisibility());
		assertEquals(View.GONE, feed.findViewById(R.id.btnRenameCapsule).getVisibility());
		assertEquals(View.GONE, longPress(grid, 1).findViewById(R.id.btnDeleteCapsule).getVisibility());
		// For a capsule Ann only shares, the delete button reads Remove, rename is hidden and
		// share stays available.
		View shared = longPress(grid, 0);
		assertEquals("Remove", text(shared, R.id.btnDeleteCapsule));
		assertEquals(View.GONE, shared.findViewById(R.id.btnRenameCapsule).getVisibility());
		assertEquals(View.VISIBLE, shared.findViewById(R.id.btnShareCapsule).getVisibility());
		View owned = longPress(grid, 3);
		assertEquals("Delete", text(owned, R.id.btnDeleteCapsule));
		assertEquals(View.VISIBLE, owned.findViewById(R.id.btnDeleteCapsule).getVisibility());
		assertEquals(View.VISIBLE, owned.findViewById(R.id.btnRenameCapsule).getVisibility());

		// Deleting needs the confirmation dialog's Yes before anything is sent.
		owned.findViewById(R.id.btnDeleteCapsule).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		await(() -> grid.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("Bobs", "Sent", "Feed"), names(grid));
		// Of Ann's four owned capsules, three are left, and Mine is gone from the backend.
		assertEquals(2, owned(token).size());

		// After the delete Bobs is still at position 0; removing it only takes Ann's id out of its
		// members, and the capsule stays in the backend.
		longPress(grid, 0).findViewById(R.id.btnDeleteCapsule).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		await(() -> grid.getAdapter().getCount() == 2);
		assertFalse(backend.capsules.get(bobs.getString("id")).members.contains(me));
	}

	@Test
	public void capsuleInfoShowsTheBackendsDetails() throws Exception {
		String token = logIn("Ann");
		JSONObject made = capsule(token, "Info");
		String bob = backend.addUser(newPhone(), "secret", "Bob", true);
		// Bob joining makes the member count 1 and his name the member list, so the owner is not
		// counted among the members.
		api("GET", "share/confirm/" + made.getString("shareCode"), bob, null);
		MyCapsuleFragment mine = myCapsules();
		// Info is Ann's only capsule, so it sits at position 0.
		longPress(fragView(mine, R.id.capsuleListView), 0).findViewById(R.id.btnCapsuleInfo).performClick();
		Intent next = nextStarted(mine.getActivity());
		assertEquals(made.getString("id"), next.getStringExtra("capID"));

		CapsuleInfoActivity info = start(CapsuleInfoActivity.class, next);
		// The details load in the background, so the name is awaited before the other fields are
		// read.
		await(() -> text(info, R.id.txtCapsuleName).equals("Info"));
		assertEquals("Ann", text(info, R.id.txtOwnerName));
		assertEquals(made.getString("shareCode"), text(info, R.id.txtCapsuleCode));
		assertEquals("1", text(info, R.id.txtTotalShareMember));
		assertEquals("Bob", text(info, R.id.txtTotalShareMemberName));
		// createdDate comes back as an ISO date-time; the screen shows only the part before the
		// "T".
		assertEquals(made.getString("createdDate").split("T")[0], text(info, R.id.txtCreatedDate));

		// a capsule the backend doesn't hold: the overlay goes and the screen says so
		CapsuleInfoActivity missing = start(CapsuleInfoActivity.class, new Intent().putExtra("capID", "none"));
		await(() -> view(missing, R.id.loadingLayout).getVisibility() == View.GONE);
		assertEquals("Error Loading", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void browseACapsuleFromTheGrid() throws Exception {
		String token = logIn("Ann");
		String id = capsule(token, "Pics").getString("id");
		// upload returns the new photo's id, and second is uploaded after first.
		String first = upload(token, id), second = upload(token, id);
		MyCapsuleFragment mine = myCapsules();
		GridView grid = fragView(mine, R.id.capsuleListView);
		// performItemClick needs a row view, so one is built from the adapter for position 0.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent next = nextStarted(mine.getActivity());
		assertEquals(CapsuleBrowseActivity.class.getName(), next.getComponent().getClassName());

		CapsuleBrowseActivity browse = start(CapsuleBrowseActivity.class, next);
		assertEquals("Pics", text(browse, R.id.txtTttle));
		// The photos grid belongs to the fragment placed in fragmentHolder, not to the activity's
		// own layout.
		AdapterView<?> photos = browse.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder).getView()
				.findViewById(R.id.grid_view);
		await(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 2);
		// The later upload comes first, so the browse grid also lists newest first.
		assertEquals(second, ((RecentPhotos) photos.getAdapter().getItem(0)).id);
		assertEquals(first, ((RecentPhotos) photos.getAdapter().getItem(1)).id);
	}

	@Test
	public void downloadSavesThePhotosAndCountsThemInTheNotification() throws Exception {
		String token = logIn("Ann");
		String id = capsule(token, "Trip").getString("id");
		String first = upload(token, id), second = upload(token, id);
		String party = capsule(token, "Party").getString("id");
		// These photos never pass through the API, so the lock keeps the server from reading the
		// maps while they are filled.
		synchronized (backend) { // a capsule of 150 photos, put straight into the backend
			for (int i = 0; i < 150; i++) {
				BackendServer.Photo p = new BackendServer.Photo();
				// Ids run from party + "-0" to party + "-149", so they are distinct and all 150
				// entries stay in the photo map.
				p.id = party + "-" + i;
				p.ownerId = backend.usersByToken.get(token).id;
				// Every copy reuses the first photo's bytes, so each file's content is known.
				p.bytes = backend.photos.get(first).bytes;
				p.capsuleIds.add(party);
				backend.photos.put(p.id, p);
				// The link is kept both ways, in the photo's capsuleIds and in the capsule's
				// photoIds, as the backend's own records hold it.
				backend.capsules.get(party).photoIds.add(p.id);
			}
		}
		// Gives the external storage directory nonzero block counts in Robolectric's StatFs
		// shadow, which has no real disk behind it.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		MyCapsuleFragment mine = myCapsules();
		GridView grid = fragView(mine, R.id.capsuleListView);
		// Position 1 is Trip and position 0 is Party, newest first.
		longPress(grid, 1).findViewById(R.id.btnDownloadCapsule).performClick();
		// getNextStartedService takes the intent off the queue, so each one is read right after
		// its own click.
		Intent intent = shadowOf(mine.getActivity()).getNextStartedService();
		longPress(grid, 0).findViewById(R.id.btnDownloadCapsule).performClick();
		Intent partyIntent = shadowOf(mine.getActivity()).getNextStartedService();

		// as the system runs it: the worker handles the intents in turn, stops itself after each, and is destroyed
		ServiceController<DownloadIntentService> service = Robolectric.buildService(DownloadIntentService.class, intent)
				.create().startCommand(0, 1);
		service.withIntent(partyIntent).startCommand(0, 2);
		await(() -> shadowOf(service.get()).isStoppedBySelf());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Each capsule's notification id is its name's hashCode, so the two downloads keep
		// separate notifications.
		assertEquals("2 of 2 image downloaded",
				String.valueOf(shadowOf(nm).getNotification("Trip".hashCode()).extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals("Trip Download completed",
				shadowOf(nm).getNotification("Trip".hashCode()).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Party has 150 photos and may finish after the service reports stopping, so its final
		// count is awaited.
		await(() -> "150 of 150 image downloaded".equals(String.valueOf(shadowOf(nm).getNotification("Party".hashCode())
				.extras.getCharSequence(Notification.EXTRA_TEXT))));
		service.destroy();
		// Files go to DCIM/CapsuleShots under a folder named after the capsule.
		File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/CapsuleShots/Trip").listFiles();
		assertEquals(2, files.length);
		List<String> got = new ArrayList<>();
		// Byte arrays compare by identity, so their contents are turned into strings before
		// comparing.
		for (File f : files) got.add(Arrays.toString(Files.readAllBytes(f.toPath())));
		assertTrue(got.contains(Arrays.toString(backend.photos.get(first).bytes)));
		assertTrue(got.contains(Arrays.toString(backend.photos.get(second).bytes)));
		assertEquals(150, new File(Environment.getExternalStorageDirectory(), "DCIM/CapsuleShots/Party").listFiles().length);
	}

	@Test
	public void sendACapsuleToFriends() throws Exception {
		String token = logIn("Ann");
		String bobPhone = newPhone();
		String bob = backend.addUser(bobPhone, "secret", "Bob", true);
		// Bob joins Ann's Club capsule; after that he is the only entry the friend list below
		// expects.
		api("GET", "share/confirm/" + capsule(token, "Club").getString("shareCode"), bob, null);
		String trip = capsule(token, "Trip").getString("id");
		MyCapsuleFragment mine = myCapsules();
		// Trip, created after Club, is at position 0.
		longPress(fragView(mine, R.id.capsuleListView), 0).findViewById(R.id.btnShareCapsule).performClick();
		Intent next = nextStarted(mine.getActivity());
		// The share action travels inside the "bundle" extra, the same bundle addFriend builds.
		assertEquals(SendToFragment.SEND_CAPSULE, next.getBundleExtra("bundle").getInt(SendToFragment.SHARE_ACTION));

		SendToActivity send = start(SendToActivity.class, next);
		LinearLayout friends = fragView(send.sendToFragment, R.id.friendHolderLayout);
		await(() -> friends.getChildCount() == 1);
		assertEquals("Bob", text(friends.getChildAt(0), R.id.txtCapsuleName));
		assertEquals(bobPhone, text(friends.getChildAt(0), R.id.txtPhoneNumber));
		// When a capsule is being sent, the row holding the capsule header is hidden.
		assertEquals(View.GONE, ((View) fragView(send.sendToFragment, R.id.btnCapHeader).getParent()).getVisibility());
		// The upload button is checked only after Bob's row is clicked.
		friends.getChildAt(0).performClick();
		View upload = fragView(send.sendToFragment, R.id.btnUpload);
		assertEquals(View.VISIBLE, upload.getVisibility());
		upload.performClick();
		// The activity finishes once the send is done, and the success toast is read only after
		// that.
		await(send::isFinishing);
		assertEquals("Capsule shared with 1 person", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.capsules.get(trip).members.contains(backend.usersByToken.get(bob).id));
	}

	@Test
	public void phoneContactsSearchNewContactAndSendACapsule() throws Exception {
		String token = logIn("Ann");
		String bobPhone = newPhone();
		String bob = backend.addUser(bobPhone, "secret", "Bob", true);
		// The provider reads the static rows, so they are set before it is registered; Zed comes
		// first so the sorted order can be seen.
		Contacts.rows = new String[][] { { "Zed", "5551234567" }, { "Bob", bobPhone } };
		// Registers the fake provider under the real contacts authority, so the app's contacts
		// queries reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		String trip = capsule(token, "Trip").getString("id");
		Bundle args = new Bundle();
		args.putInt(SendToFragment.SHARE_ACTION, SendToFragment.SEND_CAPSULE);
		args.putString("capsuleId", trip);
		AddFriendActivity add = addFriend(args);
		ListView list = view(add, R.id.list);
		// Bob comes before Zed although the rows hold Zed first, so the query asks for a
		// display-name sort.
		assertEquals(Arrays.asList("Bob", "Zed"), contacts(list));

		// Typed quickly, the first pass shows its own rows and not those of the pass after it.
		filterQuickly((Filterable) list.getAdapter(), "b", "z");
		assertEquals(Arrays.asList("Bob"), contacts(list));
		// The right button opens the search field; typing in it refilters the list asynchronously.
		view(add, R.id.btnRight).performClick();
		((EditText) view(add, R.id.textFieldSearch)).setText("ze");
		await(() -> contacts(list).equals(Arrays.asList("Zed")));
		// Back closes the search and brings back both contacts.
		add.onBackPressed();
		await(() -> list.getAdapter().getCount() == 2);

		view(add, R.id.fontIconAddNewContact).performClick();
		// The main looper is idled so the dialog fragment's pending transaction runs and the
		// fragment can be found by its tag.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog dialog = ((DialogFragment) add.getSupportFragmentManager().findFragmentByTag("new contact")).getDialog();
		EditText name = dialog.findViewById(R.id.textFieldFirstName);
		EditText country = dialog.findViewById(R.id.textFieldLocation);
		EditText phone = dialog.findViewById(R.id.textFieldPhone);
		View addContact = dialog.findViewById(R.id.btnAddNewContact);
		country.setText("");
		// With both fields empty the error lands on the name first, so the name is checked before
		// the country.
		addContact.performClick();
		assertEquals("Empty Field", name.getError().toString());
		name.setText("Dee");
		addContact.performClick();
		assertEquals("Add country", country.getError().toString());
		ListAdapter countries = ((AutoCompleteTextView) country).getAdapter();
		// The published results must be those of "Indi", so the one match is India.
		filterQuickly((Filterable) countries, "Indi", "Indix");
		assertEquals(1, countries.getCount());
		assertEquals("India", countries.getItem(0));
		country.setText("India");
		addContact.performClick();
		assertEquals("Empty Field", phone.getError().toString());
		phone.setText("9876543210");
		addContact.performClick();
		// The new contact is put at the top of the list, ahead of the sorted provider rows.
		assertEquals(Arrays.asList("Dee", "Bob", "Zed"), contacts(list));
		// The number gets the country's code in front: 9876543210 for India becomes +919876543210.
		assertEquals("+919876543210", ((CapsuleContact) list.getAdapter().getItem(0)).phoneNumber);
		assertEquals(View.VISIBLE, view(add, R.id.btnSend).getVisibility());

		// Dee now takes position 0, so Bob is at position 1.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		view(add, R.id.btnSend).performClick();
		await(add::isFinishing);
		assertEquals("Capsule shared with 1 person", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.capsules.get(trip).members.contains(backend.usersByToken.get(bob).id));
	}

	@Test
	public void phoneContactsGetAFeedPhotoOrAnUpload() throws Exception {
		String token = logIn("Ann");
		String bobPhone = newPhone();
		String bob = backend.addUser(bobPhone, "secret", "Bob", true);
		Contacts.rows = new String[][] { { "Bob", bobPhone } };
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Passing null for the capsule uploads a photo that belongs to no capsule.
		String photo = upload(token, null);

		Bundle feed = new Bundle();
		feed.putInt(SendToFragment.SHARE_ACTION, SendToFragment.SEND_PHOTO_FROM_FEED);
		feed.putString("photoId", photo);
		AddFriendActivity add = addFriend(feed);
		ListView list = view(add, R.id.list);
		// Bob is the provider's only row, so he is at position 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		view(add, R.id.btnSend).performClick();
		await(add::isFinishing);
		assertEquals("Photo shared successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(backend.photos.get(photo).sharedWith.contains(backend.usersByToken.get(bob).id));

		Bundle gallery = new Bundle();
		gallery.putInt(SendToFragment.SHARE_ACTION, SendToFragment.SEND_PHOTO_FROM_GALLERY);
		// The path need not exist: the screen only hands it to a service, and the test checks the
		// started intent.
		gallery.putStringArrayList("checkedList", new ArrayList<>(Arrays.asList("/sdcard/DCIM/beach.jpg")));
		gallery.putString("captions", "Sunny");
		AddFriendActivity up = addFriend(gallery);
		ListView upList = view(up, R.id.list);
		upList.performItemClick(upList.getAdapter().getView(0, null, upList), 0, 0);
		view(up, R.id.btnSend).performClick();
		await(up::isFinishing);
		Intent service = shadowOf(up).getNextStartedService();
		assertEquals(Arrays.asList("/sdcard/DCIM/beach.jpg"), service.getStringArrayListExtra("file"));
		// The last segment of the upload URL is the key of the pending upload in backend.uploads.
		String url = ((com.evveren.model.PhotoUpload) service.getParcelableArrayListExtra("url").get(0)).uploadUrl;
		BackendServer.Upload pending = backend.uploads.get(url.substring(url.lastIndexOf('/') + 1));
		assertEquals("Sunny", pending.caption);
		// The pending upload holds Bob's backend user record itself, checked here with equals.
		assertEquals(backend.usersByToken.get(bob), pending.users.get(0));
	}

	/**
	 * Runs a filtering pass of the adapter as the filter's thread does, and shows its results on
	 * the main thread only after a second pass, as when the user types on quickly.
	 */
	private static void filterQuickly(Filterable adapter, String first, String second) throws Exception {
		// FilterResults is a nested class, looked up by name because reflection needs the exact
		// parameter type.
		Class<?> results = Class.forName("android.widget.Filter$FilterResults");
		Filter filter = adapter.getFilter();
		// performFiltering is protected, so it is called by reflection; this first pass's results
		// are kept for publishing.
		Object shown = ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, first));
		// The filter is fetched again, and this second pass's results are dropped; if the filter
		// keeps state from its latest pass, the first pass's published rows would show it.
		ReflectionHelpers.callInstanceMethod(adapter.getFilter(), "performFiltering", ClassParameter.from(CharSequence.class, second));
		// Publishing the first pass's results only now, after the second pass, lets the callers
		// check that the list shows the rows of the first text.
		ReflectionHelpers.callInstanceMethod(filter, "publishResults", ClassParameter.from(CharSequence.class, first),
				ClassParameter.from(results, shown));
	}

	/** The contacts provider of a phone holding the given rows (display name, number). */
	public static class Contacts extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself, so each test sets the rows
		 * before registering it.
		 */
		static String[][] rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Arrays.asList is backed by the array, so sorting it directly would reorder the rows
			// for later queries; the copy avoids that.
			List<String[]> sorted = new ArrayList<>(Arrays.asList(rows));
			// Any sort order that begins with the display-name column, such as "display_name ASC",
			// gets a case-insensitive ascending sort; any other leaves the rows as given.
			if (sortOrder != null && sortOrder.startsWith(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) {
				sorted.sort((a, b) -> a[0].compareToIgnoreCase(b[0]));
			}
			// The cursor's columns follow the caller's projection, so it may ask for the columns
			// in any order.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : sorted) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// The number column takes the row's second value and the name column its
					// first; any other requested column is null.
					values[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? row[1]
							: projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? row[0] : null;
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override public String getType(Uri uri) { return null; }
		/**
		 * The provider answers queries only; any write fails the test with this exception.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
		@Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
	}

	/** SendToActivity with these arguments, then its add-friend button, as the app goes there. */
	private AddFriendActivity addFriend(Bundle args) {
		// The arguments travel as the "bundle" extra, the shape in which SendToActivity reads its
		// share action.
		SendToActivity send = start(SendToActivity.class, new Intent(app(), SendToActivity.class).putExtra("bundle", args));
		// The right button launches the add-friend screen, and nextStarted hands that intent to
		// start.
		view(send, R.id.btnRight).performClick();
		return start(AddFriendActivity.class, nextStarted(send));
	}

	/** The dashboard's My Capsules page once its first answer is in. */
	private MyCapsuleFragment myCapsules() {
		MyCapsuleFragment fragment = myCapsulesNow();
		GridView grid = fragView(fragment, R.id.capsuleListView);
		// Waiting for the first adapter lets callers read the grid's names at once.
		await(() -> grid.getAdapter() != null);
		return fragment;
	}

	private MyCapsuleFragment myCapsulesNow() {
		// MainActivity is started with a null intent, like a plain launch, and its My Capsules
		// fragment is returned.
		return start(MainActivity.class, null).myCapsuleFragment;
	}

	private static <T extends View> T fragView(android.support.v4.app.Fragment fragment, int id) {
		// The fragment must have created its view, or getView() returns null and this throws.
		return fragment.getView().findViewById(id);
	}

	private static List<String> names(GridView grid) {
		List<String> names = new ArrayList<>();
		// A missing adapter yields an empty list instead of throwing, so it can be used inside
		// await before the first load.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			names.add(((Capsule) grid.getAdapter().getItem(i)).capsuleName);
		}
		return names;
	}

	private static List<String> contacts(ListView list) {
		List<String> names = new ArrayList<>();
		// Unlike names, this assumes the list already has an adapter.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((CapsuleContact) list.getAdapter().getItem(i)).name);
		}
		return names;
	}

	/** Long-presses a grid item and returns the content of the popup it shows. */
	private static View longPress(GridView grid, int position) {
		// The listener is called directly with a freshly built row view, and the row id passed is
		// the position itself.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(position, null, grid), position, position);
		return latestPopup();
	}

	private static View latestPopup() {
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		// The popup must be showing, so a long press that opened nothing fails here.
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/** In the rename dialog: an empty name is refused, then the given name is sent. */
	private static void rename(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText field = dialog.findViewById(R.id.textFieldRename);
		// The first click, with the field still empty, must be refused before the name is typed.
		dialog.findViewById(R.id.btnRename).performClick();
		assertEquals("Empty Capsule Name", field.getError().toString());
		field.setText(name);
		dialog.findViewById(R.id.btnRename).performClick();
	}

	private static List<BackendServer.Capsule> owned(String token) {
		List<BackendServer.Capsule> list = new ArrayList<>();
		// Read under the backend's lock since the server may change the map while it is walked.
		synchronized (backend) {
			for (BackendServer.Capsule c : backend.capsules.values()) {
				// The owner is matched by the id of the token's user; an unknown token has no user
				// and throws here.
				if (c.ownerId.equals(backend.usersByToken.get(token).id)) list.add(c);
			}
		}
		return list;
	}

	private static JSONObject capsule(String token, String name) throws Exception {
		// The body is built by concatenation, so a name holding a quote or a backslash would break
		// the JSON.
		return api("POST", "capsule", token, "{\"capsuleName\":\"" + name + "\"}");
	}
}
