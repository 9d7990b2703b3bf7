package com.evveren.widgets;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Sliding pane used as the root of every activity for swipe-back: the content panel slides to the
 * right over the preview of the previous screen. Sliding can be turned off with setSlideable.
 */
public class SlidingLayout extends SlidingPaneLayout {

	/**
	 * Slideable until setSlideable(false).
	 */
	private boolean slideable = true;

	public SlidingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingLayout(Context context) {
		super(context);
	}

	/**
	 * When false the panel ignores touches, so it cannot be dragged open.
	 */
	public void setSlideable(boolean slideable) {
		this.slideable = slideable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Both intercept and touch refuse when off, so a drag can start neither from a child's
		// touches nor from the panel itself.
		return slideable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return slideable && super.onTouchEvent(ev);
	}

	/**
	 * Slide listener whose callbacks do nothing; override only the ones needed.
	 */
	public static class SimpleSlideListener extends SlidingPaneLayout.SimplePanelSlideListener {
	}
}
