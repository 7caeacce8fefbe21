/*
 * Collects a four-digit PIN from on-screen keys into a hidden EditText, and stores it under
 * "is_Keypad" once it has been entered twice the same way, emptying the other lock keys.
 * onClickEnter dims the tapped key, appends its digit up to four, and restores the key after 100
 * ms. The TextWatcher added by addPasscodeWatcher fills the pin dots and, at four digits, either
 * keeps the first entry or compares the second with it. entryStep and firstEntry carry that state
 * between watcher calls. onCreate finds the views, styles every key from the stored shape, and
 * clears the entry before attaching the watcher.
 */
package com.privolor.photo.lock.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.PrefUtil;

/**
 * Lets the user set a four-digit keypad PIN, asking for it twice
 * before saving it.
 */
public class PasswordKeypadActivity extends AppCompatActivity {
    /**
     * 1 for the first entry, 2 for the confirmation. It is reset to 1 only after a successful
     * save, so a mismatch stays on step 2 against the same firstEntry.
     */
    private int entryStep = 1;
    /**
     * Set when step 1 completes and compared only in step 2.
     */
    private String firstEntry;
    /**
     * The key grid, which is what shakes on a mismatch.
     */
    TableLayout keypadTable;
    TextView accessCodeText;
    EditText passInput;
    /**
     * Created in onCreate only when R.bool.isAdVisible is true, and read by showAdIfReady under
     * the same check.
     */
    private InterstitialAd interstitialAd;
    RelativeLayout rootLayout;

    ImageView pinDot1, pinDot2, pinDot3, pinDot4;

    /**
     * Applies the drawable id to each key listed in AppConfig.enterValueIds. An id that names no
     * drawable makes setBackgroundResource throw Resources.NotFoundException, which onCreate
     * catches.
     */
    private void setKeyBackgrounds(int id) {
        for (int i = 0; i < AppConfig.enterValueIds.length; i++) {
            TextView btn = (TextView) findViewById(AppConfig.enterValueIds[i]);
            btn.setBackgroundResource(id);
        }
    }

    private void addPasscodeWatcher() {
        passInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Reached on each append or clear. clearPasscode, called below, sets empty text
                // and re-enters here with length 0, which fills no dot and skips the check.
                try {
                    updatePinDots(passInput.getText().length());
                    // Only a complete entry is checked; onClickEnter never lets the length exceed
                    // 4.
                    if (passInput.getText().length() == 4) {
                        if (entryStep == 2) {
                            // Example: 4071 then 4071 saves. 4071 then 4017 shakes the keypad and
                            // clears it, and the next four digits are compared with 4071 again.
                            if (firstEntry.equals(passInput.getText().toString())) {
                                // Stores the PIN under "is_Keypad" and empties the other five lock
                                // keys, so among these six keys only this one keeps a value.
                                PrefUtil.putString(getApplicationContext(), "is_Keypad", passInput.getText().toString());
                                PrefUtil.putString(getApplicationContext(), "is_Photo_Pattern", "");
                                PrefUtil.putString(getApplicationContext(), "is_Pattern", "");
                                PrefUtil.putString(getApplicationContext(), "is_GridPhoto", "");
                                PrefUtil.putString(getApplicationContext(), "is_Love", "");
                                PrefUtil.putString(getApplicationContext(), "is_Photo_Passcode", "");
                                Toast.makeText(getApplicationContext(), "Pin set successfully", Toast.LENGTH_SHORT).show();
                                // Reset before leaving; onBackPressed then may show an ad and
                                // closes the screen.
                                entryStep = 1;
                                onBackPressed();
                            } else {
                                shakePasscode();
                                clearPasscode();
                            }
                        } else {
                            accessCodeText.setText("Re-Enter Passcode");
                            // Read before clearPasscode empties the buffer.
                            firstEntry = passInput.getText().toString();
                            clearPasscode();
                            entryStep++;
                        }
                    }

                } catch (Exception e) {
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
     * Fills just the dot for the new length, which works because digits arrive one at a time:
     * lengths 1, 2, 3, 4 fill dots 1 to 4 in turn. Length 0 changes nothing.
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
     * Shakes the key grid rather than the dots row.
     */
    public void shakePasscode() {
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        keypadTable.startAnimation(shake);
    }

    /**
     * Resets all dots and the buffer; the erase key uses this, so it removes the whole entry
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
        // Ad first, then finish with the slide-right transition in place of the default.
        showAdIfReady();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Dims the tapped key to half opacity and appends its digit when fewer than four are held, so
     * a fifth tap is ignored. The erase key clears the entry and any other id does nothing. Every
     * append fires the watcher.
     */
    public void onClickEnter(final View view) {
        view.setAlpha(0.5f);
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
        // Restores the pressed key's opacity shortly after the tap
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms after the tap on the looper of the thread that created the Handler,
                // which is the thread handling the click.
                view.setAlpha(1f);
            }
        }, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_keypad_lock);
        // The ad is requested here so it may be ready when onBackPressed calls showAdIfReady;
        // setup failures are printed and skipped.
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
            rootLayout = (RelativeLayout) findViewById(R.id.relKeypadBg);
            rootLayout.setBackgroundResource(R.drawable.bg_all);
            passInput = (EditText) findViewById(R.id.keypad_edt_pass);
            // Hidden because digits come only from the keys.
            passInput.setVisibility(View.GONE);
            keypadTable = (TableLayout) findViewById(R.id.activity_keypad_login_pad_table_layout);
            accessCodeText = (TextView) findViewById(R.id.activity_keypad_login_access_code);

            pinDot1 = (ImageView) findViewById(R.id.pin_code_round1);
            pinDot2 = (ImageView) findViewById(R.id.pin_code_round2);
            pinDot3 = (ImageView) findViewById(R.id.pin_code_round3);
            pinDot4 = (ImageView) findViewById(R.id.pin_code_round4);

            // The key shape comes from "set_keypad_shape", falling back to shape_pattern_1_ori
            // when none is stored or the stored id, from another build, names no drawable.
            try {
                setKeyBackgrounds(PrefUtil.getInt(getApplicationContext(), "set_keypad_shape", R.drawable.shape_pattern_1_ori));
            } catch (Resources.NotFoundException e) {
                setKeyBackgrounds(R.drawable.shape_pattern_1_ori);
            }

            // Both calls need the views found above. clearPasscode runs before the watcher is
            // attached, so its setText does not reach the watcher.
            clearPasscode();
            addPasscodeWatcher();
        } catch (Exception e) {

        }
    }
}
