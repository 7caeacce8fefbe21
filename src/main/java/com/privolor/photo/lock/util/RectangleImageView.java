/*
 * ImageView that keeps the width it is offered and derives its height from that width, ignoring
 * the image's own size and the parent's measure modes.
 */
package com.privolor.photo.lock.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class RectangleImageView extends ImageView {

	public RectangleImageView(Context context) {
		super(context);
	}

	public RectangleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RectangleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);

		// The multiply is integer, then the division is done as double and truncated: width 1000
		// gives 3000 / 1.778 = 1687.3, so height 1687.
		super.onMeasure(View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec((int) (desiredWidth * 3 / 1.778), View.MeasureSpec.EXACTLY));
	}
}
