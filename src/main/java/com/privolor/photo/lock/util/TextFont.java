/*
 * TextView that switches to the asset font fonts/t7.ttf when built with XML attributes; one built
 * from a Context alone keeps the default typeface.
 */
package com.privolor.photo.lock.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.privolor.photo.lock.attrs.Styleables;

public class TextFont extends TextView {

	public TextFont(Context context) {
		super(context);
		applyCustomFont(null);
	}

	public TextFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyCustomFont(attrs);
	}

	public TextFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyCustomFont(attrs);
	}

	private void applyCustomFont(AttributeSet attrs) {
		// The one-argument constructor passes null, which skips the font entirely.
		if (attrs != null) {
			TypedArray mTypedArray = getContext().obtainStyledAttributes(attrs, Styleables.MyTextView);
			// A new Typeface is loaded from assets for each instance; if the asset is missing,
			// createFromAsset throws and the view fails to construct.
			Typeface regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/t7.ttf");
			setTypeface(regular);
			mTypedArray.recycle();
		}
	}

}
