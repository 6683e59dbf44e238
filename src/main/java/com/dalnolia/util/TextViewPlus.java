/*
 * TextView that, when inflated with XML attributes, loads a typeface from an app asset named by a
 * styled attribute and applies it, sharing loaded typefaces across all instances through a static
 * cache keyed by asset path.
 */
package com.dalnolia.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalnolia.R;

import java.util.HashMap;

public class TextViewPlus extends TextView {

	public TextViewPlus(Context context) {
		super(context);
	}

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	/** Typefaces loaded from assets, keyed by asset path. */
	private static HashMap<String, Typeface> FONT_CACHE = new HashMap<String, Typeface>();

	/**
	 * The path is read from index 0 of the TextViewPlus styleable, and the boolean result is
	 * ignored, so a failed load keeps the default typeface.
	 */
	private void setCustomFont(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);

		String customFont = a.getString(0);
		setCustomFont(context, customFont);

		a.recycle();
	}

	public boolean setCustomFont(Context context, String font) {

		try {
			Typeface tf;
			if (FONT_CACHE.containsKey(font)) {
				tf = FONT_CACHE.get(font);
			} else {
				tf = Typeface.createFromAsset(context.getAssets(), font);
				FONT_CACHE.put(font, tf);
			}

			if (tf != null) {
				setTypeface(tf);
			}

		} catch (Exception e) {
			// A failed asset load is never cached, so later calls retry it.
			return false;
		}

		return true;
	}

}
