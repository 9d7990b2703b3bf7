/*
 * Text view that sets its typeface from CapsuleApplication.Fonts. Constructors that take
 * attributes map the CustomFont fontType values 1, 2 and 3 to Raleway bold, Titanium and Raleway
 * medium. The code-only constructor uses Titanium.
 */
package com.evveren.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evveren.R;
import com.evveren.app.CapsuleApplication;

public class CapsuleTextView extends TextView {
	
	public CapsuleTextView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);

	    TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CustomFont);
	    // An absent attribute reads as 1, giving Raleway bold.
	    int type = a.getInt(R.styleable.CustomFont_fontType, 1);		
	    
	    // This constructor has no else, so values outside 1 to 3 leave the typeface from super.
	    if (type == 1) setRalewayBold(); // Bold
	    else if (type == 2) setTypefaceTitanium(); // Titanium
	    else if (type == 3) setRalewayMedium(); // Medium ( Raleway )
	    
	    a.recycle();
	}
	
	public CapsuleTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);

	    TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CustomFont);
	    int type = a.getInt(R.styleable.CustomFont_fontType, 1);
	    
	    if (type == 1) setRalewayBold(); // Bold
	    else if (type == 2) setTypefaceTitanium(); // Titanium
	    else if (type == 3) setRalewayMedium(); // Medium ( Raleway )
	    else setTypefaceTitanium();
	    
	    // This comes after the read, as the recycled array goes back to the shared pool.
	    a.recycle();
	}

	public CapsuleTextView(Context context) {
	    super(context);
	                    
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
