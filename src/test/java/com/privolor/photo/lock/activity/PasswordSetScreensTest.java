/*
 * Runs each code style's set screen through one script in setsItsCode: a first entry of 1357, a
 * repeat of 1358 that must be refused, then the matching repeat that must be stored. The helper is
 * given the screen class, the id of that screen's title text and the preference key the code must
 * end up under.
 */
package com.privolor.photo.lock.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.privolor.photo.lock.activity.TestSupport.idle;
import static com.privolor.photo.lock.activity.TestSupport.pref;
import static com.privolor.photo.lock.activity.TestSupport.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The set screens of the four code styles: the code typed twice is stored, a different repeat is refused. */
@RunWith(RobolectricTestRunner.class)
public class PasswordSetScreensTest {

    @Before
    public void setUp() {
        TestSupport.pauseFrames();
        // Seeds another style's code so a refused repeat can be seen to leave stored codes
        // untouched.
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "is_Pattern", "1236");
    }

    private void setsItsCode(Class<? extends Activity> screen, int accessCodeText, String key) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        View root = activity.getWindow().getDecorView();

        // After the first full entry the title asks for the code again and the fourth dot is back
        // to empty, so the second entry starts from no digits.
        typeCode(root, "1357");
        assertEquals("Re-Enter Passcode", ((TextView) activity.findViewById(accessCodeText)).getText().toString());
        assertEquals(R.drawable.pin_code_round_empty, shadowOf(activity.findViewById(R.id.pin_code_round4).getBackground()).getCreatedFromResId());

        // 1358 differs from 1357 only in its last digit; the screen stays open and the seeded
        // pattern is still stored.
        typeCode(root, "1358");
        assertFalse(activity.isFinishing());
        assertEquals("1236", pref("is_Pattern"));

        // The matching repeat stores the code under key, which assertStyleOnly is given to check,
        // and closes the screen.
        typeCode(root, "1357");
        TestSupport.assertStyleOnly(key, "1357");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theKeypadScreenSetsItsCode() {
        setsItsCode(PasswordKeypadActivity.class, R.id.activity_keypad_login_access_code, "is_Keypad");
    }

    @Test
    public void theKeypadScreenSetsItsCodeWhenTheStoredShapeIsGone() {
        // Sets a keypad shape id that TestSupport calls stale before the screen is built.
        PrefUtil.putInt(RuntimeEnvironment.getApplication(), "set_keypad_shape", TestSupport.STALE_SHAPE_ID);
        setsItsCode(PasswordKeypadActivity.class, R.id.activity_keypad_login_access_code, "is_Keypad");
    }

    @Test
    public void theGridPhotoScreenSetsItsCode() {
        setsItsCode(PasswordGridPhotoActivity.class, R.id.activity_login_access_code, "is_GridPhoto");
    }

    @Test
    public void thePhotoPasscodeScreenSetsItsCode() {
        setsItsCode(PasswordPPasscodeActivity.class, R.id.activity_login_access_code, "is_Photo_Passcode");
    }

    @Test
    public void theLoveScreenSetsItsCode() {
        setsItsCode(PasswordLoveActivity.class, R.id.activity_login_access_code_love, "is_Love");
    }
}
