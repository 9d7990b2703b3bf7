/*
 * Autocomplete field that applies one of three shared typefaces from CapsuleApplication.Fonts when
 * it is built. The constructors that take attributes read the integer fontType from the CustomFont
 * styleable and map 1, 2 and 3 to Raleway bold, Titanium and Raleway medium. The code-only
 * constructor applies Raleway bold.
 */
package com.evveren.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.evveren.R;
import com.evveren.app.CapsuleApplication;

public class CapsuleAutocomplete extends AutoCompleteTextView {

	public CapsuleAutocomplete(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
	    // A missing attribute yields 1, so Raleway bold is the default.
	    TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CustomFont);
	    int type = a.getInt(R.styleable.CustomFont_fontType, 1);
	    
	    // In this constructor, values outside 1 to 3 fall back to Titanium.
	    if (type == 1) setRalewayBold(); // Bold
	    else if (type == 2) setTypefaceTitanium(); // Titanium
	    else if (type == 3) setRalewayMedium(); // Medium ( Raleway )
	    else setTypefaceTitanium();	
	    
	    // Recycling returns the TypedArray to a shared pool, so it must come after the last read.
	    a.recycle();
	}    
	
	public CapsuleAutocomplete(Context context, AttributeSet attrs) {
	    super(context, attrs);

	    TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CustomFont);
		int type = a.getInt(R.styleable.CustomFont_fontType, 1);
		
	    // No else here, so a value outside 1 to 3 keeps the typeface set by super.
	    if (type == 1) setRalewayBold(); // Bold
	    else if (type == 2) setTypefaceTitanium(); // Titanium
	    else if (type == 3) setRalewayMedium(); // Medium ( Raleway )

	    a.recycle();
	}

	public CapsuleAutocomplete(Context context) {
	    super(context);
	             
	    setRalewayBold();
	}
		
	public void setRalewayBold() {
		setTypeface(CapsuleApplication.Fonts.RALEWAY_BOLD);
	}

	public void setRalewayMedium() {
		setTypeface(CapsuleApplication.Fonts.RALEWAY_MEDIUM);
	}
	
	public void setTypefaceTitanium() {
		setTypeface(CapsuleApplication.Fonts.TITANIUM);
	}
}
