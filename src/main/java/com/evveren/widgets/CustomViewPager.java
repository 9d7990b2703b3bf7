/*
 * ViewPager built only from XML attributes.
 */
package com.evveren.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CustomViewPager extends ViewPager {
 
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // A zero length means no fading edge is drawn.
        setFadingEdgeLength(0);
    } 
}
