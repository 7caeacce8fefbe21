/*
 * Shows a full-screen lock overlay made of two swipeable pages: page 1 has a clock and a
 * slide-to-unlock area, and page 0 holds whichever unlock method has a stored key. onCreate
 * inflates the layout into rootLayout and reads the six keys from PrefUtil. It then sets up the
 * pager, wallpaper and call receiver, and adds rootLayout to the WindowManager as a system-layer
 * window; unlock() removes that window and finishes the activity. Each unlock-page setup method
 * points the shared passcodeEdit and pin-dot fields at its own views, so onClickEnter,
 * clearPasscode and updatePasscodeDots always act on the page built last. A ringing call, a
 * correct code or pattern, or any page change when no key is stored all end in unlock().
 */
package com.privolor.photo.lock.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.mikhaellopez.circularfillableloaders.CircularFillableLoaders;
import com.rey.material.widget.Button;
import com.privolor.photo.lock.R;
import com.privolor.photo.lock.adapter.CustomViewPager;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.Lock9View;
import com.privolor.photo.lock.util.Lock9ViewPhotoPattern;
import com.privolor.photo.lock.util.PrefUtil;
import com.privolor.photo.lock.util.ZoomOutPageTransformer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Hosts the overlay and every unlock method; the instance fields below are shared between the page
 * setup methods, the pager adapter and the key and watcher callbacks.
 */
public class LockScreenActivity extends AppCompatActivity {
    /**
     * The filling circle on the slide page, configured in setupSlideUnlock; its color is reapplied
     * on every layout pass of that view.
     */
    private CircularFillableLoaders waveSlide;
    /**
     * Two pages: position 0 is the unlock method and position 1 is the slide page; paging is
     * switched through the static CustomViewPager.pagingEnabled flag while a pattern is drawn.
     */
    private CustomViewPager pager;
    LinearLayout passcodeLayout, appBackground;
    RelativeLayout ppasscodeLayout, rootLayout, lovePasscodeLayout;
    /**
     * Hidden field holding the digits typed so far; each digit page's setup reassigns it,
     * onClickEnter appends to it, and the bound watcher checks it once it reaches four characters.
     */
    EditText passcodeEdit;
    WindowManager windowManager;
    TableLayout keypadTable;
    /**
     * The four pin dots; reassigned by whichever digit page was set up last and filled one per
     * typed digit by updatePasscodeDots.
     */
    ImageView defNameImage, pinRound1, pinRound2, pinRound3, pinRound4;
    /**
     * Read once in onCreate with an empty-string default; an empty key means that method is not
     * set, and the adapter uses the first non-empty one in a fixed priority order.
     */
    String gridPhotoKey, patternKey, keypadKey, photoPasscodeKey, photoPatternKey, loveKey;
    TextView dateText;
    TextView timeText;
    TextView lockNameText;
    /**
     * Background ticker started by setupSlideUnlock and interrupted in onDestroy; it only posts
     * clock updates to the UI thread.
     */
    Runnable clockTask;
    Thread clockThread;
    Button btnCamera;

    /**
     * Registered in onCreate for the "broadCastName" action; only the int extra "call_state" is
     * read, and a missing extra yields -1, which matches no call state.
     */
    BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int callState = intent.getIntExtra("call_state", -1);
            // Both the broadcast's extra and the live telephony state must say ringing; a
            // broadcast reporting a ring while the phone is idle leaves the screen locked.
            if (callState == TelephonyManager.CALL_STATE_RINGING && isPhoneRinging()) {
                unlock();
            }
        }
    };

    /**
     * Gives false when the telephony service is unavailable or when reading the call state throws
     * SecurityException, so a failed check never unlocks.
     */
    private boolean isPhoneRinging() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING;
        } catch (SecurityException e) {
            return false;
        }
    }
    /**
     * Set to 1 when the camera button is tapped on a device with a camera; every success path then
     * fires an image-capture intent after unlocking, and selecting page 1 again resets it to 0.
     */
    private int cameraRequested = 0;
    /**
     * Created with the activity on the main thread, so recentsCheck posted through it runs on the
     * UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Posted 250 ms after the window loses focus; it looks at the top activity of the most recent
     * task and, if that is the system recents screen by class name, sends the toggle intent
     * through launchRecents.
     */
    private Runnable recentsCheck = new Runnable() {
        public void run() {
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);

            // getRunningTasks(1) returns at most one entry; an empty list gives a null component
            // and the check ends without action.
            ComponentName comp = runningTaskInfo.isEmpty() ? null : runningTaskInfo.get(0).topActivity;

            if (comp != null) {
                if (comp.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
                    launchRecents();
                }
            }
        }
    };

    /**
     * Stored images are Base64 strings in preferences; this decodes the text to bytes and the
     * bytes to a Bitmap, and BitmapFactory returns null when the bytes are not an image, which
     * callers pass on unchanged.
     */
    public static Bitmap decodeBitmap(String base64) {
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Applies one drawable as the background of every key listed in AppConfig.enterValueIds; each
     * id must exist in v and be a TextView, or the cast or call throws.
     */
    private void setKeyBackground(int drawable, View v) {
        for (int i = 0; i < AppConfig.enterValueIds.length; i++) {
            TextView textView = (TextView) v.findViewById(AppConfig.enterValueIds[i]);
            textView.setBackgroundResource(drawable);
        }
    }

    /**
     * Shared by the grid, photo passcode, love and keypad pages. Typing 1, 2, 3 fills dots one to
     * three; the fourth digit fills dot four and triggers the comparison. A mismatch clears the
     * field, which calls this watcher again with length 0 (no dot change, no check), and shakes
     * the anchor view.
     */
    private void bindPasscodeWatcher(final EditText edit, final View anchor, final String expected) {
        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                try {
                    // Dots are only ever filled here; emptying them is left to clearPasscode.
                    updatePasscodeDots(edit.getText().length());

                    if (edit.getText().length() == 4) {
                        // The field only ever receives digits, which have no case, so this acts as
                        // an exact match against the stored key.
                        if (expected.equalsIgnoreCase(edit.getText().toString())) {
                            unlock();
                            // The capture intent is started after unlock() has already called
                            // finish(); the call still runs within this callback.
                            if (cameraRequested == 1) {
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                startActivity(cameraIntent);
                            }
                        } else {
                            // Clearing re-enters afterTextChanged with length 0, where neither
                            // branch applies, so there is no loop.
                            clearPasscode(edit);
                            animWrongPASS(anchor);
                        }
                    }

                } catch (Exception e) {
                    // Any exception is logged and swallowed, leaving the overlay in place.
                    Log.e("LockScreenActivity_", "" + e);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    /**
     * Checks the pattern string the photo-pattern view reports on finish against photoPatternKey;
     * a mismatch turns the title red for 500 ms and then restores the prompt.
     */
    private View setupPhotoPattern(View v) {
        final TextView v_title = (TextView) v.findViewById(R.id.f_ptn_draw_pp);
        Lock9ViewPhotoPattern lock_9_view_pp = (Lock9ViewPhotoPattern) v.findViewById(R.id.lock_9_view_pp);
        lock_9_view_pp.setCallBack(new Lock9ViewPhotoPattern.PhotoPatternCallback() {
            @Override
            public void onFinish(String pattern) {
                if (photoPatternKey.equals(pattern)) {
                    unlock();
                    if (cameraRequested == 1) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivity(cameraIntent);
                    }
                } else {
                    // Wrong pattern
                    v_title.setTextColor(0xFFFF0000);
                    v_title.setText("Wrong pattern");

                    // The title resets 500 ms after each failure regardless of any attempt made in
                    // between.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v_title.setTextColor(0xFFFFFFFF);
                            v_title.setText("Draw your pattern");
                        }
                    }, 500);

                }
            }
        });

        // While a finger is on the grid, paging is turned off so the stroke draws a pattern
        // instead of swiping pages; ACTION_UP turns it back on.
        lock_9_view_pp.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomViewPager.pagingEnabled = false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        CustomViewPager.pagingEnabled = true;
                        break;
                }
                // Returning false lets the pattern view still receive and handle every touch
                // event.
                return false;
            }
        });
        return v;
    }

    /**
     * Same flow as setupPhotoPattern, but for the plain pattern view compared against patternKey.
     */
    private View setupPattern(View v) {

        final TextView v_title = (TextView) v.findViewById(R.id.f_ptn_draw);
        Lock9View lock_9_view = (Lock9View) v.findViewById(R.id.lock_9_view);
        lock_9_view.setCallBack(new Lock9View.PatternCallback() {
            @Override
            public void onFinish(String pattern) {
                if (patternKey.equals(pattern)) {
                    unlock();
                    if (cameraRequested == 1) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivity(cameraIntent);
                    }

                } else {
                    // Wrong pattern
                    v_title.setTextColor(0xFFFF0000);
                    v_title.setText("Wrong pattern");

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v_title.setTextColor(0xFFFFFFFF);
                            v_title.setText("Draw your pattern");
                        }
                    }, 500);

                }
            }
        });

        lock_9_view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CustomViewPager.pagingEnabled = false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        CustomViewPager.pagingEnabled = true;
                        break;
                }
                return false;
            }
        });
        return v;
    }

    /**
     * Builds the photo-passcode page: nine keys enter_value_0 to enter_value_8, the four dots and
     * the hidden field are looked up from v before any callback can use them.
     */
    private void setupPasscode(View v) {
        passcodeEdit = (EditText) v.findViewById(R.id.edt_pass_ppasscode);
        passcodeEdit.setVisibility(View.GONE);

        ppasscodeLayout = (RelativeLayout) v.findViewById(R.id.relPPasscodeView);
        final RelativeLayout btn1 = (RelativeLayout) v.findViewById(R.id.enter_value_0);
        final RelativeLayout btn2 = (RelativeLayout) v.findViewById(R.id.enter_value_1);
        final RelativeLayout btn3 = (RelativeLayout) v.findViewById(R.id.enter_value_2);
        final RelativeLayout btn4 = (RelativeLayout) v.findViewById(R.id.enter_value_3);
        final RelativeLayout btn5 = (RelativeLayout) v.findViewById(R.id.enter_value_4);
        final RelativeLayout btn6 = (RelativeLayout) v.findViewById(R.id.enter_value_5);
        final RelativeLayout btn7 = (RelativeLayout) v.findViewById(R.id.enter_value_6);
        final RelativeLayout btn8 = (RelativeLayout) v.findViewById(R.id.enter_value_7);
        final RelativeLayout btn9 = (RelativeLayout) v.findViewById(R.id.enter_value_8);
        pinRound1 = (ImageView) v.findViewById(R.id.pin_code_round1);
        pinRound2 = (ImageView) v.findViewById(R.id.pin_code_round2);
        pinRound3 = (ImageView) v.findViewById(R.id.pin_code_round3);
        pinRound4 = (ImageView) v.findViewById(R.id.pin_code_round4);

        // Runs on every layout pass, not just once. It makes the key area square (height equal to
        // width) and resizes the keys from its measured width.
        ppasscodeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ppasscodeLayout.getLayoutParams().height = ppasscodeLayout.getMeasuredWidth();

                // Example: a measured width of 1000 px gives a first key of (1000 * 3.4) / 10 =
                // 340 px.
                int size = (int) ((ppasscodeLayout.getMeasuredWidth() * 3.4) / 10);
                // params and params1 hold the same LayoutParams object, so each width and height
                // below is written twice to one object.
                ViewGroup.LayoutParams params = btn1.getLayoutParams();
                ViewGroup.LayoutParams params1 = btn1.getLayoutParams();
                btn1.getLayoutParams().width = size;
                params.width = size;
                btn1.getLayoutParams().height = size;
                params1.height = size;

                // The other eight keys are two thirds of the first in integer math: 340 * 2 / 3 =
                // 226 px.
                size = (size * 2) / 3;

                params1 = btn2.getLayoutParams();
                params = btn2.getLayoutParams();
                btn2.getLayoutParams().width = size;
                params.width = size;
                btn2.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn3.getLayoutParams();
                params = btn3.getLayoutParams();
                btn3.getLayoutParams().width = size;
                params.width = size;
                btn3.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn4.getLayoutParams();
                params = btn4.getLayoutParams();
                btn4.getLayoutParams().width = size;
                params.width = size;
                btn4.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn5.getLayoutParams();
                params = btn5.getLayoutParams();
                btn5.getLayoutParams().width = size;
                params.width = size;
                btn5.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn6.getLayoutParams();
                params = btn6.getLayoutParams();
                btn6.getLayoutParams().width = size;
                params.width = size;
                btn6.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn7.getLayoutParams();
                params = btn7.getLayoutParams();
                btn7.getLayoutParams().width = size;
                params.width = size;
                btn7.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn8.getLayoutParams();
                params = btn8.getLayoutParams();
                btn8.getLayoutParams().width = size;
                params.width = size;
                btn8.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn9.getLayoutParams();
                params = btn9.getLayoutParams();
                btn9.getLayoutParams().width = size;
                params.width = size;
                btn9.getLayoutParams().height = size;
                params1.height = size;

            }
        });
        // Order matters: images first, then clearPasscode (which needs the pin-dot fields set
        // above), then the watcher, so the initial clearing does not pass through the watcher.
        setPasscodePhotoShape(v);
        clearPasscode(passcodeEdit);
        bindPasscodeWatcher(passcodeEdit, ppasscodeLayout, photoPasscodeKey);
    }

    /**
     * Builds the love-shaped passcode page with ten keys; the layout listener sizes each key and
     * places it relative to its neighbours to trace the outline.
     */
    private void setupLovePasscode(View v) {
        passcodeEdit = (EditText) v.findViewById(R.id.edt_pass_love);
        passcodeEdit.setVisibility(View.GONE);

        lovePasscodeLayout = (RelativeLayout) v.findViewById(R.id.relLovePasscodeView);
        final RelativeLayout btn1 = (RelativeLayout) v.findViewById(R.id.enter_value_0);
        final RelativeLayout btn2 = (RelativeLayout) v.findViewById(R.id.enter_value_1);
        final RelativeLayout btn3 = (RelativeLayout) v.findViewById(R.id.enter_value_2);
        final RelativeLayout btn4 = (RelativeLayout) v.findViewById(R.id.enter_value_3);
        final RelativeLayout btn5 = (RelativeLayout) v.findViewById(R.id.enter_value_4);
        final RelativeLayout btn6 = (RelativeLayout) v.findViewById(R.id.enter_value_5);
        final RelativeLayout btn7 = (RelativeLayout) v.findViewById(R.id.enter_value_6);
        final RelativeLayout btn8 = (RelativeLayout) v.findViewById(R.id.enter_value_7);
        final RelativeLayout btn9 = (RelativeLayout) v.findViewById(R.id.enter_value_8);
        final RelativeLayout btn10 = (RelativeLayout) v.findViewById(R.id.enter_value_9);
        pinRound1 = (ImageView) v.findViewById(R.id.pin_code_round1);
        pinRound2 = (ImageView) v.findViewById(R.id.pin_code_round2);
        pinRound3 = (ImageView) v.findViewById(R.id.pin_code_round3);
        pinRound4 = (ImageView) v.findViewById(R.id.pin_code_round4);

        lovePasscodeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Example: a measured width of 1100 px gives keys of 1100 * 2 / 11 = 200 px and a
                // container height of 200 * 4.4 = 880 px.
                int size = (lovePasscodeLayout.getMeasuredWidth() * 2) / 11;
                lovePasscodeLayout.getLayoutParams().height = (int) (size * 4.4);

                ViewGroup.LayoutParams params = btn1.getLayoutParams();
                ViewGroup.LayoutParams params1 = btn1.getLayoutParams();
                btn1.getLayoutParams().width = size;
                params.width = size;
                btn1.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn2.getLayoutParams();
                params = btn2.getLayoutParams();
                btn2.getLayoutParams().width = size;
                params.width = size;
                btn2.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn3.getLayoutParams();
                params = btn3.getLayoutParams();
                btn3.getLayoutParams().width = size;
                params.width = size;
                btn3.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn4.getLayoutParams();
                params = btn4.getLayoutParams();
                btn4.getLayoutParams().width = size;
                params.width = size;
                btn4.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn5.getLayoutParams();
                params = btn5.getLayoutParams();
                btn5.getLayoutParams().width = size;
                params.width = size;
                btn5.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn6.getLayoutParams();
                params = btn6.getLayoutParams();
                btn6.getLayoutParams().width = size;
                params.width = size;
                btn6.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn7.getLayoutParams();
                params = btn7.getLayoutParams();
                btn7.getLayoutParams().width = size;
                params.width = size;
                btn7.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn8.getLayoutParams();
                params = btn8.getLayoutParams();
                btn8.getLayoutParams().width = size;
                params.width = size;
                btn8.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn9.getLayoutParams();
                params = btn9.getLayoutParams();
                btn9.getLayoutParams().width = size;
                params.width = size;
                btn9.getLayoutParams().height = size;
                params1.height = size;

                params1 = btn10.getLayoutParams();
                params = btn10.getLayoutParams();
                btn10.getLayoutParams().width = size;
                params.width = size;
                btn10.getLayoutParams().height = size;
                params1.height = size;

                // From here on the keys get new RelativeLayout params of size by size, replacing
                // their XML rules; negative margins of a quarter key (50 px at size 200) pull
                // neighbours into an overlap. enter_value_5 keeps its XML placement and anchors
                // the bottom pair.
                RelativeLayout.LayoutParams buttonPadding6 = new RelativeLayout.LayoutParams(size, size);
                // With size 200, this key sits 150 px above the bottom edge and overlaps
                // enter_value_5 by 50 px on its right side.
                buttonPadding6.setMargins(0, 0, -(size / 4), (int) (size * .75));
                buttonPadding6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                buttonPadding6.addRule(RelativeLayout.LEFT_OF, R.id.enter_value_5);
                btn7.setLayoutParams(buttonPadding6);

                RelativeLayout.LayoutParams buttonPadding4 = new RelativeLayout.LayoutParams(size, size);
                // Mirror image of the key above: right of enter_value_5, overlapping by 50 px on
                // its left, also 150 px up.
                buttonPadding4.setMargins(-(size / 4), 0, 0, (int) (size * .75));
                buttonPadding4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                buttonPadding4.addRule(RelativeLayout.RIGHT_OF, R.id.enter_value_5);
                btn5.setLayoutParams(buttonPadding4);

                RelativeLayout.LayoutParams buttonPadding7 = new RelativeLayout.LayoutParams(size, size);
                // Placed above and to the left of enter_value_6, pulled 50 px right and 50 px down
                // into it.
                buttonPadding7.setMargins(0, 0, -(size / 4), -(size / 4));
                buttonPadding7.addRule(RelativeLayout.ABOVE, R.id.enter_value_6);
                buttonPadding7.addRule(RelativeLayout.LEFT_OF, R.id.enter_value_6);
                btn8.setLayoutParams(buttonPadding7);

                RelativeLayout.LayoutParams buttonPadding3 = new RelativeLayout.LayoutParams(size, size);
                // Mirror of the previous key, stepping up and right from enter_value_4.
                buttonPadding3.setMargins(-(size / 4), 0, 0, -(size / 4));
                buttonPadding3.addRule(RelativeLayout.ABOVE, R.id.enter_value_4);
                buttonPadding3.addRule(RelativeLayout.RIGHT_OF, R.id.enter_value_4);
                btn4.setLayoutParams(buttonPadding3);

                RelativeLayout.LayoutParams buttonPadding8 = new RelativeLayout.LayoutParams(size, size);
                // At size 200 the bottom margin is 10 px, a small gap above enter_value_7, with
                // the left edge shifted 50 px outward.
                buttonPadding8.setMargins(-(size / 4), 0, 0, size / 20);
                buttonPadding8.addRule(RelativeLayout.ABOVE, R.id.enter_value_7);
                buttonPadding8.addRule(RelativeLayout.ALIGN_LEFT, R.id.enter_value_7);
                // ALIGN_START exists only from API 17, so it is added alongside ALIGN_LEFT only on
                // those versions.
                if (Build.VERSION.SDK_INT >= 17) {
                    buttonPadding8.addRule(RelativeLayout.ALIGN_START, R.id.enter_value_7);
                }
                btn9.setLayoutParams(buttonPadding8);

                RelativeLayout.LayoutParams buttonPadding2 = new RelativeLayout.LayoutParams(size, size);
                // Mirrors the previous key on the right: aligned to enter_value_3's right edge, 10
                // px above it.
                buttonPadding2.setMargins(size / 4, 0, 0, size / 20);
                buttonPadding2.addRule(RelativeLayout.ABOVE, R.id.enter_value_3);
                buttonPadding2.addRule(RelativeLayout.ALIGN_RIGHT, R.id.enter_value_3);
                if (Build.VERSION.SDK_INT >= 17) {
                    buttonPadding2.addRule(RelativeLayout.ALIGN_END, R.id.enter_value_3);
                }
                btn3.setLayoutParams(buttonPadding2);

                RelativeLayout.LayoutParams buttonPadding9 = new RelativeLayout.LayoutParams(size, size);
                // Steps up and right from enter_value_8 with a 50 px overlap each way.
                buttonPadding9.setMargins(-(size / 4), 0, 0, -(size / 4));
                buttonPadding9.addRule(RelativeLayout.ABOVE, R.id.enter_value_8);
                buttonPadding9.addRule(RelativeLayout.RIGHT_OF, R.id.enter_value_8);
                btn10.setLayoutParams(buttonPadding9);

                RelativeLayout.LayoutParams buttonPadding1 = new RelativeLayout.LayoutParams(size, size);
                // Uses half a key (100 px at size 200) as its right overlap, twice the quarter
                // used elsewhere.
                buttonPadding1.setMargins(0, 0, -(size / 2), -(size / 4));
                buttonPadding1.addRule(RelativeLayout.ABOVE, R.id.enter_value_2);
                buttonPadding1.addRule(RelativeLayout.LEFT_OF, R.id.enter_value_2);
                btn2.setLayoutParams(buttonPadding1);

                RelativeLayout.LayoutParams buttonPadding0 = new RelativeLayout.LayoutParams(size, size);
                // The zero key is centred horizontally under enter_value_9 and pulled up by a
                // third of a key, 66 px at size 200.
                buttonPadding0.setMargins(0, -(size / 3), 0, 0);
                buttonPadding0.addRule(RelativeLayout.BELOW, R.id.enter_value_9);
                buttonPadding0.addRule(RelativeLayout.CENTER_HORIZONTAL);
                btn1.setLayoutParams(buttonPadding0);

            }
        });
        // Same order as in setupPasscode: images, then clearing, then the watcher.
        setLovePhotoShape(v);
        clearPasscode(passcodeEdit);
        bindPasscodeWatcher(passcodeEdit, lovePasscodeLayout, loveKey);


    }


    /**
     * Builds the plain keypad page; key backgrounds come from the stored shape id.
     */
    private View setupKeypad(View v) {

        passcodeEdit = (EditText) v.findViewById(R.id.keypad_edt_pass);
        passcodeEdit.setVisibility(View.GONE);

        keypadTable = (TableLayout) v.findViewById(R.id.activity_keypad_login_pad_table_layout);
        pinRound1 = (ImageView) v.findViewById(R.id.pin_code_round1);
        pinRound2 = (ImageView) v.findViewById(R.id.pin_code_round2);
        pinRound3 = (ImageView) v.findViewById(R.id.pin_code_round3);
        pinRound4 = (ImageView) v.findViewById(R.id.pin_code_round4);

        try {
            // The stored value is a drawable resource id, defaulting to shape_pattern_1_ori.
            setKeyBackground(PrefUtil.getInt(getApplicationContext(), "set_keypad_shape", R.drawable.shape_pattern_1_ori), v);
        } catch (Resources.NotFoundException e) {
            // A shape id stored by another build of the app may name no drawable now.
            setKeyBackground(R.drawable.shape_pattern_1_ori, v);
        }
        clearPasscode(passcodeEdit);
        bindPasscodeWatcher(passcodeEdit, keypadTable, keypadKey);

        return v;
    }

    /**
     * Sends the toggle action straight to the system UI's recents component; toggling an open
     * recents screen closes it. The zero transition and window animation stop any animation from
     * showing.
     */
    private void launchRecents() {

        Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
        closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
        closeRecents.setComponent(recents);
        this.startActivity(closeRecents);
        overridePendingTransition(0, 0);
        getWindow().setWindowAnimations(0);
    }

    /**
     * Removes the overlay, finishes the activity, and clears the flag set in onCreate. rootLayout
     * must still be attached, because WindowManager.removeView throws when the view is not
     * attached, for example on a second call.
     */
    private void unlock() {
        windowManager.removeView(rootLayout);
        LockScreenActivity.this.finish();
        PrefUtil.putBoolean(LockScreenActivity.this, "is_lockactivity", false);

    }

    /**
     * Scales the image down to 30% before blurring, so 1080 x 1920 becomes 324 x 576, and returns
     * the small blurred copy, which the drawable stretches to fill. ScriptIntrinsicBlur accepts
     * radii above 0 and up to 25; other values throw, and any exception here yields null.
     */
    public Bitmap blurBitmap(Context context, Bitmap bitmap, float radius) {
        float BITMAP_SCALE = 0.3f;
        Bitmap outputBitmap = null;

        try {
            final int width = Math.round(bitmap.getWidth() * BITMAP_SCALE);
            final int height = Math.round(bitmap.getHeight() * BITMAP_SCALE);
            Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            // A separate bitmap of the same size receives the blur output, so the scaled input is
            // only read.
            outputBitmap = Bitmap.createBitmap(inputBitmap);

            RenderScript rs = RenderScript.create(context);

            ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
            intrinsicBlur.setRadius(radius);
            intrinsicBlur.setInput(tmpIn);
            intrinsicBlur.forEach(tmpOut);
            tmpOut.copyTo(outputBitmap);
            // Destroying the context frees the script and allocations made on it.
            rs.destroy();

        } catch (Exception e) {
            // A null result passes into applyWallpaper, which still wraps it in a BitmapDrawable.
            outputBitmap = null;
        }

        return outputBitmap;
    }

    /**
     * Fills the slide page: wave image and settings, shimmer, clock ticker, lock name and camera
     * button. Any exception is logged, and the views set up before it keep their state.
     */
    public View setupSlideUnlock(View view) {

        try {
            waveSlide = (CircularFillableLoaders) view.findViewById(R.id.wavePhotoSlide);
            // A stored Base64 photo replaces the default drawable.
            if (PrefUtil.getString(getApplicationContext(), "set_wave_photo", null) == null) {
                waveSlide.setImageResource(R.drawable.pp);
            } else {
                waveSlide.setImageBitmap(decodeBitmap(PrefUtil.getString(getApplicationContext(), "set_wave_photo", null)));
            }

            // viewWavePhoto 1 (the default) shows the wave; any other value hides it. Border width
            // is stored in dp and multiplied by density; amplitude is stored in thousandths, so
            // the default 50 becomes 0.05.
            if (PrefUtil.getInt(getApplicationContext(), "viewWavePhoto", 1) == 1) {
                waveSlide.setProgress(PrefUtil.getInt(getApplicationContext(), "set_wave_height", 80));
                waveSlide.setBorderWidth(PrefUtil.getInt(getApplicationContext(), "set_wave_border", 10) * getResources().getDisplayMetrics().density);
                waveSlide.setAmplitudeRatio(PrefUtil.getInt(getApplicationContext(), "set_wave_amplitude", 50) / 1000f);
                // The color is reset on every layout pass of the wave view, so a later layout
                // never leaves it at another color.
                waveSlide.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        waveSlide.setColor(PrefUtil.getInt(getApplicationContext(), "set_wave_color", 0xff3f51b5));
                    }
                });
            } else {
                waveSlide.setVisibility(View.INVISIBLE);
            }


            // Radial shimmer with low base alpha and intensity over a 1500 ms cycle.
            ShimmerFrameLayout container = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_view_container);
            defNameImage = (ImageView) view.findViewById(R.id.img_DefNameWith);
            container.setBaseAlpha(0.1f);
            container.setTilt(0.0f);
            container.setDuration(1500);
            container.setDropoff(0.9f);
            container.setIntensity(0.1f);

            container.setMaskShape(ShimmerFrameLayout.MaskShape.RADIAL);
            container.startShimmerAnimation();

            btnCamera = (Button) view.findViewById(R.id.btn_Camera);
            timeText = (TextView) view.findViewById(R.id.tv_Time);
            dateText = (TextView) view.findViewById(R.id.tv_date);
            lockNameText = (TextView) view.findViewById(R.id.txt_LockName);
            // Each call starts a new ticker and keeps only that one in clockThread, which
            // onDestroy interrupts.
            clockThread = null;
            clockTask = new ClockTicker();
            clockThread = new Thread(clockTask);
            clockThread.start();
            String lockName = PrefUtil.getString(getApplicationContext(), "display_name", "");

            // An empty stored name writes and shows the default text. The image check uses the
            // value read before that write, so it shows only when the stored name already equals
            // the default text, ignoring case.
            if (lockName.length() != 0) {
                lockNameText.setText(lockName);
            } else {
                PrefUtil.putString(getApplicationContext(), "display_name", "Slide to unlock");
                lockNameText.setText("Slide to unlock");
            }
            if (lockName.equalsIgnoreCase("Slide to unlock")) {
                defNameImage.setVisibility(View.VISIBLE);
            }
            // Tapping sets cameraRequested and jumps to page 0. If no key is stored,
            // onPageSelected unlocks and opens the camera at once; otherwise the unlock page does
            // so after a correct entry.
            btnCamera.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        cameraRequested = 1;
                        pager.setCurrentItem(0);
                    } else {
                        Toast.makeText(getApplicationContext(), "Sorry You Don't Have Camera", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            Log.e("LockScreenActivity_", "" + e);
        }

        return view;
    }

    /**
     * Empties all four dots and the text. Setting the text to "" also runs the bound watcher,
     * which then does nothing at length 0.
     */
    public void clearPasscode(EditText edit) {
        pinRound1.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinRound2.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinRound3.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinRound4.setBackgroundResource(R.drawable.pin_code_round_empty);
        edit.setText("");
    }

    /**
     * Plays the shake animation on the given view to signal a wrong code.
     */
    public void animWrongPASS(View view) {
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        view.startAnimation(shake);
    }


    /**
     * Builds the grid-photo page. The layout listener keeps the grid at a 3:4 width-to-height
     * ratio: a width of 900 px gives (int)(900 * 1.333) = 1199 px. Failures are logged and v is
     * still returned.
     */
    public View setupGridPhoto(View v) {

        try {
            passcodeEdit = (EditText) v.findViewById(R.id.edt_pass_grid);
            passcodeEdit.setVisibility(View.GONE);

            pinRound1 = (ImageView) v.findViewById(R.id.pin_code_round1);
            pinRound2 = (ImageView) v.findViewById(R.id.pin_code_round2);
            pinRound3 = (ImageView) v.findViewById(R.id.pin_code_round3);
            pinRound4 = (ImageView) v.findViewById(R.id.pin_code_round4);

            passcodeLayout = (LinearLayout) v.findViewById(R.id.linPasscodeView);
            passcodeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    passcodeLayout.getLayoutParams().height = (int) (passcodeLayout.getMeasuredWidth() * 1.333);
                }
            });
            applyGridBackground();
            clearPasscode(passcodeEdit);
            bindPasscodeWatcher(passcodeEdit, passcodeLayout, gridPhotoKey);
        } catch (Exception e) {
            Log.e("LockScreenActivity_", "" + e);
        }

        return v;
    }


    /**
     * Fills only the dot for the given length: 1 to 4 each fill one dot, and 0 or more than 4
     * change nothing. Earlier dots stay filled from their own calls.
     */
    public void updatePasscodeDots(int length) {

        if (length == 1) {
            pinRound1.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (length == 2) {
            pinRound2.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (length == 3) {
            pinRound3.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (length == 4) {
            pinRound4.setBackgroundResource(R.drawable.pin_code_round_full);
        }
    }

    /**
     * Uses the stored Base64 wallpaper or the bundled bg_all resource. A blur radius of exactly 0
     * (the default) shows it unchanged; any other value goes through blurBitmap.
     */
    public void applyWallpaper() {

        Bitmap applyWallpaper = null;
        if (PrefUtil.getString(getApplicationContext(), "set_bit_wallpaper_all", null) != null) {
            applyWallpaper = decodeBitmap(PrefUtil.getString(getApplicationContext(), "set_bit_wallpaper_all", null));
        } else {
            applyWallpaper = BitmapFactory.decodeResource(getResources(), R.drawable.bg_all);
        }
        float blur = PrefUtil.getFloat(getApplicationContext(), "lock_wallpaper_blur_radious", 0f);
        if (blur == .0f) {
            Drawable drawable = new BitmapDrawable(getResources(), applyWallpaper);
            appBackground.setBackground(drawable);
        } else {
            Drawable drawable = new BitmapDrawable(getResources(), blurBitmap(this, applyWallpaper, blur));
            appBackground.setBackground(drawable);
        }
    }

    /**
     * Called from the ticker thread once a second; the update is posted to the UI thread because
     * the views may only be changed there. The 12-hour "hh:mm" pattern has no AM/PM marker, so
     * 14:05 shows as 02:05; the date shows weekday, month name and day.
     */
    public void updateClock() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm");
                    String timeStr = timeFormat.format(cal.getTime());
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d");
                    String dateStr = dateFormat.format(cal.getTime());
                    timeText.setText(timeStr);
                    dateText.setText(dateStr);
                    // The color is read from preferences on every tick, so a changed setting
                    // applies within a second.
                    timeText.setTextColor(PrefUtil.getInt(getApplicationContext(), "set_color", 0xFFFFFFFF));
                    dateText.setTextColor(PrefUtil.getInt(getApplicationContext(), "set_color", 0xFFFFFFFF));
                } catch (Exception e) {
                    Log.e("LockScreenActivity_", "" + e);
                }
            }
        });
    }

    /**
     * A stored Base64 image takes priority; otherwise the stored shape resource id is used,
     * defaulting to the square grid shape. passcodeLayout must already be set, which
     * setupGridPhoto does first.
     */
    public void applyGridBackground() {
        if (PrefUtil.getString(LockScreenActivity.this, "set_code_", null) != null) {
            Drawable drawable = new BitmapDrawable(getResources(), decodeBitmap(PrefUtil.getString(LockScreenActivity.this, "set_code_", null)));
            passcodeLayout.setBackground(drawable);
        } else {
            passcodeLayout.setBackgroundResource(PrefUtil.getInt(LockScreenActivity.this, "set_code_shape", R.drawable.shape_photo_grid_square));
        }
    }

    /**
     * Handles all keypad taps across the digit pages. The pressed view is dimmed to half alpha,
     * and digits are appended only while fewer than four are present, so the watcher never sees
     * more than four. The back key returns to the slide page and erase clears the entry.
     */
    public void onClickEnter(final View v) {
        v.setAlpha(0.5f);

        switch (v.getId()) {
            case R.id.enter_value_0:
                if (passcodeEdit.getText().length() < 4) {
                    passcodeEdit.append("0");
                }
                break;
            case R.id.enter_value_1:
                if (passcodeEdit.getText().length() < 4) {
                    passcodeEdit.append("1");
                }

                break;
            case R.id.enter_value_2:
                if (passcodeEdit.getText().length() < 4) {
                    passcodeEdit.append("2");
                }
                break;
            case R.id.enter_value_3:
                if (passcodeEdit.getText().length() < 4) {
                    passcodeEdit.append("3");
                }
                break;
            case R.id.enter_value_4:
                if (passcodeEdit.getText().length() < 4) {
                    passcodeEdit.append("4");
                }

                break;
            case R.id.enter_value_5:
                if (passcodeEdit.getText().length() < 4) {
                    passcodeEdit.append("5");
                }

                break;
            case R.id.enter_value_6:
                if (passcodeEdit.getText().length() < 4) {
                    passcodeEdit.append("6");
                }

                break;
            case R.id.enter_value_7:
                if (passcodeEdit.getText().length() < 4) {
                    passcodeEdit.append("7");
                }

                break;
            case R.id.enter_value_8:
                if (passcodeEdit.getText().length() < 4) {
                    passcodeEdit.append("8");
                }

                break;
            case R.id.enter_value_9:
                if (passcodeEdit.getText().length() < 4) {
                    passcodeEdit.append("9");
                }

                break;
            case R.id.enter_value_back:
                pager.setCurrentItem(1);
                break;
            case R.id.enter_value_erase:
                clearPasscode(passcodeEdit);
                break;
            default:
                break;
        }
        // Restores full alpha 100 ms later as a short press cue.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1.0f);
            }
        }, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before super.onCreate and before any content is
        // set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Marks the lock screen as showing; unlock() sets it back to false.
        PrefUtil.putBoolean(LockScreenActivity.this, "is_lockactivity", true);

        // Full-screen, translucent, not focusable, at the system-error window layer, which sits
        // above normal app windows. The same params are applied to the activity's own window and
        // used for the overlay.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowManager = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Everything on screen is inflated into this layout, which becomes the overlay view.
        rootLayout = new RelativeLayout(getBaseContext());

        getWindow().setAttributes(params);
        LayoutInflater.from(LockScreenActivity.this).inflate(R.layout.activity_main_lockscreen, rootLayout);
        try {
            appBackground = (LinearLayout) rootLayout.findViewById(R.id.ll_app_bg);
            pager = (CustomViewPager) rootLayout.findViewById(R.id.pager);
            LockPagerAdapter pagerAdapter = new LockPagerAdapter();
            pager.setAdapter(pagerAdapter);
            // The flag is static, so it is reset here in case an earlier instance left it off
            // mid-drag.
            CustomViewPager.pagingEnabled = true;
            // Opens on the slide page; page 0 holds the unlock method.
            pager.setCurrentItem(1);
            gridPhotoKey = PrefUtil.getString(getApplicationContext(), "is_GridPhoto", "");
            photoPatternKey = PrefUtil.getString(getApplicationContext(), "is_Photo_Pattern", "");
            photoPasscodeKey = PrefUtil.getString(getApplicationContext(), "is_Photo_Passcode", "");
            patternKey = PrefUtil.getString(getApplicationContext(), "is_Pattern", "");
            keypadKey = PrefUtil.getString(getApplicationContext(), "is_Keypad", "");
            loveKey = PrefUtil.getString(getApplicationContext(), "is_Love", "");
            pager.setPageMargin(100);
            pager.setPageTransformer(true, new ZoomOutPageTransformer());
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                // With no key stored, any page selection unlocks immediately, so a swipe alone
                // opens the screen, along with the camera if it was requested. Returning to page 1
                // cancels a pending camera request.
                @Override
                public void onPageSelected(int pos) {
                    if (gridPhotoKey.length() == 0 && patternKey.length() == 0
                            && photoPatternKey.length() == 0 && photoPasscodeKey.length() == 0 && keypadKey.length() == 0 && loveKey.length() == 0) {
                        unlock();
                        if (cameraRequested == 1) {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivity(cameraIntent);
                        }
                    }
                    if (pos == 1) {
                        cameraRequested = 0;
                    }

                }
            });
            applyWallpaper();
            // Registered only if every earlier step succeeded; onDestroy tolerates the case where
            // it never was.
            registerReceiver(callStateReceiver, new IntentFilter("broadCastName"));
        } catch (Exception e) {

        }
        // The overlay appears only at this point, after the pager and wallpaper are in place.
        windowManager.addView(rootLayout, params);
    }

    /**
     * Returns false for every key without calling super, so the activity's default key handling,
     * such as back tracking, never starts.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return false;
    }


    /**
     * Coming back to the foreground always shows the slide page again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pager.setCurrentItem(1);
    }

    /**
     * Stops the clock ticker and unregisters the call receiver.
     */
    @Override
    protected void onDestroy() {
        // The clock and the call receiver live as long as the screen.
        if (clockThread != null) {
            clockThread.interrupt();
        }
        try {
            unregisterReceiver(callStateReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered: onCreate's setup threw before it got there.
        }
        super.onDestroy();
    }


    /**
     * Updates the clock once a second until interrupted. An interrupt that arrives during sleep
     * clears the thread's flag, so the catch sets it again to end the loop; other exceptions are
     * ignored and the loop continues.
     */
    class ClockTicker implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    updateClock();
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Supplies the two pager pages, inflating each page and calling its setup method when the
     * pager asks for it.
     */
    private class LockPagerAdapter extends PagerAdapter {
        public LockPagerAdapter() {

        }

        @Override
        public int getCount() {
            // Page 0 is the unlock method and page 1 the slide page.
            return 2;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            View v = null;
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (position) {
                case 0: {
                    // A placeholder view is added first, then the chosen page at index 0 in front
                    // of it; only the chosen view is returned.
                    View dummyPage = inflater.inflate(R.layout.fragment_dummylock, null);
                    ((ViewPager) collection).addView(dummyPage, 0);
                    // Priority when several keys are set: grid, photo pattern, photo passcode,
                    // pattern, love, then keypad. The keypad branch is reached only when every
                    // other key is empty and at least one key is set, so keypadKey is non-empty
                    // there.
                    if (photoPatternKey.length() == 0 && patternKey.length() == 0 && photoPasscodeKey.length() == 0 && gridPhotoKey.length() == 0 && keypadKey.length() == 0 && loveKey.length() == 0) {
                        v = inflater.inflate(R.layout.fragment_dummylock, null);
                        ((ViewPager) collection).addView(v, 0);
                    } else if (gridPhotoKey.length() != 0) {
                        v = inflater.inflate(R.layout.fragment_gridphoto_lock, null);
                        ((ViewPager) collection).addView(v, 0);
                        setupGridPhoto(v);
                    } else if (photoPatternKey.length() != 0) {
                        v = inflater.inflate(R.layout.fragment_photo_pattern, null);
                        ((ViewPager) collection).addView(v, 0);
                        setupPhotoPattern(v);
                    } else if (photoPasscodeKey.length() != 0) {
                        v = inflater.inflate(R.layout.fragment_ppasscode, null);
                        ((ViewPager) collection).addView(v, 0);
                        setupPasscode(v);
                    } else if (patternKey.length() != 0) {
                        v = inflater.inflate(R.layout.fragment_pattern, null);
                        ((ViewPager) collection).addView(v, 0);
                        setupPattern(v);
                    } else if (loveKey.length() != 0) {
                        v = inflater.inflate(R.layout.fragment_love_password, null);
                        ((ViewPager) collection).addView(v, 0);
                        setupLovePasscode(v);
                    } else {
                        v = inflater.inflate(R.layout.fragment_keypad_lock, null);
                        ((ViewPager) collection).addView(v, 0);
                        setupKeypad(v);
                    }
                }
                break;
                // The slide page, with clock, wave and camera button.
                case 1: {
                    v = inflater.inflate(R.layout.fragment_slide_unlock, null);
                    ((ViewPager) collection).addView(v, 0);
                    setupSlideUnlock(v);
                }
                break;
                // With a count of 2, the pager only asks for positions 0 and 1.
                default:
                    v = inflater.inflate(0, null);
                    ((ViewPager) collection).addView(v, 0);
                    break;
            }
            return v;
        }

        /**
         * Removes exactly the view returned by instantiateItem.
         */
        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);

        }

        /**
         * Pages are matched by identity with the views returned from instantiateItem.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returning null means no adapter state is saved.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * For each love-page image slot, a per-index Base64 photo under "set_love_code_" plus the
     * index (such as "set_love_code_3" for slot 3) wins; otherwise the shared stored shape
     * resource is used.
     */
    public void setLovePhotoShape(View v) {
        for (int i = 0; i < AppConfig.imgLoveCodeIds.length; i++) {
            ImageView img = (ImageView) v.findViewById(AppConfig.imgLoveCodeIds[i]);

            if (PrefUtil.getString(getApplicationContext(), "set_love_code_" + i, null) != null) {
                img.setImageBitmap(decodeBitmap(PrefUtil.getString(getApplicationContext(), "set_love_code_" + i, null)));
            } else {
                img.setImageResource(PrefUtil.getInt(getApplicationContext(), "set_love_code_shape", R.drawable.photo_shape_1));
            }

        }
    }

    /**
     * Same rule for the photo-passcode page, using "set_ppasscode_" plus the index, with
     * "set_ppasscode_shape" as the shared fallback.
     */
    public void setPasscodePhotoShape(View v) {
        for (int i = 0; i < AppConfig.imgPPasscodeIds.length; i++) {
            ImageView img = (ImageView) v.findViewById(AppConfig.imgPPasscodeIds[i]);

            if (PrefUtil.getString(LockScreenActivity.this, "set_ppasscode_" + i, null) != null) {
                img.setImageBitmap(decodeBitmap(PrefUtil.getString(LockScreenActivity.this, "set_ppasscode_" + i, null)));
            } else {
                img.setImageResource(PrefUtil.getInt(LockScreenActivity.this, "set_ppasscode_shape", R.drawable.photo_shape_1));
            }
        }
    }


    /**
     * Each loss of window focus posts one recentsCheck run 250 ms later; regaining focus does not
     * remove a run that is already posted.
     */
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            handler.postDelayed(recentsCheck, 250);
        }
    }

}
