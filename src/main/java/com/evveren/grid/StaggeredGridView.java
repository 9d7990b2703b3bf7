package com.evveren.grid;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's staggered photo grid; the Etsy grid does the column layout and scrolling.
 */
public class StaggeredGridView extends com.etsy.android.grid.StaggeredGridView {

	/**
	 * All three constructors pass through, so the grid can be inflated from XML with or without a
	 * style.
	 */
	public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StaggeredGridView(Context context) {
		super(context);
	}
}
