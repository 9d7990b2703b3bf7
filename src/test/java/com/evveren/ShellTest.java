/*
 * Tests the app's shell. This covers launch routing from FirstScreenActivity, the four-page
 * walkthrough, the welcome screen, MainActivity's three-page pager and its back handling, the
 * swipe-back sliding panel fed by a preview image in the intent, and the one-time tutorial
 * dialogs. Most checks read the next started intent instead of running the target screen. idle
 * advances the main looper by 100 ms steps so pager moves and dialogs take effect.
 */
package com.evveren;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evveren.fragment.AlbumFragment;
import com.evveren.fragment.MyCapsuleFragment;
import com.evveren.fragment.RecentFragment;
import com.evveren.tuto.RecentMemoriesDialog;
import com.evveren.util.IntentUtils;
import com.evveren.widgets.SlidingLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App shell: launch routing, walkthrough, welcome screen, dashboard pager, swipe back and the
 * tutorial dialogs.
 */
public class ShellTest extends Harness {

	@Test
	public void launchRouting() {
		Activity first = start(FirstScreenActivity.class, null);
		// On first launch the walkthrough opens, the routing screen finishes, and the camera
		// tutorial flag reads false.
		assertStarted(IntroductionActivity.class, nextStarted(first));
		assertTrue(first.isFinishing());
		assertFalse(app().shouldShowCameraTuto());

		// A second launch skips the walkthrough and goes to the welcome screen.
		assertStarted(SplashActivity.class, nextStarted(start(FirstScreenActivity.class, null)));

		// An access token with no logged-in user still routes to the welcome screen.
		app().setAccessToken("some-token");
		assertStarted(SplashActivity.class, nextStarted(start(FirstScreenActivity.class, null)));

		logIn("Ada");
		Intent main = nextStarted(start(FirstScreenActivity.class, null));
		assertStarted(MainActivity.class, main);
		// MainActivity is started with FLAG_ACTIVITY_CLEAR_TASK, which clears the task so back
		// cannot return to earlier screens.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	@Test
	public void walkthrough() {
		Activity intro = start(IntroductionActivity.class, new Intent(app(), IntroductionActivity.class));
		ViewPager pager = view(intro, R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(intro.getString(R.string.tuto_recent), pageText(pager));
		// Jumps to the last of the four pages without animation; idle lets it lay out before the
		// text is read.
		pager.setCurrentItem(3, false);
		idle();
		assertEquals(intro.getString(R.string.tuto_sendto), pageText(pager));
		view(intro, R.id.btnSkip).performClick();
		assertStarted(SplashActivity.class, nextStarted(intro));
		assertTrue(intro.isFinishing());

		// From the profile it only closes, back onto the profile.
		logIn("Ben");
		Activity profile = start(UserProfileActivity.class, null);
		view(profile, R.id.txtWalkThro).performClick();
		Intent again = nextStarted(profile);
		assertStarted(IntroductionActivity.class, again);
		intro = start(IntroductionActivity.class, again);
		view(intro, R.id.btnSkip).performClick();
		// Skipping from the profile starts nothing new.
		assertNull(nextStarted(intro));
		assertTrue(intro.isFinishing());
		assertFalse(profile.isFinishing());
	}

	@Test
	public void welcome() {
		Activity splash = start(SplashActivity.class, null);
		view(splash, R.id.btnLogin).performClick();
		assertStarted(LoginActivity.class, nextStarted(splash));
		view(splash, R.id.btnRegister).performClick();
		assertStarted(RegisterActivity.class, nextStarted(splash));
		assertFalse(splash.isFinishing());
	}

	@Test
	public void dashboard() {
		logIn("Cy");
		MainActivity main = start(MainActivity.class, null);
		ViewPager pager = view(main, R.id.viewpager);
		// The dashboard opens on the middle page, 1.
		assertEquals(1, pager.getCurrentItem());
		FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
		assertEquals(3, pages.getCount());
		assertTrue(pages.getItem(0) instanceof AlbumFragment && pages.getItem(0).isAdded());
		assertTrue(pages.getItem(1) instanceof RecentFragment && pages.getItem(1).isAdded());
		assertTrue(pages.getItem(2) instanceof MyCapsuleFragment && pages.getItem(2).isAdded());
		// Back from either side page returns to page 1 instead of finishing; only back on page 1
		// finishes.
		for (int page : new int[] {0, 2}) {
			pager.setCurrentItem(page, false);
			idle();
			main.onBackPressed();
			assertEquals(1, pager.getCurrentItem());
			assertFalse(main.isFinishing());
		}
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void swipeBack() {
		logIn("Eve");
		Activity profile = start(UserProfileActivity.class, null);
		view(profile, R.id.txtWalkThro).performClick();
		Intent intent = nextStarted(profile);
		// Opening the walkthrough from the profile attaches a non-empty preview image.
		assertTrue(intent.getByteArrayExtra(IntentUtils.KEY_PREVIEW_IMAGE).length > 0);
		Activity intro = start(IntroductionActivity.class, intent);
		ImageView preview = view(intro, R.id.iv_preview);
		assertNotNull(preview.getDrawable());
		// The preview starts scaled to 0.65.
		assertEquals(0.65f, preview.getScaleX(), 0.001f);
		// A half-width drag leaves the screen open but grows the preview.
		drag(intro, 0.5f);
		assertFalse(intro.isFinishing());
		assertTrue(preview.getScaleX() > 0.65f);
		// A drag across the full width finishes the screen.
		drag(intro, 1f);
		assertTrue(intro.isFinishing());
	}

	@Test
	public void swipeBackNeedsADecodablePreview() {
		Activity plain = start(SplashActivity.class, null);
		// Without a preview extra there is no drawable, and a full drag does not finish the
		// screen.
		assertNull(((ImageView) view(plain, R.id.iv_preview)).getDrawable());
		drag(plain, 1f);
		assertFalse(plain.isFinishing());

		Intent empty = new Intent(app(), SplashActivity.class)
				.putExtra(IntentUtils.KEY_PREVIEW_IMAGE, new byte[0]);
		Activity blank = start(SplashActivity.class, empty);
		drag(blank, 1f);
		assertFalse(blank.isFinishing());
	}

	@Test
	public void tutorials() {
		logIn("Fay");
		app().enableHelp();
		MainActivity main = start(MainActivity.class, null);
		// The recent page is shown first, so its tutorial is the first one displayed; showing it
		// clears its flag.
		assertDialogText(R.string.tuto_recent);
		assertFalse(app().shouldShowRecentTuto());
		ViewPager pager = view(main, R.id.viewpager);
		pager.setCurrentItem(2, false);
		idle();
		assertDialogText(R.string.tuto_mycapsule);
		assertFalse(app().shouldShowMycapsuleTuto());
		pager.setCurrentItem(0, false);
		idle();
		assertDialogText(R.string.tuto_gallery);
		assertFalse(app().shouldShowGalleryTuto());

		// Once shown, a page's tutorial does not come back.
		Dialog last = ShadowDialog.getLatestDialog();
		pager.setCurrentItem(2, false);
		idle();
		start(MainActivity.class, null);
		// The same dialog object means no tutorial dialog was shown again.
		assertSame(last, ShadowDialog.getLatestDialog());

		Activity profile = start(UserProfileActivity.class, null);
		// Re-enabling help from the profile sets all three tutorial flags again.
		view(profile, R.id.txtEnableTuto).performClick();
		assertEquals("Help view enabled", ShadowToast.getTextOfLatestToast());
		assertTrue(app().shouldShowRecentTuto() && app().shouldShowMycapsuleTuto() && app().shouldShowGalleryTuto());

		// The recent memories dialog shows whatever info its factory is given.
		RecentMemoriesDialog.newInstance("Pull down to refresh").show(main.getSupportFragmentManager(), "info");
		idle();
		TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.txtDemoText);
		assertEquals("Pull down to refresh", info.getText().toString());
	}

	private static void assertStarted(Class<?> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Text of the walkthrough page now in view. */
	private static String pageText(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The page whose left edge equals the pager's scroll offset is the one in view.
			if (page.getLeft() == pager.getScrollX()) {
				return ((TextView) page.findViewById(R.id.txtIntroText)).getText().toString();
			}
		}
		// null when no page is aligned, as during a scroll.
		return null;
	}

	private static void assertDialogText(int text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView demo = dialog.findViewById(R.id.txtDemoText);
		assertEquals(dialog.getContext().getString(text), demo.getText().toString());
	}

	/** Drags the activity's sliding panel from where it is to the given part of the width, not letting go. */
	private static void drag(Activity activity, float part) {
		SlidingLayout layout = view(activity, R.id.slide_layout);
		// The press starts one pixel inside the content view's left edge.
		float from = view(activity, R.id.content_view).getLeft() + 1;
		float y = layout.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
					from + (layout.getWidth() * part + 1 - from) * i / 10, y, 0));
		}
		// No ACTION_UP is sent; the looper is only advanced so the panel reacts to where the
		// finger stopped.
		idle();
	}
}
