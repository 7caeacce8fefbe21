/*
 * Drives the lock screen end to end under Robolectric: a LockScreenService that reacts to
 * screen-off and call broadcasts, and the activity's pager, whose page 0 holds the chosen password
 * style and checks the stored code. Each test seeds shared preferences through PrefUtil, builds
 * the activity with lock(), moves to page 0 and enters a code or pattern through TestSupport.
 * Success is judged by unlocked(), which needs both the activity finishing and its
 * "is_lockactivity" flag cleared. Every action is followed by idle() before anything is asserted.
 */
package com.privolor.photo.lock.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.privolor.photo.lock.R;
import com.privolor.photo.lock.service.LockScreenService;
import com.privolor.photo.lock.util.PrefUtil;
import com.rey.material.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import static com.privolor.photo.lock.activity.TestSupport.drawPattern;
import static com.privolor.photo.lock.activity.TestSupport.idle;
import static com.privolor.photo.lock.activity.TestSupport.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * The application the broadcasts go through and the preferences are written to; app is its
     * shadow, used to read started activities and services and to grant permissions.
     */
    private Application context;
    private ShadowApplication app;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        app = shadowOf(context);
        TestSupport.pauseFrames();
    }

    private LockScreenActivity lock() {
        // Builds from a plain intent, as if the screen were opened directly rather than launched
        // by the service.
        return lock(new Intent(context, LockScreenActivity.class));
    }

    private LockScreenActivity lock(Intent intent) {
        // setup() takes the activity through create, start and resume, so rootLayout and the pager
        // exist when this returns.
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static ViewPager pager(LockScreenActivity activity) {
        // The tests expect item 1 when the activity starts and item 0 to be the password page.
        return (ViewPager) activity.rootLayout.findViewById(R.id.pager);
    }

    /** Pages to the password page and returns it. */
    private static View passwordPage(LockScreenActivity activity) {
        pager(activity).setCurrentItem(0);
        idle();
        // Returns rootLayout rather than the page view itself, so callers search the whole layout
        // for the style's ids.
        return activity.rootLayout;
    }

    private static boolean unlocked(LockScreenActivity activity) {
        // The flag is read with a default of true, so a missing preference still counts as locked;
        // finishing alone is not enough.
        return activity.isFinishing() && !PrefUtil.getBoolean(activity, "is_lockactivity", true);
    }

    @Test
    public void withTheLockOnAScreenOffShowsTheLockScreenOnce() {
        // The service is created and started with flags 0 and start id 1, so its screen-off
        // handling is active for the rest of the test.
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent shown = app.getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), shown.getComponent().getClassName());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // launch intent has to carry it.
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // From here on a lock screen is showing, which the next broadcast must respect.
        LockScreenActivity activity = lock(shown);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull("not a second one while it shows", app.getNextStartedActivity());

        // No code style is stored in this test, so paging to the password page is enough to
        // unlock.
        pager(activity).setCurrentItem(0);
        idle();
        assertTrue(unlocked(activity));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Once unlocked, the next screen-off launches again; the guard holds only while a lock
        // screen is showing.
        assertNotNull(app.getNextStartedActivity());

        // After destroy the service no longer reacts, so the broadcast below starts nothing.
        service.destroy();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull("a stopped service shows nothing", app.getNextStartedActivity());
    }

    @Test
    public void aRingingCallUnlocks() {
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A keypad code is stored so that nothing but the call can finish the activity; the
        // ringing state is set both on the TelephonyManager shadow and in the broadcast extra.
        PrefUtil.putString(context, "is_Keypad", "1234");
        Robolectric.buildService(LockScreenService.class).create();
        LockScreenActivity activity = lock();

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // Waits until the activity reports finishing rather than for a single idle step.
        TestSupport.idleUntil(() -> activity.isFinishing());
        assertTrue(unlocked(activity));
    }

    @Test
    public void withNoStyleSwipingToThePasswordPageUnlocks() {
        LockScreenActivity activity = lock();
        // The default here is false, so this proves the activity wrote the flag as true while
        // showing, the counterpart of the check in unlocked().
        assertTrue(PrefUtil.getBoolean(activity, "is_lockactivity", false));
        assertEquals(1, pager(activity).getCurrentItem());
        assertFalse(activity.isFinishing());

        passwordPage(activity);
        assertTrue(unlocked(activity));
    }

    /** The right code unlocks; a wrong one clears the dots and keeps the lock. */
    private void codeStyleUnlocks(String key, String wrong) {
        // key selects the style, since each style reads its code from its own preference key; all
        // of them use 1234 here.
        PrefUtil.putString(context, key, "1234");
        LockScreenActivity activity = lock();
        View page = passwordPage(activity);

        // A full wrong code keeps the lock and resets the first dot to the empty drawable, showing
        // input is cleared after a failed try.
        typeCode(page, wrong);
        assertFalse(activity.isFinishing());
        assertEquals(R.drawable.pin_code_round_empty, shadowOf(page.findViewById(R.id.pin_code_round1).getBackground()).getCreatedFromResId());

        // Digits add up across typeCode calls: after "12" the second dot is full, and "34"
        // completes 1234 and unlocks.
        typeCode(page, "12");
        assertEquals(R.drawable.pin_code_round_full, shadowOf(page.findViewById(R.id.pin_code_round2).getBackground()).getCreatedFromResId());
        typeCode(page, "34");
        assertTrue(unlocked(activity));
    }

    @Test
    public void theKeypadCodeUnlocks() {
        codeStyleUnlocks("is_Keypad", "9876");
    }

    @Test
    public void theKeypadCodeUnlocksWhenTheStoredShapeIsGone() {
        // Stores the id TestSupport calls STALE_SHAPE_ID as the keypad shape; the code must still
        // unlock with it.
        PrefUtil.putInt(context, "set_keypad_shape", TestSupport.STALE_SHAPE_ID);
        codeStyleUnlocks("is_Keypad", "9876");
    }

    @Test
    public void theGridPhotoCodeUnlocks() {
        codeStyleUnlocks("is_GridPhoto", "1243");
    }

    @Test
    public void thePhotoPasscodeUnlocks() {
        codeStyleUnlocks("is_Photo_Passcode", "8888");
    }

    @Test
    public void theLovePasscodeUnlocks() {
        codeStyleUnlocks("is_Love", "0000");
    }

    /** The stored pattern (1478) unlocks; another shows "Wrong pattern" and keeps the lock. */
    private void patternUnlocks(String key, int lockView, int title) {
        PrefUtil.putString(context, key, "1478");
        LockScreenActivity activity = lock();
        View page = passwordPage(activity);

        // 1,4,7,9 differs from the stored 1478 only in its last node, so a near miss must fail and
        // set the title text.
        drawPattern(page.findViewById(lockView), 1, 4, 7, 9);
        assertEquals("Wrong pattern", ((TextView) page.findViewById(title)).getText().toString());
        assertFalse(activity.isFinishing());

        drawPattern(page.findViewById(lockView), 1, 4, 7, 8);
        assertTrue(unlocked(activity));
    }

    @Test
    public void theStoredPatternUnlocks() {
        patternUnlocks("is_Pattern", R.id.lock_9_view, R.id.f_ptn_draw);
    }

    @Test
    public void theStoredPhotoPatternUnlocks() {
        patternUnlocks("is_Photo_Pattern", R.id.lock_9_view_pp, R.id.f_ptn_draw_pp);
    }

    @Test
    public void theCameraButtonPagesToThePasswordAndOpensTheCameraAfterUnlocking() {
        // The camera feature is reported present before the lock screen is built.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        PrefUtil.putString(context, "is_Keypad", "1234");
        LockScreenActivity activity = lock();

        // The camera button does not open the camera at once: it moves the pager to the password
        // page, and the capture intent is started only after the right code.
        activity.rootLayout.findViewById(R.id.btn_Camera).performClick();
        idle();
        assertEquals(0, pager(activity).getCurrentItem());
        typeCode(activity.rootLayout, "1234");

        assertTrue(unlocked(activity));
        // Read from the activity's own shadow, since the activity starts the capture intent
        // itself.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theSlidePageShowsTheNameAndTheWavePhotoSettings() {
        LockScreenActivity activity = lock();
        assertEquals("Slide to unlock", ((TextView) activity.rootLayout.findViewById(R.id.txt_LockName)).getText().toString());
        // On first show the default name is also written back under "display_name".
        assertEquals("Slide to unlock", PrefUtil.getString(activity, "display_name", null));
        assertEquals(View.VISIBLE, activity.rootLayout.findViewById(R.id.wavePhotoSlide).getVisibility());
        // The stored default name shows with its mark.
        activity = lock();
        assertEquals(View.VISIBLE, activity.rootLayout.findViewById(R.id.img_DefNameWith).getVisibility());

        // A custom name hides the mark, and viewWavePhoto 2 makes the wave photo INVISIBLE rather
        // than GONE, so it still keeps its space in the layout.
        PrefUtil.putString(context, "display_name", "Anna");
        PrefUtil.putInt(context, "viewWavePhoto", 2);
        activity = lock();
        assertEquals("Anna", ((TextView) activity.rootLayout.findViewById(R.id.txt_LockName)).getText().toString());
        assertEquals(View.GONE, activity.rootLayout.findViewById(R.id.img_DefNameWith).getVisibility());
        assertEquals(View.INVISIBLE, activity.rootLayout.findViewById(R.id.wavePhotoSlide).getVisibility());
    }

    @Test
    public void closingTheLockScreenStopsItsClock() throws Exception {
        // Built through a controller so that destroy can be called on the same activity.
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class).setup();
        idle();
        Thread clock = controller.get().clockThread;
        assertTrue(clock.isAlive());
        controller.destroy();
        // join waits at most 2000 ms, so a clock thread that never stops fails the next assertion
        // instead of hanging the test.
        clock.join(2000);
        assertFalse(clock.isAlive());
    }

    @Test
    public void fromTheSettingsWithTheLockOnAScreenOffShowsTheChosenStyleAndItsCodeOpensIt() {
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Both the phone-state and overlay permissions are granted before the settings screen is
        // built.
        ShadowSettings.setCanDrawOverlays(true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((Switch) settings.findViewById(R.id.switches_lock)).setChecked(true);
        // Checking the switch starts the service; that exact intent is used to build it, so the
        // service runs with what the settings screen sent.
        Intent serviceIntent = app.getNextStartedService();
        Robolectric.buildService(LockScreenService.class, serviceIntent).create().startCommand(0, 1);
        // Stored after the service has started, yet the lock shown on the next screen-off still
        // uses it.
        PrefUtil.putString(context, "is_Love", "2580");

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        LockScreenActivity activity = lock(TestSupport.nextStarted(LockScreenActivity.class));
        View page = passwordPage(activity);
        // The Love layout id being found proves page 0 inflated that style.
        assertNotNull("the love passcode page shows", page.findViewById(R.id.relLovePasscodeView));
        typeCode(page, "2580");
        assertTrue(unlocked(activity));
    }
}
