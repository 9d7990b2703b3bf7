package com.evveren.util;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pager transform with a depth effect: the page moving out to the left slides normally, while the
 * page on the right stays in place, fading and shrinking as it goes.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();

		if (position < -1 || position > 1) {
			// Off screen on either side.
			view.setAlpha(0);
		} else if (position <= 0) {
			// The left page moves with the default slide.
			view.setAlpha(1);
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);
		} else {
			// The right page is held in place against the slide, fading out and shrinking to
			// MIN_SCALE as position goes from 0 to 1.
			view.setAlpha(1 - position);
			// This cancels the pager's own slide. At position 0.5 on a 1080 px page, the -540 px
			// shift keeps the page in place.
			view.setTranslationX(pageWidth * -position);
			// Position 0.5 gives 0.75 + 0.25 * 0.5 = 0.875. Position 0 gives full size and
			// position 1 gives MIN_SCALE.
			float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);
		}
	}
}
