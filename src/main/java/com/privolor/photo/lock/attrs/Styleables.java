/*
 * Exposes the MyTextView attribute array from R through a constant of this class.
 */
package com.privolor.photo.lock.attrs;

import com.privolor.photo.lock.R;

public class Styleables {
	public static final int[] MyTextView = R.styleable.MyTextView;
}
