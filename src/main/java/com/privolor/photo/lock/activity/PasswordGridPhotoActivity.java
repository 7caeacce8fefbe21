/*
 * Collects a four-digit passcode from on-screen digit keys into a hidden EditText, and stores it
 * under "is_GridPhoto" once it has been entered twice the same way, emptying the other lock keys.
 * onClickEnter appends digits, up to four. The TextWatcher from addPasscodeWatcher reacts to every
 * change: it fills the pin dots and, at four digits, either keeps the first entry or compares the
 * second with it. entryStep and firstEntry carry that two-pass state between watcher calls.
 * onCreate must find the views before clearPasscode and addPasscodeWatcher run, and it sizes the
 * passcode view's height from its width while loading its background from preferences.
 */
package com.privolor.photo.lock.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.PrefUtil;

/**
 * Lets the user set a four-digit passcode for the grid photo lock,
 * asking for it twice before saving it.
 */
public class PasswordGridPhotoActivity extends AppCompatActivity {
    /**
     * 1 while taking the first entry, 2 while taking the confirmation. It goes back to 1 only
     * after a successful save, so a mismatch keeps the user on step 2 against the same firstEntry.
     */
    private int entryStep = 1;
    /**
     * Set when step 1 completes and read only in step 2, after it has been assigned.
     */
    private String firstEntry;
    TextView accessCodeText;
    /**
     * Hidden text buffer holding the digits typed so far; each change to its text drives the
     * watcher.
     */
    EditText passInput;
    LinearLayout passcodeView;
    /**
     * Created in onCreate only when R.bool.isAdVisible is true, and read by showAdIfReady under
     * the same check.
     */
    private InterstitialAd interstitialAd;
    RelativeLayout rootLayout;
    ImageView pinDot1, pinDot2, pinDot3, pinDot4;

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and
     * BitmapFactory.decodeByteArray returns null when the bytes are not an image.
     */
    public static Bitmap decodeBase64Bitmap(String encodedImg) {
        byte[] imageAsBytes = Base64.decode(encodedImg, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    private void addPasscodeWatcher() {
        passInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each append or clear of passInput lands here. clearPasscode, called inside this
                // method, sets the text to empty and so calls this method again with length 0.
                // That nested call fills no dot and skips the length-4 branch.
                try {
                    updatePinDots(passInput.getText().length());
                    // Only a full entry is checked; the cap in onClickEnter keeps the length from
                    // passing 4.
                    if (passInput.getText().length() == 4) {
                        if (entryStep == 2) {
                            // Example: 1234 then 1234 saves. 1234 then 1243 shakes and clears
                            // while leaving entryStep at 2, so the next four digits are compared
                            // with 1234 again.
                            if (firstEntry.equals(passInput.getText().toString())) {
                                // Stores the passcode under "is_GridPhoto", and the next five
                                // calls empty the other lock keys, so among these six keys only
                                // this one keeps a value.
                                PrefUtil.putString(getApplicationContext(), "is_GridPhoto", passInput.getText().toString());
                                PrefUtil.putString(getApplicationContext(), "is_Photo_Pattern", "");
                                PrefUtil.putString(getApplicationContext(), "is_Pattern", "");
                                PrefUtil.putString(getApplicationContext(), "is_Keypad", "");
                                PrefUtil.putString(getApplicationContext(), "is_Love", "");
                                PrefUtil.putString(getApplicationContext(), "is_Photo_Passcode", "");
                                Toast.makeText(getApplicationContext(), "Password set successfully", Toast.LENGTH_SHORT).show();
                                // Reset before leaving; onBackPressed then shows an ad if one is
                                // loaded and closes the screen.
                                entryStep = 1;
                                onBackPressed();
                            } else {
                                shakePasscode();
                                clearPasscode();
                            }
                        } else {
                            accessCodeText.setText("Re-Enter Passcode");
                            // Captured before clearPasscode, which empties passInput.
                            firstEntry = passInput.getText().toString();
                            clearPasscode();
                            entryStep++;
                        }
                    }

                } catch (Exception e) {
                    // Any exception raised while handling the change is logged under this tag and
                    // not rethrown.
                    Log.e("LockScreenActivity_", "" + e);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    /**
     * Does nothing unless ads are enabled and an interstitial has finished loading.
     */
    private void showAdIfReady() {
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Fills only the dot that matches the new length, which works because digits arrive one at a
     * time. For example, typing 5, 8, 2 calls this with 1, 2, 3 and fills dots 1 to 3. Length 0,
     * from a clear, changes nothing here, because clearPasscode empties the dots itself.
     */
    public void updatePinDots(int numChar) {
        if (numChar == 1) {
            pinDot1.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (numChar == 2) {
            pinDot2.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (numChar == 3) {
            pinDot3.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (numChar == 4) {
            pinDot4.setBackgroundResource(R.drawable.pin_code_round_full);
        }
    }

    /**
     * A Base64 image stored under "set_code_" becomes the passcode view's background. Without one,
     * the drawable id stored under "set_code_shape" is used, defaulting to
     * shape_photo_grid_square.
     */
    public void loadBackground() {
        if (PrefUtil.getString(this, "set_code_", null) != null) {
            BitmapDrawable dra = new BitmapDrawable(getResources(), decodeBase64Bitmap(PrefUtil.getString(this, "set_code_", null)));
            passcodeView.setBackground(dra);
        } else {
            passcodeView.setBackgroundResource(PrefUtil.getInt(this, "set_code_shape", R.drawable.shape_photo_grid_square));
        }
    }

    /**
     * Plays R.anim.shake on the passcode view after a confirmation that does not match.
     */
    public void shakePasscode() {
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        passcodeView.startAnimation(shake);
    }

    /**
     * Resets every dot and the buffer; the erase key uses this, so it removes the whole entry
     * rather than the last digit.
     */
    public void clearPasscode() {
        pinDot1.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot2.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot3.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot4.setBackgroundResource(R.drawable.pin_code_round_empty);
        passInput.setText("");
    }

    @Override
    public void onBackPressed() {
        // The ad is shown before the activity finishes, and the slide-right transition replaces
        // the default exit animation.
        showAdIfReady();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Maps each digit key id to its digit and appends it while fewer than four are held, so a
     * fifth tap is ignored. The erase key clears everything, and any other id does nothing. Each
     * append fires the watcher.
     */
    public void onClickEnter(View view) {
        switch (view.getId()) {
            case R.id.enter_value_0:
                if (passInput.getText().length() < 4) {
                    passInput.append("0");
                }
                break;
            case R.id.enter_value_1:
                if (passInput.getText().length() < 4) {
                    passInput.append("1");
                }
                break;
            case R.id.enter_value_2:
                if (passInput.getText().length() < 4) {
                    passInput.append("2");
                }
                break;
            case R.id.enter_value_3:
                if (passInput.getText().length() < 4) {
                    passInput.append("3");
                }
                break;
            case R.id.enter_value_4:
                if (passInput.getText().length() < 4) {
                    passInput.append("4");
                }
                break;
            case R.id.enter_value_5:
                if (passInput.getText().length() < 4) {
                    passInput.append("5");
                }
                break;
            case R.id.enter_value_6:
                if (passInput.getText().length() < 4) {
                    passInput.append("6");
                }
                break;
            case R.id.enter_value_7:
                if (passInput.getText().length() < 4) {
                    passInput.append("7");
                }
                break;
            case R.id.enter_value_8:
                if (passInput.getText().length() < 4) {
                    passInput.append("8");
                }
                break;
            case R.id.enter_value_9:
                if (passInput.getText().length() < 4) {
                    passInput.append("9");
                }
                break;
            case R.id.enter_value_erase:
                clearPasscode();
                break;
            default:

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_gridphoto_lock);
        // The ad is requested up front so it may be loaded by the time onBackPressed calls
        // showAdIfReady; failures while setting it up are printed and skipped.
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
                interstitialAd.loadAd(adRequest);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {

                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            rootLayout = (RelativeLayout) findViewById(R.id.relPinBg);
            rootLayout.setBackgroundResource(R.drawable.bg_all);
            passInput = (EditText) findViewById(R.id.edt_pass_grid);
            // Hidden because digits come only from the on-screen keys.
            passInput.setVisibility(View.GONE);
            accessCodeText = (TextView) findViewById(R.id.activity_login_access_code);

            pinDot1 = (ImageView) findViewById(R.id.pin_code_round1);
            pinDot2 = (ImageView) findViewById(R.id.pin_code_round2);
            pinDot3 = (ImageView) findViewById(R.id.pin_code_round3);
            pinDot4 = (ImageView) findViewById(R.id.pin_code_round4);

            passcodeView = (LinearLayout) findViewById(R.id.linPasscodeView);
            // The listener runs on every global layout pass, so the height is recomputed whenever
            // the measured width changes.
            ViewTreeObserver vto2 = passcodeView.getViewTreeObserver();
            vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                // Keeps the passcode view at a 3:4 width-to-height ratio
                @Override
                public void onGlobalLayout() {
                    // Example: a measured width of 600 gives 1.333 × 600 = 799.8, which the cast
                    // truncates to 799.
                    passcodeView.getLayoutParams().height = (int) (1.333 * passcodeView.getMeasuredWidth());
                }
            });
            // Both calls need the views found above. clearPasscode runs before the watcher is
            // attached, so its setText does not reach the watcher.
            loadBackground();
            clearPasscode();
            addPasscodeWatcher();
        } catch (Exception e) {

        }
    }
}
