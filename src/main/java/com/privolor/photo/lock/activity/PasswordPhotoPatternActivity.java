/*
 * Lets the user draw a pattern twice on a Lock9ViewPhotoPattern and saves it under
 * "is_Photo_Pattern" when both drawings match. The callback from setupPatternCallback works
 * through stage. At stage 0 a pattern of at least four characters becomes firstPattern and the
 * reset button appears. At stage 1 a match blanks the other lock keys and leaves through
 * onBackPressed, which may first show an interstitial ad. Reset returns to stage 0 without leaving
 * the screen.
 */
package com.privolor.photo.lock.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.Lock9ViewPhotoPattern;
import com.privolor.photo.lock.util.PrefUtil;

public class PasswordPhotoPatternActivity extends AppCompatActivity {

    /**
     * First drawing. Reset sets it to null, but stage also returns to 0, so it is assigned again
     * before any comparison.
     */
    String firstPattern = "";
    TextView patternTitle;
    Lock9ViewPhotoPattern lockView;
    Button resetButton;
    private InterstitialAd interstitialAd;

    // stage 0: first pattern entry, 1: confirmation

    private int stage = 0;

    /**
     * The flag is tested first, so interstitialAd, created only when ads are enabled, is never
     * dereferenced while ads are off.
     */
    private void showAdIfLoaded() {
        if(getResources().getBoolean(R.bool.isAdVisible) && interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }

    private void setupPatternCallback() {
        lockView.setCallBack(new Lock9ViewPhotoPattern.PhotoPatternCallback() {
            @Override
            public void onFinish(final String pattern) {
                if (stage == 0) {
                    // Patterns shorter than four characters are rejected, and the user draws again
                    // at stage 0.
                    if (pattern.length() < 4) {
                        Toast.makeText(PasswordPhotoPatternActivity.this, "Connect at least 4 dots. Try again.", Toast.LENGTH_SHORT).show();
                    } else {
                        firstPattern = pattern;
                        patternTitle.setText("Draw pattern again to confirm");
                        resetButton.setVisibility(Button.VISIBLE);
                        stage = 1;
                    }
                } else if (firstPattern.equals(pattern)) {
                    // The photo pattern is stored, and the other five lock keys written here are
                    // blanked, so only this one has a value.
                    PrefUtil.putString(getApplicationContext(), "is_Photo_Pattern", pattern);
                    PrefUtil.putString(getApplicationContext(), "is_Photo_Passcode", "");
                    PrefUtil.putString(getApplicationContext(), "is_Pattern", "");
                    PrefUtil.putString(getApplicationContext(), "is_GridPhoto", "");
                    PrefUtil.putString(getApplicationContext(), "is_Keypad", "");
                    PrefUtil.putString(getApplicationContext(), "is_Love", "");
                    Toast.makeText(PasswordPhotoPatternActivity.this, "Pattern Set Successfully.", Toast.LENGTH_SHORT).show();
                    onBackPressed();
                } else {
                    Toast.makeText(PasswordPhotoPatternActivity.this, "Pattern not matched. Try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The ad is shown before super finishes the activity; the slide-right transition replaces
        // the default one.
        showAdIfLoaded();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_photo_pattern);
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

        lockView = (Lock9ViewPhotoPattern) findViewById(R.id.lock_9_view_pp);
        patternTitle = (TextView) findViewById(R.id.txtPatternTitlePP);
        resetButton = (Button) findViewById(R.id.btnResetPatternPP);
        // The callback is attached only after the lock view and title lookups it depends on.
        setupPatternCallback();
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing firstPattern and dropping to stage 0 restarts the setup; the button
                // hides again until a new first pattern is accepted.
                firstPattern = null;
                stage = 0;
                patternTitle.setText("Draw an unlock pattern");
                resetButton.setVisibility(Button.GONE);
            }
        });
    }

}
