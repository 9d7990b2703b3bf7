/*
 * Edit field that sets one of three shared typefaces from CapsuleApplication.Fonts. The
 * constructors that take attributes read the CustomFont fontType and map 1, 2 and 3 to Raleway
 * bold, Titanium and Raleway medium. The code-only constructor uses Titanium instead.
 */
package com.evveren.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.evveren.R;
import com.evveren.app.CapsuleApplication;

public class CapsuleEditText extends EditText {
	
	public CapsuleEditText(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CustomFont);
	    // When the attribute is absent the value is 1, which gives Raleway bold.
	    int type = a.getInt(R.styleable.CustomFont_fontType, 1);
	    
	    // In this constructor any value outside 1 to 3 ends on Titanium.
	    if (type == 1) setRalewayBold(); // Bold
	    else if (type == 2) setTypefaceTitanium(); // Titanium
	    else if (type == 3) setRalewayMedium(); // Medium ( Raleway )
	    else setTypefaceTitanium();
	    
	    // This comes after the read because recycling hands the array back to the shared pool.
	    a.recycle();
	}
	
	public CapsuleEditText(Context context, AttributeSet attrs) {
	    super(context, attrs);

	    TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CustomFont);
	    int type = a.getInt(R.styleable.CustomFont_fontType, 1);
	    
	    // A value outside 1 to 3 matches no branch here and keeps the inherited typeface.
	    if (type == 1) setRalewayBold(); // Bold
	    else if (type == 2) setTypefaceTitanium(); // Titanium
	    else if (type == 3) setRalewayMedium(); // Medium ( Raleway )
	    
	    a.recycle();
	}

	public CapsuleEditText(Context context) {
	    super(context);
	                    
	    // With no attributes, the default here is Titanium, not the Raleway bold that an absent
	    // attribute gives.
	    setTypefaceTitanium();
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
