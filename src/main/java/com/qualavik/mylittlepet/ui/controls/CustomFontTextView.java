/*
 * A TextView whose fontName attribute selects a typeface loaded from the app assets. Loaded
 * typefaces are kept in a static map keyed by asset path, so later views using the same font file
 * reuse the same Typeface instead of loading it again.
 */
package com.qualavik.mylittlepet.ui.controls;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;

import java.util.HashMap;

public class CustomFontTextView extends TextView {

    /**
     * Shared by every instance and never cleared, so each distinct font path stays loaded once it
     * has been created.
     */
    static final HashMap<String,Typeface> typefaceCache = new HashMap<String,Typeface>();
    public static Typeface getTypeface(Context ctx, String fontPath)
    {
    	HashMap<String,Typeface> cache = typefaceCache;
    	Typeface retVal = cache.get(fontPath);
    	
    	if (retVal == null) {
    		AssetManager assets = ctx.getAssets();
            retVal = Typeface.createFromAsset(assets, fontPath);
            cache.put(fontPath, retVal);
    	}
    	
    	return retVal;
    }
    
	//Constructors
	public CustomFontTextView(Context context) {
		super(context);
		applyAttributes(null);
	}
	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}
	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(attrs);
	}
	
	/**
	 * The fontName attribute names a font file in the app assets. A font that can't be loaded
	 * leaves the default typeface.
	 */
	private void applyAttributes(AttributeSet attrs){
		if (attrs == null) return;
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
		String fontName = a.getString(R.styleable.CustomFontTextView_fontName);
		a.recycle();
		// In the layout editor, the default typeface is kept.
		if (fontName == null || isInEditMode()) return;
		try {
			// A failed load throws before anything is cached, so the next view using that font
			// tries to load it again.
			setTypeface(getTypeface(getContext(), fontName));
		} catch (RuntimeException e) {
			// missing or unreadable font asset
		}
	}
}
