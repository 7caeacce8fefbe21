/*
 * RelativeLayout that takes its offered width exactly, sets its height to width * 2 / 1.38, then
 * applies six-pixel padding on every side.
 */
package com.privolor.photo.lock.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SquareLayoutPassword extends RelativeLayout {
	
public SquareLayoutPassword(Context context) {
        super(context);
    }

    public SquareLayoutPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayoutPassword(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }    
    
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	int desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    	
    	// Width 690 gives 1380 / 1.38 = 1000, so height is about 1.45 times width; the int cast
    	// drops any fraction.
    	super.onMeasure(
    			View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.EXACTLY),
    			View.MeasureSpec.makeMeasureSpec((int) (desiredWidth * 2/1.38), View.MeasureSpec.EXACTLY)); 
    	
    	// Raw pixels, not dp; set after measuring, so this pass measured the children with the
    	// earlier padding.
    	setPadding(6,6,6,6);
    }
}
