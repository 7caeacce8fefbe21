/*
 * Runs a screen where the user sets a four-digit passcode on a custom image keypad, entering it
 * once and then again to confirm. Digit taps in onClickEnter append to a hidden EditText, and a
 * TextWatcher on that field fills the PIN dots and drives a two-step state held in setupStep and
 * savedPasscode. When both entries match, the code stores the passcode under "is_Love", blanks
 * five other lock keys and closes the screen. In onCreate the views must be bound before the
 * keypad images load, the dots clear and the watcher attaches. A global layout listener then sizes
 * the keys from the measured width and places them around key 5.
 */
package com.privolor.photo.lock.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.PrefUtil;

public class PasswordLoveActivity extends AppCompatActivity {
    RelativeLayout backgroundLayout;
    /**
     * Created in onCreate only when R.bool.isAdVisible is true; showAdIfReady checks the same flag
     * before using it.
     */
    private InterstitialAd adView;
    ImageView pinDot1;
    ImageView pinDot2;
    ImageView pinDot3;
    ImageView pinDot4;
    TextView accessCodeText;
    /**
     * Hidden EditText used as the digit buffer: the keypad appends to it and the watcher reacts to
     * its length and content.
     */
    EditText passcodeInput;
    RelativeLayout passcodeLayout;
    RelativeLayout keyLayout0;
    RelativeLayout keyLayout1;
    RelativeLayout keyLayout2;
    RelativeLayout keyLayout3;
    RelativeLayout keyLayout4;
    RelativeLayout keyLayout5;
    RelativeLayout keyLayout6;
    RelativeLayout keyLayout7;
    RelativeLayout keyLayout8;
    RelativeLayout keyLayout9;
    /**
     * 1 while the first entry is typed and 2 while the confirmation is typed; set back to 1 after
     * a successful match.
     */
    private int setupStep = 1;
    /**
     * First entry kept from step 1; the step-2 entry is compared against it.
     */
    private String savedPasscode;

    /**
     * Decodes the Base64 text with DEFAULT flags into bytes, then turns the whole byte array into
     * a Bitmap; BitmapFactory returns null when the bytes are not a decodable image.
     */
    public static Bitmap decodeBase64Bitmap(String base64String) {
        byte[] imageAsBytes = Base64.decode(base64String, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0,
                imageAsBytes.length);
    }

    private void addPasscodeWatcher() {
        passcodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            // Only this callback does work; it runs after every change to passcodeInput, including
            // the setText("") inside clearPasscode.
            @Override
            public void afterTextChanged(Editable s) {

                // Any exception raised while handling the text is caught and ignored, so the
                // screen stays as it was.
                try {
                    updateDots(passcodeInput.getText().length());

                    // Acts only at exactly four characters; onClickEnter never appends past four,
                    // so this branch runs once per complete entry.
                    if (passcodeInput.getText().length() == 4) {
                        if (setupStep == 2) {
                            // Step 2: the confirmation must equal the first entry character for
                            // character.
                            if (savedPasscode.equals(passcodeInput.getText()
                                    .toString())) {

                                // Match: the four digits are stored as a string under "is_Love".
                                PrefUtil.putString(getApplicationContext(),
                                        "is_Love", passcodeInput.getText()
                                                .toString());

                                // Writes empty strings to these five keys, so after a successful
                                // setup "is_Love" is the only key written here that holds a
                                // passcode.
                                PrefUtil.putString(getApplicationContext(),
                                        "is_Photo_Pattern", "");
                                PrefUtil.putString(getApplicationContext(),
                                        "is_Pattern", "");
                                PrefUtil.putString(getApplicationContext(),
                                        "is_GridPhoto", "");
                                PrefUtil.putString(getApplicationContext(),
                                        "is_Keypad", "");
                                PrefUtil.putString(getApplicationContext(),
                                        "is_Photo_Passcode", "");

                                Toast.makeText(getApplicationContext(),
                                        "Password set successfully",
                                        Toast.LENGTH_SHORT).show();
                                setupStep = 1;
                                // Goes through this class's onBackPressed, so an interstitial may
                                // show before the screen finishes.
                                onBackPressed();
                            } else {

                                // Mismatch: the pad shakes and the digits clear, but setupStep
                                // stays 2 and savedPasscode is kept. For example, 1234 then 1243
                                // shakes, and typing 1234 next succeeds.
                                shakePasscodeView();
                                clearPasscode();
                            }

                        } else {

                            // Step 1 complete: keeps the entry, clears the pad and moves to
                            // confirmation. clearPasscode re-enters this watcher with length 0,
                            // which changes nothing, before setupStep is incremented.
                            accessCodeText.setText("Re-Enter Passcode");
                            savedPasscode = passcodeInput.getText().toString();
                            clearPasscode();
                            setupStep++;
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Shows the interstitial only when ads are enabled and one has finished loading; otherwise
     * nothing happens.
     */
    private void showAdIfReady() {
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            if (adView.isLoaded()) {
                adView.show();
            }
        }
    }

    /**
     * Fills only the dot for the current length and never empties one. Earlier dots are already
     * full because digits arrive one at a time. Length 0 or above 4 leaves every dot unchanged, so
     * emptying is left to clearPasscode.
     */
    public void updateDots(int length) {

        if (length == 1) {

            pinDot1.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (length == 2) {

            pinDot2.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (length == 3) {

            pinDot3.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (length == 4) {

            pinDot4.setBackgroundResource(R.drawable.pin_code_round_full);
        }
    }

    /**
     * For each view id in AppConfig.imgLoveCodeIds at index i, shows the Base64 image stored under
     * "set_love_code_" + i. If that key is absent, it shows the drawable id stored under
     * "set_love_code_shape", defaulting to photo_shape_1.
     */
    public void loadKeypadImages() {
        ImageView iv;
        for (int i = 0; i < AppConfig.imgLoveCodeIds.length; i++) {

            iv = (ImageView) findViewById(AppConfig.imgLoveCodeIds[i]);
            // The preference is read twice, once for the null test and once for decoding.
            if (PrefUtil.getString(this,
                    "set_love_code_" + i, null) != null) {
                iv.setImageBitmap(decodeBase64Bitmap(PrefUtil.getString(
                        this, "set_love_code_" + i, null)));
            } else {
                iv.setImageResource(PrefUtil.getInt(this,
                        "set_love_code_shape", R.drawable.photo_shape_1));
            }
        }
    }

    /**
     * Plays the R.anim.shake animation on the whole passcode pad to signal a mismatch.
     */
    public void shakePasscodeView() {

        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.shake);
        passcodeLayout.startAnimation(shake);
    }

    /**
     * Empties all four dots and then the text. The setText call fires the watcher with length 0,
     * which updateDots ignores.
     */
    public void clearPasscode() {

        pinDot1.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot2.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot3.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot4.setBackgroundResource(R.drawable.pin_code_round_empty);

        passcodeInput.setText("");
    }

    /**
     * Tries the interstitial before finishing, then swaps in the push_right transition for the
     * closing animation.
     */
    @Override
    public void onBackPressed() {
        showAdIfReady();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Dims the tapped key to half opacity and appends its digit while fewer than four are entered.
     * The erase key clears every digit, not just the last one.
     */
    public void onClickEnter(final View view) {
        view.setAlpha(0.5f);
        switch (view.getId()) {

            case R.id.enter_value_1:

                // The length check caps the buffer at four, so a tap after the fourth digit is
                // ignored.
                if (passcodeInput.getText().length() < 4)
                    passcodeInput.append("1");

                break;
            case R.id.enter_value_2:

                if (passcodeInput.getText().length() < 4)
                    passcodeInput.append("2");
                break;
            case R.id.enter_value_3:

                if (passcodeInput.getText().length() < 4)
                    passcodeInput.append("3");
                break;
            case R.id.enter_value_4:

                if (passcodeInput.getText().length() < 4)
                    passcodeInput.append("4");
                break;
            case R.id.enter_value_5:

                if (passcodeInput.getText().length() < 4)
                    passcodeInput.append("5");

                break;
            case R.id.enter_value_6:

                if (passcodeInput.getText().length() < 4)
                    passcodeInput.append("6");

                break;
            case R.id.enter_value_7:

                if (passcodeInput.getText().length() < 4)
                    passcodeInput.append("7");

                break;
            case R.id.enter_value_8:

                if (passcodeInput.getText().length() < 4)
                    passcodeInput.append("8");

                break;
            case R.id.enter_value_9:

                if (passcodeInput.getText().length() < 4)
                    passcodeInput.append("9");
                break;
            case R.id.enter_value_0:

                if (passcodeInput.getText().length() < 4)
                    passcodeInput.append("0");

                break;
            case R.id.enter_value_erase:

                clearPasscode();
                break;
        }

        // Restores full opacity 100 ms later through a Handler on the current thread's looper,
        // giving a short press flash.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);
            }
        }, 100);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_love_password);

        // Ads are built only when R.bool.isAdVisible is true; an exception during setup is printed
        // and the screen continues without an ad.
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();

                adView = new InterstitialAd(this);
                adView.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }

                    @Override
                    public void onAdClosed() {
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Any exception while binding views or laying out the pad is caught and ignored, which
        // leaves the keypad inactive.
        try {
            backgroundLayout = (RelativeLayout) findViewById(R.id.relLoveBg);
            backgroundLayout.setBackgroundResource(R.drawable.bg_all);
            passcodeInput = (EditText) findViewById(R.id.edt_pass_love);
            // Kept out of sight so digits can only come from the image keypad.
            passcodeInput.setVisibility(View.GONE);
            passcodeLayout = (RelativeLayout) findViewById(R.id.relLovePasscodeView);
            keyLayout0 = (RelativeLayout) findViewById(R.id.enter_value_0);
            keyLayout1 = (RelativeLayout) findViewById(R.id.enter_value_1);
            keyLayout2 = (RelativeLayout) findViewById(R.id.enter_value_2);
            keyLayout3 = (RelativeLayout) findViewById(R.id.enter_value_3);
            keyLayout4 = (RelativeLayout) findViewById(R.id.enter_value_4);
            keyLayout5 = (RelativeLayout) findViewById(R.id.enter_value_5);
            keyLayout6 = (RelativeLayout) findViewById(R.id.enter_value_6);
            keyLayout7 = (RelativeLayout) findViewById(R.id.enter_value_7);
            keyLayout8 = (RelativeLayout) findViewById(R.id.enter_value_8);
            keyLayout9 = (RelativeLayout) findViewById(R.id.enter_value_9);
            accessCodeText = (TextView) findViewById(R.id.activity_login_access_code_love);
            pinDot1 = (ImageView) findViewById(R.id.pin_code_round1);
            pinDot2 = (ImageView) findViewById(R.id.pin_code_round2);
            pinDot3 = (ImageView) findViewById(R.id.pin_code_round3);
            pinDot4 = (ImageView) findViewById(R.id.pin_code_round4);

            // Runs after layout, when passcodeLayout has a measured width that key sizes can
            // derive from.
            passcodeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // Each key is a square 2/11 of the pad width. For example, a width of 1100
                    // gives a size of 200.
                    final int size = passcodeLayout.getMeasuredWidth() * 2 / 11;

                    // Pad height is 4.4 key sizes; with size 200 that is 880.
                    passcodeLayout.getLayoutParams().height = (int) (size * 4.4);

                    // Keys 0 to 9 get the square size. Key 5 keeps its layout rules and acts as
                    // the anchor that the others are placed around in a chain: 6 and 4, then 7 and
                    // 3, then 8 and 2, then 9 and 1, then 0.
                    keyLayout0.getLayoutParams().width = size;
                    keyLayout0.getLayoutParams().height = size;

                    keyLayout1.getLayoutParams().width = size;
                    keyLayout1.getLayoutParams().height = size;

                    keyLayout2.getLayoutParams().width = size;
                    keyLayout2.getLayoutParams().height = size;

                    keyLayout3.getLayoutParams().width = size;
                    keyLayout3.getLayoutParams().height = size;

                    keyLayout4.getLayoutParams().width = size;
                    keyLayout4.getLayoutParams().height = size;

                    keyLayout5.getLayoutParams().width = size;
                    keyLayout5.getLayoutParams().height = size;

                    keyLayout6.getLayoutParams().width = size;
                    keyLayout6.getLayoutParams().height = size;

                    keyLayout7.getLayoutParams().width = size;
                    keyLayout7.getLayoutParams().height = size;

                    keyLayout8.getLayoutParams().width = size;
                    keyLayout8.getLayoutParams().height = size;

                    keyLayout9.getLayoutParams().width = size;
                    keyLayout9.getLayoutParams().height = size;

                    // Key 6 sits at the bottom, left of key 5. A negative right margin of a
                    // quarter size overlaps it onto 5, and a bottom margin of 0.75 size raises it.
                    // With size 200 these are -50 and 150.
                    RelativeLayout.LayoutParams rightRear = new RelativeLayout.LayoutParams(
                            size, size);

                    rightRear.setMargins(0, 0, -(size / 4),
                            (int) ((size) * .75));
                    rightRear.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    rightRear.addRule(RelativeLayout.LEFT_OF, R.id.enter_value_5);

                    keyLayout6.setLayoutParams(rightRear);

                    // Mirror of key 6: key 4 sits right of key 5 with a quarter-size overlap on
                    // its left and the same 0.75-size lift.
                    RelativeLayout.LayoutParams leftRear = new RelativeLayout.LayoutParams(
                            size, size);

                    leftRear.setMargins(-(size / 4), 0, 0, (int) ((size) * .75));
                    leftRear.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    leftRear.addRule(RelativeLayout.RIGHT_OF, R.id.enter_value_5);

                    keyLayout4.setLayoutParams(leftRear);

                    // Key 7 sits above and left of key 6, pulled back toward it by a quarter size
                    // on the right and bottom.
                    RelativeLayout.LayoutParams leftMidRear = new RelativeLayout.LayoutParams(
                            size, size);
                    leftMidRear.setMargins(0, 0, -(size / 4), -(size / 4));
                    leftMidRear.addRule(RelativeLayout.ABOVE, R.id.enter_value_6);
                    leftMidRear
                            .addRule(RelativeLayout.LEFT_OF, R.id.enter_value_6);

                    keyLayout7.setLayoutParams(leftMidRear);

                    // Key 3 sits above and right of key 4, mirroring key 7's quarter-size
                    // overlaps.
                    RelativeLayout.LayoutParams leftMidFront = new RelativeLayout.LayoutParams(
                            size, size);
                    leftMidFront.setMargins(-(size / 4), 0, 0, -(size / 4));
                    leftMidFront
                            .addRule(RelativeLayout.ABOVE, R.id.enter_value_4);
                    leftMidFront.addRule(RelativeLayout.RIGHT_OF,
                            R.id.enter_value_4);

                    keyLayout3.setLayoutParams(leftMidFront);

                    // Key 8 sits above key 7 with their left edges aligned, a gap of size/20 below
                    // it (10 at size 200) and a quarter-size shift left. On API 17 and above,
                    // ALIGN_START is added for direction-aware alignment.
                    RelativeLayout.LayoutParams leftFront = new RelativeLayout.LayoutParams(
                            size, size);
                    leftFront.setMargins(-(size / 4), 0, 0, (size / 20));
                    leftFront.addRule(RelativeLayout.ABOVE, R.id.enter_value_7);
                    leftFront.addRule(RelativeLayout.ALIGN_LEFT,
                            R.id.enter_value_7);
                    if (Build.VERSION.SDK_INT >= 17)
                        leftFront.addRule(RelativeLayout.ALIGN_START,
                                R.id.enter_value_7);

                    keyLayout8.setLayoutParams(leftFront);

                    // Key 2 sits above key 3 with their right edges aligned, or end edges on API
                    // 17 and above. It has a size/20 gap below and a positive quarter-size left
                    // margin.
                    RelativeLayout.LayoutParams rightFront = new RelativeLayout.LayoutParams(
                            size, size);
                    rightFront.setMargins((size / 4), 0, 0, (size / 20));
                    rightFront.addRule(RelativeLayout.ABOVE, R.id.enter_value_3);
                    rightFront.addRule(RelativeLayout.ALIGN_RIGHT,
                            R.id.enter_value_3);
                    if (Build.VERSION.SDK_INT >= 17)
                        rightFront.addRule(RelativeLayout.ALIGN_END,
                                R.id.enter_value_3);

                    keyLayout2.setLayoutParams(rightFront);

                    // Key 9 sits above and right of key 8, overlapping it by a quarter size on the
                    // left and bottom.
                    RelativeLayout.LayoutParams rightMidFront = new RelativeLayout.LayoutParams(
                            size, size);
                    rightMidFront.setMargins(-(size / 4), 0, 0, -(size / 4));
                    rightMidFront
                            .addRule(RelativeLayout.ABOVE, R.id.enter_value_8);
                    rightMidFront
                            .addRule(RelativeLayout.RIGHT_OF, R.id.enter_value_8);

                    keyLayout9.setLayoutParams(rightMidFront);

                    // Key 1 sits above and left of key 2. Its right margin is minus half a size
                    // (-100 at 200), a deeper overlap than the other keys get.
                    RelativeLayout.LayoutParams rightMidRear = new RelativeLayout.LayoutParams(
                            size, size);
                    rightMidRear.setMargins(0, 0, -(size / 2), -(size / 4));
                    rightMidRear.addRule(RelativeLayout.ABOVE, R.id.enter_value_2);

                    rightMidRear.addRule(RelativeLayout.LEFT_OF,
                            R.id.enter_value_2);

                    keyLayout1.setLayoutParams(rightMidRear);

                    // Key 0 sits below key 9, centred horizontally and pulled up a third of a
                    // size. With integer division, size 200 gives -66.
                    RelativeLayout.LayoutParams middle = new RelativeLayout.LayoutParams(
                            size, size);
                    middle.setMargins(0, -(size / 3), 0, 0);

                    middle.addRule(RelativeLayout.BELOW, R.id.enter_value_9);
                    middle.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    keyLayout0.setLayoutParams(middle);
                }
            });

            // The watcher is attached only after clearPasscode, so the initial clear does not run
            // the setup logic.
            loadKeypadImages();
            clearPasscode();
            addPasscodeWatcher();

        } catch (Exception e) {

        }
    }
}
