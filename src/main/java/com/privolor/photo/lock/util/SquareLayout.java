/*
 * RelativeLayout with the same width-to-height rule as RectangleImageView, plus a fixed four-pixel
 * padding on every side.
 */
package com.privolor.photo.lock.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {
	
public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }    
    
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	int desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    	
    	// Width 400 gives 1200 / 1.778 = 674.9, measured as height 674; both specs are EXACTLY, so
    	// any height limit from the parent is ignored.
    	super.onMeasure(
    			View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.EXACTLY),
    			View.MeasureSpec.makeMeasureSpec((int) (desiredWidth * 3/1.778), View.MeasureSpec.EXACTLY)); 
    	
    	// Raw pixels, not dp, and applied after super.onMeasure, so the measurement just done used
    	// whatever padding was in place before.
    	setPadding(4,4,4,4);
    }
}
