/*
 * Robolectric tests of the settings screen. Each test builds the activity through start(), which
 * also empties the activity starts that onCreate queued. The tests then drive the lock switch, the
 * name and colour dialogs and the exit dialog. Results are read from views, PrefUtil and the
 * shadow application's started and stopped service queues. Permission answers are fed straight
 * into onRequestPermissionsResult, and ShadowSettings.setCanDrawOverlays decides whether the
 * overlay permission counts as held. Dialog buttons and listeners deliver through the main looper,
 * so each click is followed by idle() before anything is checked.
 */
package com.privolor.photo.lock.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static com.privolor.photo.lock.activity.TestSupport.idle;
import static com.privolor.photo.lock.activity.TestSupport.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Shadow of the application, taken fresh in setUp for each test. It records the activities and
     * services the screen started or stopped, and it holds the permissions granted through
     * grantPermissions.
     */
    private ShadowApplication app;

    @Before
    public void setUp() {
        app = shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    private SettingActivity start() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Runs what onCreate posted, so every start it makes is queued before the loop below. Each
        // getNextStartedActivity call removes the intent it returns, so the loop's condition alone
        // empties the queue.
        idle();
        // Drop the phone-state request that onCreate makes, so each test sees only its own starts.
        while (app.getNextStartedActivity() != null) {
        }
        return activity;
    }

    private static String status(SettingActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_lock_status)).getText().toString();
    }

    private static Switch lockSwitch(SettingActivity activity) {
        return (Switch) activity.findViewById(R.id.switches_lock);
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Hands the screen a permission answer for READ_PHONE_STATE under request code 300 by calling
     * onRequestPermissionsResult directly, as if the system dialog had closed. idle() then runs
     * anything the handler posted.
     */
    private static void answer(SettingActivity activity, int result) {
        activity.onRequestPermissionsResult(300, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{result});
        idle();
    }

    @Test
    public void switchingOnAsksPhoneStateThenOverlayThenStartsTheService() {
        SettingActivity activity = start();

        // setChecked(true) fires the switch's listener just as a tap would. The first response is
        // a runtime permission request, read back from the activity's shadow.
        lockSwitch(activity).setChecked(true);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granted, but the app may not draw over others yet: the overlay prompt shows, the lock stays off.
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The answer only feeds the callback. The grant on the shadow application just above is
        // what makes any later permission check pass.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // The overlay prompt is recognised by its message containing the permission_info_title
        // string, not by its title.
        TextView message = (TextView) latestAlert().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(activity.getString(R.string.permission_info_title)));
        assertEquals("Current Status : OFF", status(activity));
        assertNull(app.getNextStartedService());

        // Robolectric now reports the overlay permission as held, and the phone-state grant still
        // stands. So switching on again goes straight through to the on status and the service.
        ShadowSettings.setCanDrawOverlays(true);
        lockSwitch(activity).setChecked(true);
        assertEquals("Current Status : ON", status(activity));
        assertEquals("ONN", pref("lock_status"));
        // getNextStartedService pops the queue, so this must be the first service started during
        // this test.
        assertEquals(LockScreenService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionLeavesTheLockOff() {
        SettingActivity activity = start();
        lockSwitch(activity).setChecked(true);
        // Nothing is granted on the shadow here, so both this answer and any later permission
        // check come out denied.
        answer(activity, PackageManager.PERMISSION_DENIED);

        assertEquals("Current Status : OFF", status(activity));
        // assertFalse is used instead of comparing with "OFF", so a status that was never written
        // also passes.
        assertFalse("ONN".equals(pref("lock_status")));
        assertNull(app.getNextStartedService());
    }

    @Test
    public void switchingOffConfirmsClearsTheStylesAndStopsTheService() {
        // The whole state is seeded before start(): permission and overlay held, status stored on,
        // and a code under every style key. The screen therefore opens already on.
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "lock_status", "ONN");
        for (String key : TestSupport.STYLE_KEYS) {
            PrefUtil.putString(RuntimeEnvironment.getApplication(), key, "1234");
        }
        SettingActivity activity = start();
        assertEquals("Current Status : ON", status(activity));
        assertNull("showing the stored status does not enable the lock again", app.getNextStartedService());
        // No toast may appear while the stored status is shown on opening.
        assertNull(ShadowToast.getLatestToast());

        // Switching off does not act at once; it opens a confirmation dialog, and this first round
        // presses its negative button.
        lockSwitch(activity).setChecked(false);
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling keeps the lock on, so the switch must read checked again even though
        // setChecked(false) was called.
        assertTrue(lockSwitch(activity).isChecked());
        assertNull("cancelling does not enable the lock again", app.getNextStartedService());

        lockSwitch(activity).setChecked(false);
        AlertDialog confirm = latestAlert();
        assertEquals("Disable Photo Grid DIY Locker", TestSupport.title(confirm));
        // OK is the only path that turns the lock off. After it, the status text and stored value
        // change, every style key is emptied to "", and the service is stopped.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Current Status : OFF", status(activity));
        assertEquals("OFF", pref("lock_status"));
        TestSupport.assertStyleOnly(null, "");
        // getNextStoppedService pops a queue of stopService calls that is kept apart from the
        // started queue.
        assertEquals(LockScreenService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Opens the name dialog from its row, types into its EditText and presses its OK view; idle()
     * then runs what that posts. The dialog is a plain Dialog found by view ids, not an
     * AlertDialog.
     */
    private static void saveName(SettingActivity activity, String name) {
        activity.findViewById(R.id.ll_SetName).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_displayName)).setText(name);
        dialog.findViewById(R.id.dialogbtnok).performClick();
        idle();
    }

    @Test
    public void theNameDialogSavesAndShortensTheName() {
        SettingActivity activity = start();
        TextView shown = (TextView) activity.findViewById(R.id.txt_Name);

        // This name is 17 characters long and is shown whole.
        saveName(activity, "Seventeen chars!!");
        assertEquals("Seventeen chars!!", pref("display_name"));
        assertEquals("Seventeen chars!!", shown.getText().toString());

        // This name is 19 characters long. It is kept whole in prefs but shown as its first 15
        // characters plus "...", so the cut-off lies above 17 characters.
        saveName(activity, "A name of twenty ch");
        assertEquals("A name of twenty ch", pref("display_name"));
        assertEquals("A name of twent...", shown.getText().toString());

        // An empty name is not stored as empty: both the pref and the label fall back to "Slide to
        // unlock".
        saveName(activity, "");
        assertEquals("Slide to unlock", pref("display_name"));
        assertEquals("Slide to unlock", shown.getText().toString());
    }

    @Test
    public void theColourPickerSavesOnOkAndPaintsTheSwatch() {
        SettingActivity activity = start();
        activity.findViewById(R.id.ll_SetColor).performClick();
        AlertDialog picker = latestAlert();
        // The builder's view sits inside the AlertDialog's R.id.custom frame, and its first child
        // is the row of swatches.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.custom)).getChildAt(0);
        swatches.getChildAt(4).performClick();
        // The colour is read off the tapped swatch rather than predicted, so the test holds
        // whatever density the screen passes to the picker.
        int chosen = ((ColorDrawable) swatches.getChildAt(4).getBackground()).getColor();
        // A tap only selects a colour. Until OK nothing is stored, so set_color still returns the
        // -1 default.
        assertEquals(-1, PrefUtil.getInt(activity, "set_color", -1));

        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK stores that exact colour int, and img_SelColor is painted with a ColorDrawable of the
        // same colour.
        assertEquals(chosen, PrefUtil.getInt(activity, "set_color", -1));
        assertEquals(chosen, ((ColorDrawable) activity.findViewById(R.id.img_SelColor).getBackground()).getColor());
    }

    @Test
    public void theExitDialogFinishesStaysOrOffersMoreApps() {
        SettingActivity activity = start();

        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        // Each onBackPressed opens a fresh exit dialog, taken from ShadowDialog.getLatestDialog.
        // No closes it without finishing the activity.
        exit.findViewById(R.id.cadbtnNo).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.cadbtnMore).performClick();
        AlertDialog more = latestAlert();
        assertEquals("More Apps", TestSupport.title(more));
        more.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // start() already emptied the onCreate starts, so the next started activity is the one
        // opened by the More Apps OK. Only its ACTION_VIEW action is checked.
        Intent store = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());

        activity.onBackPressed();
        // Yes calls finish(), which is what makes isFinishing true while the test still holds the
        // activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.cadbtnYes).performClick();
        assertTrue(activity.isFinishing());
    }
}
