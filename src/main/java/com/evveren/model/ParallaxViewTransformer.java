/*
 * ViewPager page transformer that gives pages a parallax slide. ViewPager passes each page with
 * its offset, and transformPage shifts the child with the configured id, or the page itself when
 * no such child exists, against the swipe by the offset times the page width divided by 1.4. Pages
 * more than one width to the right are left untouched.
 */
package com.evveren.model;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ParallaxViewTransformer implements ViewPager.PageTransformer {

    /**
     * Resource id of the child view shifted inside each page.
     */
    private int mImageId;

    public ParallaxViewTransformer(int viewId) {
        mImageId = viewId;
    }

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        View imageView = view;

        // Falls back to the page view itself when it has no child with that id.
        if (view.findViewById(mImageId) != null) {
            imageView = view.findViewById(mImageId);
        }

        if (position <= 0) {
            // Shift the image slower than the page to get the parallax effect
            if (imageView.getId() == mImageId) {
                // Example: width 1080 at position -0.5 gives 0.5 * 1080 / 1.4, about 385.7 px.
                imageView.setTranslationX(-position * (pageWidth) / 1.4f);
            } else {
                // A page without the child has its translation reset to 0 rather than shifted.
                imageView.setTranslationX(0);
            }

        } else if (position <= 1) { // (0,1]
            // Here a missing child means the whole page is shifted; at position 1 and width 1080
            // that is about -771.4 px.
            imageView.setTranslationX(-position * (pageWidth) / 1.4f);
        }
    }
}
