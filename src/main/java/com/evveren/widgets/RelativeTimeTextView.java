package com.evveren.widgets;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView showing how long ago its reference time (milliseconds since the epoch) was, e.g.
 * "5 minutes ago"; the text is refreshed every minute while the view is attached.
 */
public class RelativeTimeTextView extends TextView {

	private long referenceTime;

	private final Runnable updater = new Runnable() {
		@Override
		public void run() {
			updateText();
			postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
		}
	};

	public RelativeTimeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RelativeTimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeTimeTextView(Context context) {
		super(context);
	}

	public void setReferenceTime(long referenceTime) {
		this.referenceTime = referenceTime;
		updateText();
	}

	private void updateText() {
		setText(DateUtils.getRelativeTimeSpanString(referenceTime, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		postDelayed(updater, DateUtils.MINUTE_IN_MILLIS);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(updater);
		super.onDetachedFromWindow();
	}
}
