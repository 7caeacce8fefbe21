/*
 * Shared helpers for the activity tests in this package. They read stored values through PrefUtil
 * on the Robolectric application and advance the paused main looper in 50 ms slices. They also act
 * on views as a user would: pattern drags, keypad taps, and a photo pick answered through the
 * shadow content resolver and then passed through a real CropImage. pauseFrames sets the frame
 * pacing that idle relies on for the love and photo passcode screens. assertStyleOnly, pixel,
 * title and transparent turn stored prefs and dialog views into plain values to assert on.
 */
package com.privolor.photo.lock.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.privolor.photo.lock.util.PrefUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the screens the way a user does: touches, key taps, a picked photo and its crop. */
final class TestSupport {
    /** A keypad shape id that names no drawable, as one stored by another build may. */
    static final int STALE_SHAPE_ID = com.privolor.photo.lock.R.drawable.shape_pattern_1_ori | 0xffff;
    /**
     * Every stored lock-style key. assertStyleOnly checks exactly these, and SettingActivityTest
     * seeds each of them, so a style key left out here would go unchecked.
     */
    static final String[] STYLE_KEYS = {"is_GridPhoto", "is_Pattern", "is_Photo_Pattern", "is_Photo_Passcode", "is_Keypad", "is_Love"};

    private TestSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads with a null default. A key never written reads null, while a cleared one can read "",
     * and the tests rely on telling the two apart.
     */
    static String pref(String key) {
        return PrefUtil.getString(app(), key, null);
    }

    /**
     * Runs what is due on the main thread and a few frames. The love and photo passcode screens
     * lay their keys out again on every layout pass, so frames are paused (pauseFrames) and only
     * this much time is let pass.
     */
    static void idle() {
        // idleFor moves the main looper's clock on by 50 ms and runs every task due by then,
        // including delayed posts inside that window. Anything posted for later stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles until done holds, for work that another thread hands back, within a few seconds. */
    static void idleUntil(BooleanSupplier done) {
        // Runs at most 300 rounds of idle plus a 10 ms sleep: about 3 s of wall time and 15 s of
        // looper time. If done never holds, the loop returns silently and the caller's own
        // assertion reports the failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static void pauseFrames() {
        // With the Choreographer paused, frames arrive only as looper time passes, one every 16
        // ms. Each idle() therefore lets about three frames run (50 / 16).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** Draws a pattern across the given nodes (1 to 9) with one finger. */
    static void drawPattern(View view, int... nodes) {
        // All events share one timestamp, so the view sees them purely in dispatch order: a down,
        // then moves, then an up.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < nodes.length; i++) {
            // Nodes are numbered 1 to 9 row by row. Node n sits at the centre of column (n-1)%3
            // and row (n-1)/3. For example, node 6 on a 300×300 view gives x = 2.5*100 = 250 and y
            // = 1.5*100 = 150. A view not yet laid out has size 0 and puts every event at its
            // corner.
            float x = ((nodes[i] - 1) % 3 + 0.5f) * view.getWidth() / 3;
            float y = ((nodes[i] - 1) / 3 + 0.5f) * view.getHeight() / 3;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            // ACTION_UP is sent at the last node's point right after its move. With a single node,
            // the gesture is just a down and an up.
            if (i == nodes.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

    /** Taps the onClickEnter keys enter_value_<digit> found under root, one per digit. */
    static void typeCode(View root, String code) {
        for (char digit : code.toCharArray()) {
            // Key ids are looked up by name at run time. getIdentifier returns 0 when no id of
            // that name exists, and then no key is found to click.
            int id = app().getResources().getIdentifier("enter_value_" + digit, "id", app().getPackageName());
            root.findViewById(id).performClick();
        }
        // A single idle after all the taps, so each key's handling is run only once the whole code
        // has been entered.
        idle();
    }

    /** The next activity the app started of the given screen, passing over other starts. */
    static Intent nextStarted(Class<? extends Activity> screen) {
        Intent started;
        // Pops started intents until one names the screen's class; the pop happens in the
        // condition, so the body is empty. Starts passed over are lost, and null comes back when
        // the queue runs out.
        while ((started = shadowOf((android.app.Application) app()).getNextStartedActivity()) != null
                && !screen.getName().equals(started.getComponent().getClassName())) {
        }
        return started;
    }

    static void assertStyleOnly(String key, String value) {
        for (String styleKey : STYLE_KEYS) {
            // The style key is the assertion message, so a failure names the key that held the
            // wrong value.
            assertEquals(styleKey, styleKey.equals(key) ? value : "", pref(styleKey));
        }
    }

    static Bitmap picture(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Answers the photo picker that the screen opened with a picture, runs the real CropImage on
     * the file the screen handed it, presses Save (or Cancel) there and hands the result back.
     */
    static CropImage pickAndCrop(Activity screen, Bitmap photo, int cropButton) {
        // Runs what is queued first, so the screen's pick request has been made before it is read.
        idle();
        ShadowActivity shadow = shadowOf(screen);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // No real provider answers this URI; the stream registered on the shadow content resolver
        // is what the screen gets when it opens it.
        Uri uri = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless (the 100 quality is ignored for it), so the pixels the screen decodes
        // match the photo exactly.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Delivers RESULT_OK with the URI to the screen's onActivityResult, as a gallery would.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertNotNull("the crop screen opens", crop);
        assertTrue("the photo stays in the app's own files",
                crop.intent.getStringExtra("image-path").startsWith(app().getFilesDir().getPath()));
        // CropImage is built from the exact intent the screen sent, so it reads the same
        // image-path extra.
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        cropImage.findViewById(cropButton).performClick();
        ShadowActivity cropShadow = shadowOf(cropImage);
        // The result code and intent that CropImage set on Save or Cancel are handed back to the
        // screen's onActivityResult, closing the round trip.
        shadow.receiveResult(crop.intent, cropShadow.getResultCode(), cropShadow.getResultIntent());
        idle();
        return cropImage;
    }

    static int pixel(String base64Key, float fx, float fy) {
        Bitmap b = LockScreenActivity.decodeBitmap(pref(base64Key));
        // Samples at fractions of the stored image's size. For example, fx = 0.5 and fy = 0.5 on a
        // 200×100 image reads pixel (100, 50). A fraction of 1 would index one past the edge, and
        // getPixel would throw.
        return b.getPixel((int) (fx * b.getWidth()), (int) (fy * b.getHeight()));
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(com.privolor.photo.lock.R.id.alertTitle)).getText().toString();
    }

    static boolean transparent(int color) {
        // Only alpha is tested, so any colour with alpha 0 counts, whatever its RGB.
        return Color.alpha(color) == 0;
    }
}
