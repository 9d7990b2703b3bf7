/*
 * Callback interface taking one SwipeDirection value for a swipe.
 */
package com.evveren.interfaces;

import com.evveren.model.SwipeDirection;

public interface OnSwipeListener {
	public void onSwipe(SwipeDirection direction) ;
}
