/*
 * Button that picks its typeface from the shared CapsuleApplication.Fonts set. Constructors that
 * take attributes map the CustomFont fontType values 1, 2 and 3 to Raleway bold, Titanium and
 * Raleway medium. The code-only constructor uses Titanium.
 */
package com.evveren.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.evveren.R;
import com.evveren.app.CapsuleApplication;

public class CapsuleButton extends Button {
	
	public CapsuleButton(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
	    TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CustomFont);
	    // A missing attribute gives 1, so inflated buttons default to Raleway bold, unlike the
	    // Titanium of the code-only constructor.
	    int type = a.getInt(R.styleable.CustomFont_fontType, 1);
	    
	    // With no else branch, values outside 1 to 3 keep the typeface from super.
	    if (type == 1) setRalewayBold(); // Bold
	    else if (type == 2) setTypefaceTitanium(); // Titanium
	    else if (type == 3) setRalewayMedium(); // Medium ( Raleway )
	    
	    // This must follow the read, since a recycled TypedArray is back in the shared pool.
	    a.recycle();
	}
	
	public CapsuleButton(Context context, AttributeSet attrs) {
	    super(context, attrs);

	    TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CustomFont);
	    int type = a.getInt(R.styleable.CustomFont_fontType, 1);		
	    
	    if (type == 1) setRalewayBold(); // Bold
	    else if (type == 2) setTypefaceTitanium(); // Titanium
	    else if (type == 3) setRalewayMedium(); // Medium ( Raleway )
	    else setTypefaceTitanium();  
	    
	    a.recycle();
	}

	public CapsuleButton(Context context) {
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
