package com.privolor.photo.lock.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowToast;

import static com.privolor.photo.lock.activity.TestSupport.drawPattern;
import static com.privolor.photo.lock.activity.TestSupport.idle;
import static com.privolor.photo.lock.activity.TestSupport.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PatternTest {

    /** The colour the view draws near the top-left corner of node 1's image. */
    private static int nodeCorner(Lock9View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        float r = Math.min(view.getWidth(), view.getHeight()) / 3 * 0.35f;
        return bitmap.getPixel((int) (view.getWidth() / 6f - 0.8f * r), (int) (view.getHeight() / 6f - 0.8f * r));
    }

    @Test
    public void choosingAShapeStoresBothIdsAndTheViewDrawsIt() {
        DesignPatternPasswordActivity activity = Robolectric.buildActivity(DesignPatternPasswordActivity.class).setup().get();
        Lock9View lockView = (Lock9View) activity.findViewById(R.id.lock_9_view);
        // Pattern 1 is a round node, so the corner of its square is empty.
        assertEquals(0, Color.alpha(nodeCorner(lockView)));

        activity.findViewById(R.id.imgPatternEdit).performClick();
        idle();
        RecyclerView shapes = (RecyclerView) activity.findViewById(R.id.rcyviewPatternShape);
        shapes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgViewPatternShape).performClick();

        assertEquals(AppConfig.shapePatterns[1].intValue(), PrefUtil.getInt(activity, "set_shape_ori", 0));
        assertEquals(AppConfig.shapePatternsHover[1].intValue(), PrefUtil.getInt(activity, "set_shape_hover", 0));
        // Pattern 2 is a square node, which fills that corner.
        assertEquals(255, Color.alpha(nodeCorner(lockView)));
    }

    @Test
    public void settingAPatternNeedsFourDotsAndTheSameDrawingTwice() {
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "is_Keypad", "1234");
        PasswordPatternActivity activity = Robolectric.buildActivity(PasswordPatternActivity.class).setup().get();
        Lock9View lockView = (Lock9View) activity.findViewById(R.id.lock_9_view);
        TextView title = (TextView) activity.findViewById(R.id.txtPatternTitle);

        drawPattern(lockView, 1, 2, 3);
        assertEquals("Connect at least 4 dots. Try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Draw an unlock pattern", title.getText().toString());

        drawPattern(lockView, 1, 2, 3, 6);
        assertEquals("Draw pattern again to confirm", title.getText().toString());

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
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "is_Pattern", "1236");
        PasswordPhotoPatternActivity activity = Robolectric.buildActivity(PasswordPhotoPatternActivity.class).setup().get();
        Lock9View lockView = (Lock9View) activity.findViewById(R.id.lock_9_view_pp);

        drawPattern(lockView, 1, 2);
        assertEquals("Connect at least 4 dots. Try again.", ShadowToast.getTextOfLatestToast());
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
        drawPattern(lockView, 5, 1, 5, 9, 1, 3);
        drawPattern(lockView, 5, 1, 9, 3);
        assertEquals("5193", pref("is_Pattern"));
    }
}
