/*
 * Covers the 3x3 pattern view on the set screens, its shape picker and the photo pattern flow.
 * Patterns are drawn with TestSupport.drawPattern using nodes 1 to 9 and are stored as those
 * digits in touch order. drawnWithNode1Touched records which images the view paints, and nodes
 * builds the list it should paint, so a chosen shape can be checked all the way to the drawing.
 * The last test follows one photo pattern from the style list, through the design and set screens,
 * to unlocking the lock screen.
 */
package com.privolor.photo.lock.activity;

import android.graphics.Bitmap;
import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.Lock9View;
import com.privolor.photo.lock.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.privolor.photo.lock.activity.TestSupport.drawPattern;
import static com.privolor.photo.lock.activity.TestSupport.idle;
import static com.privolor.photo.lock.activity.TestSupport.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatternTest {

    /** The images the view draws, with a finger resting on node 1. */
    private static List<Bitmap> drawnWithNode1Touched(Lock9View view) {
        final List<Bitmap> drawn = new ArrayList<>();
        // A third of the width and height split the view into a 3x3 grid; width/6 and height/6 is
        // the centre of the top-left cell, for example (50, 50) in a 300 by 300 view, so this
        // touch lands on node 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 6f, view.getHeight() / 6f, 0));
        // Both drawBitmap forms are overridden to record each bitmap in call order instead of
        // drawing it, so the list shows the image each node was painted with.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(bitmap);
            }
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }
        });
        // Cancel ends the touch, so node 1 is not left selected for the next drawing.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        return drawn;
    }

    private static List<Bitmap> nodes(int touched, int untouched) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Nine entries, one per node, all the untouched image; entry 0 is then swapped for the
        // touched image because only node 1 is touched, which assumes the view draws node 1 first.
        List<Bitmap> nodes = new ArrayList<>(Collections.nCopies(9, ((BitmapDrawable) res.getDrawable(untouched)).getBitmap()));
        nodes.set(0, ((BitmapDrawable) res.getDrawable(touched)).getBitmap());
        return nodes;
    }

    @Test
    public void choosingAShapeStoresBothIdsAndTheViewDrawsIt() {
        DesignPatternPasswordActivity activity = Robolectric.buildActivity(DesignPatternPasswordActivity.class).setup().get();
        Lock9View lockView = (Lock9View) activity.findViewById(R.id.lock_9_view);
        // Before any choice the view paints the shape 1 images; the lists are compared entry by
        // entry.
        assertEquals(nodes(R.drawable.shape_pattern_1_hover, R.drawable.shape_pattern_1_ori), drawnWithNode1Touched(lockView));

        activity.findViewById(R.id.imgPatternEdit).performClick();
        idle();
        RecyclerView shapes = (RecyclerView) activity.findViewById(R.id.rcyviewPatternShape);
        // Position 1 is the second shape; its ids at index 1 of the two AppConfig arrays are
        // stored, and the same view, without being rebuilt, now paints shape 2.
        shapes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgViewPatternShape).performClick();

        assertEquals(AppConfig.shapePatterns[1].intValue(), PrefUtil.getInt(activity, "set_shape_ori", 0));
        assertEquals(AppConfig.shapePatternsHover[1].intValue(), PrefUtil.getInt(activity, "set_shape_hover", 0));
        assertEquals(nodes(R.drawable.shape_pattern_2_hover, R.drawable.shape_pattern_2_ori), drawnWithNode1Touched(lockView));
    }

    @Test
    public void settingAPatternNeedsFourDotsAndTheSameDrawingTwice() {
        // A keypad code is stored first so it can be checked that a mismatched repeat leaves it in
        // place.
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "is_Keypad", "1234");
        PasswordPatternActivity activity = Robolectric.buildActivity(PasswordPatternActivity.class).setup().get();
        Lock9View lockView = (Lock9View) activity.findViewById(R.id.lock_9_view);
        TextView title = (TextView) activity.findViewById(R.id.txtPatternTitle);

        // Three dots are refused with a toast and the title stays on the first prompt; four dots,
        // as in 1,2,3,6, are accepted.
        drawPattern(lockView, 1, 2, 3);
        assertEquals("Connect at least 4 dots. Try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Draw an unlock pattern", title.getText().toString());

        drawPattern(lockView, 1, 2, 3, 6);
        assertEquals("Draw pattern again to confirm", title.getText().toString());

        // Adding node 9 makes the repeat differ from 1236, so it is refused, the screen stays open
        // and the keypad code is unchanged.
        drawPattern(lockView, 1, 2, 3, 6, 9);
        assertEquals("Pattern not matched. Try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("1234", pref("is_Keypad"));

        drawPattern(lockView, 1, 2, 3, 6);
        TestSupport.assertStyleOnly("is_Pattern", "1236");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingAPhotoPatternStoresItUnderItsOwnKey() {
        // A plain pattern is stored first; the photo pattern must go under its own key without
        // being mixed up with it.
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "is_Pattern", "1236");
        PasswordPhotoPatternActivity activity = Robolectric.buildActivity(PasswordPhotoPatternActivity.class).setup().get();
        Lock9View lockView = (Lock9View) activity.findViewById(R.id.lock_9_view_pp);

        drawPattern(lockView, 1, 2);
        assertEquals("Connect at least 4 dots. Try again.", ShadowToast.getTextOfLatestToast());
        // 7,5,3,6 is taken as the first drawing and 7,5,3,2 fails as its repeat; the next 7,5,3,6
        // still completes the set, so a failed repeat keeps the first drawing.
        drawPattern(lockView, 7, 5, 3, 6);
        drawPattern(lockView, 7, 5, 3, 2);
        assertEquals("Pattern not matched. Try again.", ShadowToast.getTextOfLatestToast());
        drawPattern(lockView, 7, 5, 3, 6);

        TestSupport.assertStyleOnly("is_Photo_Pattern", "7536");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNodeCountsOnceInTheOrderTouched() {
        PasswordPatternActivity activity = Robolectric.buildActivity(PasswordPatternActivity.class).setup().get();
        Lock9View lockView = (Lock9View) activity.findViewById(R.id.lock_9_view);
        // A node touched again is ignored and the first touch order is kept, so 5,1,5,9,1,3
        // becomes 5193; the second drawing 5,1,9,3 then matches it and 5193 is stored.
        drawPattern(lockView, 5, 1, 5, 9, 1, 3);
        drawPattern(lockView, 5, 1, 9, 3);
        assertEquals("5193", pref("is_Pattern"));
    }

    @Test
    public void aPhotoPatternRunsFromTheStyleListToTheLockScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SelectPasswordStyleActivity> list = Robolectric.buildActivity(SelectPasswordStyleActivity.class).setup();
        list.get().findViewById(R.id.relSelectPP).performClick();
        // The intent the style list started is built directly, so the design screen gets whatever
        // extras the list sent.
        Intent design = shadowOf(list.get()).getNextStartedActivity();
        DesignPhotoPatternPasswordActivity designer = Robolectric.buildActivity(DesignPhotoPatternPasswordActivity.class, design).setup().get();
        // Both photo slots, normal and light, get a 200 by 200 cyan picture through pickAndCrop
        // before Done is tapped.
        for (int slot : new int[]{R.id.imgPhotoPatternNormal, R.id.imgPhotoPatternLight}) {
            designer.findViewById(slot).performClick();
            TestSupport.pickAndCrop(designer, TestSupport.picture(200, 200, Color.CYAN), R.id.btnCropSave);
        }
        designer.findViewById(R.id.imgPPDone).performClick();
        Intent set = shadowOf(designer).getNextStartedActivity();
        assertEquals(PasswordPhotoPatternActivity.class.getName(), set.getComponent().getClassName());

        PasswordPhotoPatternActivity setter = Robolectric.buildActivity(PasswordPhotoPatternActivity.class, set).setup().get();
        drawPattern(setter.findViewById(R.id.lock_9_view_pp), 2, 5, 8, 9);
        drawPattern(setter.findViewById(R.id.lock_9_view_pp), 2, 5, 8, 9);
        // The list is paused and resumed so it shows what was stored while it was in the
        // background.
        list.pause().resume();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.imgViewSelectPP).getVisibility());

        // A fresh lock screen on page 0 shows the photo pattern view, and the same 2,5,8,9 drawing
        // finishes it.
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        ((ViewPager) lock.rootLayout.findViewById(R.id.pager)).setCurrentItem(0);
        idle();
        drawPattern(lock.rootLayout.findViewById(R.id.lock_9_view_pp), 2, 5, 8, 9);
        assertTrue(lock.isFinishing());
    }
}
