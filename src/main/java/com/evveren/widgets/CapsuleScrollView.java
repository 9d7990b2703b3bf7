/*
 * ScrollView with the two standard constructors and a touch override that changes nothing.
 */
package com.evveren.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CapsuleScrollView extends ScrollView {

	public CapsuleScrollView(Context context) {
		super(context);
	}

	public CapsuleScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    /**
     * This passes every event straight to ScrollView, so touch handling is the same as the base
     * class.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	return super.dispatchTouchEvent(ev);
    }
}
