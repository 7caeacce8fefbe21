/*
 * Runs a two-round four-digit passcode setup on a keypad whose keys show saved photos or a chosen
 * shape. Taps handled by onClickEnter append digits to a hidden EditText. Its TextWatcher fills
 * the matching PIN dot and, at four digits, either stores the first entry and asks again or
 * compares the second entry with the first. A match saves the code under "is_Photo_Passcode",
 * blanks the other lock keys and leaves through onBackPressed, which may first show an
 * interstitial ad. A mismatch shakes the PIN view and clears the entry.
 */
package com.privolor.photo.lock.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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

public class PasswordPPasscodeActivity extends AppCompatActivity{

    /**
     * Code from round one, kept so round two can be compared with it; null until four digits have
     * been entered once.
     */
    private String firstPasscode;

    /**
     * Holds the digits typed so far; its text length drives the dots and the round logic, and
     * setting it to "" resets the entry.
     */
    EditText passcodeInput;

    TextView accessCodeText;
    ImageView pinDot1;
    ImageView pinDot2;
    ImageView pinDot3;
    ImageView pinDot4;
    RelativeLayout pinView;
    /**
     * Created only when the isAdVisible resource is true; otherwise it stays null, and
     * showAdIfLoaded's flag check keeps it from being used.
     */
    private InterstitialAd interstitialAd;

    /**
     * 1 while the first code is entered and 2 while it is confirmed; it returns to 1 only after a
     * successful match.
     */
    private int passcodeStep = 1;
    RelativeLayout enterValue0Layout, enterValue1Layout, enterValue2Layout, enterValue3Layout, enterValue4Layout,
            enterValue5Layout, enterValue6Layout, enterValue7Layout, enterValue8Layout;
    RelativeLayout pinBackground;
    /**
     * Decodes the string with Base64.DEFAULT flags and builds a Bitmap from all the bytes;
     * BitmapFactory returns null if the bytes are not an image it can read.
     */
    public static Bitmap decodeBase64ToBitmap(String base64Image) {
        byte[] encodeByte = Base64.decode(base64Image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
    }

    private void setupPasscodeWatcher() {
        passcodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any exception in the checks below is logged and dropped, so a failure leaves the
                // entry as it was.
                try {
                    // Only the dot for the current length is filled. Digits arrive one at a time
                    // and erase clears everything, so the earlier dots are already filled.
                    updatePinDots(passcodeInput.getText().length());
                    if (passcodeInput.getText().length() == 4) {

                        // Round two: the new entry is checked against the saved first code.
                        if (passcodeStep == 2) {
                            if (firstPasscode.equals(passcodeInput.getText()
                                    .toString())) {
                                // Saving this key and blanking the other five written here leaves
                                // the photo passcode as the only one of these lock keys with a
                                // value.
                                PrefUtil.putString(getApplicationContext(), "is_Photo_Passcode", passcodeInput.getText().toString());
                                PrefUtil.putString(getApplicationContext(), "is_Photo_Pattern", "");
                                PrefUtil.putString(getApplicationContext(), "is_Pattern", "");
                                PrefUtil.putString(getApplicationContext(), "is_GridPhoto", "");
                                PrefUtil.putString(getApplicationContext(), "is_Keypad", "");
                                PrefUtil.putString(getApplicationContext(), "is_Love", "");
                                Toast.makeText(getApplicationContext(), "Passcode set successfully", Toast.LENGTH_SHORT)
                                        .show();
                                // Back to round one, then leave through onBackPressed, which may
                                // show the ad before finishing.
                                passcodeStep = 1;
                                onBackPressed();
                            } else {
                                // On a mismatch the round stays at 2, so the next four digits are
                                // checked against the same first code.
                                shakePinView();
                                clearPinDots();
                            }
                        } else {
                            accessCodeText.setText("Re-Enter Passcode");
                            // The code must be read before clearPinDots empties the input.
                            // Clearing sets the text to "", which runs this watcher again with
                            // length 0; updatePinDots ignores 0 and the length check fails, so
                            // nothing else happens.
                            firstPasscode = passcodeInput.getText().toString();
                            clearPinDots();
                            passcodeStep++;
                        }

                    }
                } catch (Exception e) {
                    Log.e("LockScreenActivity_", e + "");
                }
            }
        });
    }

    /**
     * The flag is tested first, so interstitialAd is never dereferenced when ads are off and it
     * was never created.
     */
    private void showAdIfLoaded() {
        if(getResources().getBoolean(R.bool.isAdVisible) && interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }

    /**
     * Fills the one dot for a length from 1 to 4; 0 or any larger value changes nothing.
     */
    public void updatePinDots(int length) {

        if (length == 1) {
            this.pinDot1.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (length == 2) {

            this.pinDot2.setBackgroundResource(R.drawable.pin_code_round_full);
        } else if (length == 3) {
            this.pinDot3.setBackgroundResource(R.drawable.pin_code_round_full);

        } else if (length == 4) {
            this.pinDot4.setBackgroundResource(R.drawable.pin_code_round_full);
        }
    }

    /**
     * For each image id at index i in AppConfig.imgPPasscodeIds, the key shows the Base64 photo
     * saved under "set_ppasscode_" plus i; index 3, for example, reads "set_ppasscode_3". If
     * nothing is saved there, the key shows the drawable id stored under "set_ppasscode_shape",
     * which defaults to photo_shape_1.
     */
    public void loadKeypadImages() {
        for (int i = 0; i< AppConfig.imgPPasscodeIds.length; i++) {
            ImageView imgField = ((ImageView) findViewById(AppConfig.imgPPasscodeIds[i]));
            if (PrefUtil.getString(this, "set_ppasscode_" + i, null) != null) {
                imgField
                        .setImageBitmap(decodeBase64ToBitmap(PrefUtil
                                .getString(this, "set_ppasscode_" + i, null)));
            } else {
                imgField.setImageResource(PrefUtil.getInt(this, "set_ppasscode_shape", R.drawable.photo_shape_1));
            }

        }
    }

    /**
     * Plays the shake animation on the PIN view after a failed confirmation.
     */
    public void shakePinView() {
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        pinView.startAnimation(shake);
    }

    /**
     * Empties all four dots and the input. Once setupPasscodeWatcher has run, the setText call
     * also reaches the watcher.
     */
    public void clearPinDots() {

        pinDot1.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot2.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot3.setBackgroundResource(R.drawable.pin_code_round_empty);
        pinDot4.setBackgroundResource(R.drawable.pin_code_round_empty);
        passcodeInput.setText("");
    }

    @Override
    public void onBackPressed() {
        // The ad is shown before super.onBackPressed finishes the activity; the slide-right
        // transition then replaces the default one.
        showAdIfLoaded();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Handles a tap on a keypad view, chosen by its id. Digit keys 0 to 8 append their digit only
     * while fewer than four are entered, so a fifth tap is ignored. The erase key clears the whole
     * entry. The tapped view is dimmed to half alpha as press feedback.
     */
    public void onClickEnter(final View v) {
        v.setAlpha(0.5f);
        switch (v.getId()) {
            case R.id.enter_value_0:
                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("0");
                }
                break;
            case R.id.enter_value_1:
                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("1");
                }
                break;
            case R.id.enter_value_2:
                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("2");
                }
                break;
            case R.id.enter_value_3:
                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("3");
                }
                break;
            case R.id.enter_value_4:
                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("4");
                }
                break;
            case R.id.enter_value_5:
                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("5");
                }
                break;
            case R.id.enter_value_6:
                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("6");
                }
                break;
            case R.id.enter_value_7:
                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("7");
                }

                break;
            case R.id.enter_value_8:
                if (passcodeInput.getText().length() < 4) {
                    passcodeInput.append("8");
                }
                break;
            case R.id.enter_value_erase:
                clearPinDots();
                break;
        }

        // Restores full alpha 100 ms later, through a Handler bound to the calling thread's
        // looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1f);
            }
        }, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_ppasscode);
        // Loading starts here; showAdIfLoaded shows the ad later only if loading has finished by
        // then.
        if(getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd = new InterstitialAd(this);

                interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));

                interstitialAd.loadAd(adRequest);

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                    }

                    @Override
                    public void onAdClosed() {
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            pinBackground = (RelativeLayout) findViewById(R.id.relPinBg);
            pinBackground.setBackgroundResource(R.drawable.bg_all);

            passcodeInput = (EditText) findViewById(R.id.edt_pass_ppasscode);
            // The field is hidden, so digits reach it through onClickEnter rather than a soft
            // keyboard.
            passcodeInput.setVisibility(View.GONE);

            accessCodeText = (TextView) findViewById(R.id.activity_login_access_code);
            pinDot1 = (ImageView) findViewById(R.id.pin_code_round1);
            pinDot2 = (ImageView) findViewById(R.id.pin_code_round2);
            pinDot3 = (ImageView) findViewById(R.id.pin_code_round3);
            pinDot4 = (ImageView) findViewById(R.id.pin_code_round4);
            pinView = (RelativeLayout) findViewById(R.id.relPPasscodeView);

            enterValue0Layout = (RelativeLayout) findViewById(R.id.enter_value_0);
            enterValue1Layout = (RelativeLayout) findViewById(R.id.enter_value_1);
            enterValue2Layout = (RelativeLayout) findViewById(R.id.enter_value_2);
            enterValue3Layout = (RelativeLayout) findViewById(R.id.enter_value_3);
            enterValue4Layout = (RelativeLayout) findViewById(R.id.enter_value_4);
            enterValue5Layout = (RelativeLayout) findViewById(R.id.enter_value_5);
            enterValue6Layout = (RelativeLayout) findViewById(R.id.enter_value_6);
            enterValue7Layout = (RelativeLayout) findViewById(R.id.enter_value_7);
            enterValue8Layout = (RelativeLayout) findViewById(R.id.enter_value_8);

            // Sizes are set after layout, when measured widths are known. The listener is never
            // removed, so it applies these sizes again on every global layout pass.
            pinView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Makes the PIN view square, with its height equal to its width.
                    pinView.getLayoutParams().height = pinView.getMeasuredWidth();

                    // Key 0 gets 35% of the view width, and keys 1 to 8 get two thirds of that,
                    // with integer truncation. A 1000 px wide view gives 350 px for key 0 and 2 *
                    // 350 / 3 = 233 px for the others.
                    int width = (int) (pinView.getMeasuredWidth() * 3.5 / 10);
                    ViewGroup.LayoutParams layoutParams = enterValue0Layout.getLayoutParams();
                    enterValue0Layout.getLayoutParams().width = width;
                    layoutParams.height = width;
                    Log.e("LockScreenActivity_", "width =  " + pinView.getMeasuredWidth());
                    Log.e("LockScreenActivity_", "height =  " + pinView.getMeasuredHeight());
                    int rectWidth = 2 * width / 3;
                    enterValue1Layout.getLayoutParams().height = rectWidth;
                    enterValue2Layout.getLayoutParams().height = rectWidth;
                    enterValue3Layout.getLayoutParams().height = rectWidth;
                    enterValue4Layout.getLayoutParams().height = rectWidth;
                    enterValue5Layout.getLayoutParams().height = rectWidth;
                    enterValue6Layout.getLayoutParams().height = rectWidth;
                    enterValue7Layout.getLayoutParams().height = rectWidth;
                    enterValue8Layout.getLayoutParams().height = rectWidth;

                    enterValue1Layout.getLayoutParams().width = rectWidth;
                    enterValue2Layout.getLayoutParams().width = rectWidth;
                    enterValue3Layout.getLayoutParams().width = rectWidth;
                    enterValue4Layout.getLayoutParams().width = rectWidth;
                    enterValue5Layout.getLayoutParams().width = rectWidth;
                    enterValue6Layout.getLayoutParams().width = rectWidth;
                    enterValue7Layout.getLayoutParams().width = rectWidth;
                    enterValue8Layout.getLayoutParams().width = rectWidth;
                }
            });
            // clearPinDots runs before the watcher is attached, so the initial reset never goes
            // through the round logic. The watcher is attached last, after every view it uses has
            // been found.
            loadKeypadImages();
            clearPinDots();
            setupPasscodeWatcher();
        } catch (Exception ex) {

        }
    }
}
