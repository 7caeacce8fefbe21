/*
 * Stops swiping on every instance while the shared static flag is false, and resumes when the flag
 * is set back to true.
 */
package com.privolor.photo.lock.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that does not swipe while pagingEnabled is false, as the pattern views set it while
 * a pattern is drawn.
 */
public class CustomViewPager extends ViewPager {
    /**
     * Static, so one flag governs every CustomViewPager at once.
     */
    public static boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting hands every move to the child under the finger.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
