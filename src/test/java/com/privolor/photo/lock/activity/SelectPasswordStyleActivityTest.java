/*
 * Robolectric tests of the screen that picks a lock style. Each test seeds stored codes through
 * PrefUtil and builds the activity up to resumed. It then reads three things: which check-mark
 * image is visible, the stored lock status, and the service queued on the shadow application. The
 * second test goes through the no-password confirmation dialog. It checks with
 * TestSupport.assertStyleOnly that confirming blanks every style key, and that once nothing is set
 * the same row opens no dialog.
 */
package com.privolor.photo.lock.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.privolor.photo.lock.R;
import com.privolor.photo.lock.service.LockScreenService;
import com.privolor.photo.lock.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.privolor.photo.lock.activity.TestSupport.idle;
import static com.privolor.photo.lock.activity.TestSupport.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectPasswordStyleActivityTest {

    @Test
    public void theFirstSetStyleIsMarkedAndTheServiceStarts() {
        // Two styles hold codes, yet only the Keypad mark is expected to show. So when several
        // keys are set, the screen marks one of them, and here Keypad wins over Love.
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "is_Love", "5678");
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "is_Keypad", "1234");
        SelectPasswordStyleActivity activity = Robolectric.buildActivity(SelectPasswordStyleActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgViewSelectKeypad).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgViewSelectLove).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgViewSelectNoPassword).getVisibility());
        // Opening with a stored style also stores this status value and starts LockScreenService.
        // The service is read from the shadow application's queue of started services.
        assertEquals("ONN", pref("lock_status"));
        assertEquals(LockScreenService.class.getName(),
                shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void noPasswordAsksAndOkClearsEveryStyle() {
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "is_Pattern", "1236");
        SelectPasswordStyleActivity activity = Robolectric.buildActivity(SelectPasswordStyleActivity.class).setup().get();

        activity.findViewById(R.id.relSelectNoPassword).performClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Notice", TestSupport.title(notice));
        // AlertDialog buttons deliver their listener through a Handler message, so idle() must run
        // the main looper before the prefs are read.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A null key matches no style, so every style key must read exactly "". That means cleared
        // to empty rather than removed, since a removed key would read null through pref.
        TestSupport.assertStyleOnly(null, "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgViewSelectNoPassword).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgViewSelectPattern).getVisibility());

        // With nothing set, the row no longer asks.
        ShadowDialog.reset();
        activity.findViewById(R.id.relSelectNoPassword).performClick();
        // ShadowDialog.reset() just before the click lets a null latest dialog prove that no
        // dialog opened.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
