package com.evveren.widgets;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView showing how long ago its reference time (milliseconds since the epoch) was, e.g.
 * "5 minutes ago".
 */
public class RelativeTimeTextView extends TextView {

	public RelativeTimeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RelativeTimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeTimeTextView(Context context) {
		super(context);
	}

	/**
	 * The text is set once and does not update as time passes. With minute resolution, spans below
	 * a minute are not shown in seconds.
	 */
	public void setReferenceTime(long referenceTime) {
		setText(DateUtils.getRelativeTimeSpanString(referenceTime, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS));
	}
}
