package com.evveren.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evveren.app.CapsuleApplication;

/**
 * TextView drawn with the icon font, so its text (the font_icon_* strings) shows as icons.
 */
public class FontIcon extends TextView {

	/**
	 * Every constructor sets the typeface: inflation uses the two-argument one and code usually
	 * the one-argument one.
	 */
	public FontIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(CapsuleApplication.Fonts.FONT_ICON);
	}

	public FontIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(CapsuleApplication.Fonts.FONT_ICON);
	}

	public FontIcon(Context context) {
		super(context);
		setTypeface(CapsuleApplication.Fonts.FONT_ICON);
	}
}
