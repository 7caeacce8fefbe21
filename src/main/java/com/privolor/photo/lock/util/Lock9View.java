/*
 * Draws a 3x3 grid of node drawables and records which nodes the finger passes over. Touch events
 * fill the touched list. onDraw joins those nodes with lines, plus a segment to the finger.
 * ACTION_UP turns the list into a digit string for the callback. Node centres and the radius come
 * from the current view size on every call, and the drawables come from preferences through
 * reloadShapes, which subclasses override.
 */
package com.privolor.photo.lock.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.privolor.photo.lock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern lock. The finger touches nodes 1 to 9 (row by row); when it lifts, the callback
 * gets the touched nodes in order as digits, each node counted once.
 */
public class Lock9View extends View {

    public interface PatternCallback {
        void onFinish(String pattern);
    }

    /**
     * Zero-based node indices in touch order; the contains checks keep each node to one entry.
     */
    private final List<Integer> touched = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PatternCallback callBack;
    private Drawable normalNode, touchedNode;
    private float fingerX, fingerY;

    public Lock9View(Context context) {
        this(context, null);
    }

    public Lock9View(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(0xAAFFFFFF);
        linePaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        reloadShapes();
    }

    public void setCallBack(PatternCallback callBack) {
        this.callBack = callBack;
    }

    /**
     * Re-reads the node drawables stored by the pattern design screen and redraws.
     */
    public void reloadShapes() {
        // The preferences hold drawable resource ids; when none are stored, the first pattern
        // shape pair is used.
        setNodeDrawables(getResources().getDrawable(PrefUtil.getInt(getContext(), "set_shape_ori", R.drawable.shape_pattern_1_ori)),
                getResources().getDrawable(PrefUtil.getInt(getContext(), "set_shape_hover", R.drawable.shape_pattern_1_hover)));
    }

    protected void setNodeDrawables(Drawable normal, Drawable hover) {
        normalNode = normal;
        touchedNode = hover;
        invalidate();
    }

    private float centerX(int node) {
        // The column is node % 3 and the row is node / 3. On a 300x300 view, node 5 is in column
        // 2, row 1, so its centre is (2.5*100, 1.5*100) = (250, 150).
        return (node % 3 + 0.5f) * getWidth() / 3;
    }

    private float centerY(int node) {
        return (node / 3 + 0.5f) * getHeight() / 3;
    }

    private float nodeRadius() {
        // The division is done on ints before scaling: a 300-wide view gives 300/3 = 100 and a
        // radius of 35 px, and a 301-wide view still gives 100.
        return Math.min(getWidth(), getHeight()) / 3 * 0.35f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched.clear();
                // Keeps parent views, such as a pager, from taking over the gesture once a pattern
                // has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the first point may already touch a node
            case MotionEvent.ACTION_MOVE:
                // Every node is tested on every event, and only nodes whose circle the finger
                // actually reaches are added, so a node passed between two move samples is not
                // recorded.
                for (int node = 0; node < 9; node++) {
                    if (!touched.contains(node)
                            && Math.hypot(fingerX - centerX(node), fingerY - centerY(node)) <= nodeRadius()) {
                        touched.add(node);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                StringBuilder pattern = new StringBuilder();
                for (int node : touched) {
                    // Digits are one-based: touched nodes 0, 4 and 8 give "159".
                    pattern.append(node + 1);
                }
                touched.clear();
                // A lift with no touched node, or with no callback set, reports nothing.
                if (pattern.length() > 0 && callBack != null) {
                    callBack.onFinish(pattern.toString());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touched.clear();
                break;
        }
        invalidate();
        // Returning true on ACTION_DOWN is what keeps the later move and up events coming.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 1; i < touched.size(); i++) {
            canvas.drawLine(centerX(touched.get(i - 1)), centerY(touched.get(i - 1)),
                    centerX(touched.get(i)), centerY(touched.get(i)), linePaint);
        }
        if (!touched.isEmpty()) {
            int last = touched.get(touched.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint);
        }
        int r = (int) nodeRadius();
        for (int node = 0; node < 9; node++) {
            // Nodes are drawn after the lines, so they sit on top of them.
            Drawable d = touched.contains(node) ? touchedNode : normalNode;
            int x = (int) centerX(node), y = (int) centerY(node);
            d.setBounds(x - r, y - r, x + r, y + r);
            d.draw(canvas);
        }
    }
}
