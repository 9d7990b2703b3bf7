package com.evveren;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.evveren.model.ParallaxViewTransformer;
import com.evveren.util.IntentUtils;
import com.evveren.widgets.CapsuleButton;
import com.evveren.widgets.CapsuleTextView;

/**
 * Walkthrough of the app, one page per part. On the first run (started by FirstScreenActivity,
 * which has finished) it goes on into the app when done; opened from the profile, which starts it
 * with a preview of itself, it just closes.
 */
public class IntroductionActivity extends BaseActivity {
	private static final int[] PAGE_TEXTS = {R.string.tuto_recent, R.string.tuto_mycapsule,
			R.string.tuto_gallery, R.string.tuto_sendto};

	ViewPager viewPager;
	CapsuleButton btnSkip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction, true);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		btnSkip = (CapsuleButton) findViewById(R.id.btnSkip);

		// The transformer moves the view with this id on each page, the same text view that
		// instantiateItem fills in.
		viewPager.setPageTransformer(false, new ParallaxViewTransformer(R.id.txtIntroText));
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGE_TEXTS.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is its inflated view, because instantiateItem returns the view
				// it added.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Not attached on inflate (false), because the pager adds it itself two lines
				// below.
				View page = getLayoutInflater().inflate(R.layout.intro_page, container, false);
				((CapsuleTextView) page.findViewById(R.id.txtIntroText)).setText(PAGE_TEXTS[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endWalkthrough();
			}
		});
	}

	/**
	 * From the profile the screen below is still there; on the first run the app is entered the
	 * way FirstScreenActivity enters it.
	 */
	private void endWalkthrough() {
		// Only the profile starts this with a preview extra. Without it this is the first run, and
		// with FirstScreenActivity gone a next screen must be started.
		if (!getIntent().hasExtra(IntentUtils.KEY_PREVIEW_IMAGE)) {
			Intent intent;
			if (capsuleApplication.getAccessToken() != null && capsuleApplication.isAccountVerified()) {
				intent = new Intent(this, MainActivity.class);
				// A verified, logged-in user gets a fresh task with MainActivity at its root, so
				// Back leaves the app instead of returning here.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else {
				// No token or an unverified account leads to logging in or registering.
				intent = new Intent(this, SplashActivity.class);
			}
			startActivity(intent);
		}
		finish();
	}
}
