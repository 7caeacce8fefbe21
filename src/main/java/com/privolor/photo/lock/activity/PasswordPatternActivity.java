/*
 * Lets the user draw an unlock pattern twice on a Lock9View and saves it when both drawings match.
 * The callback set in setupPatternCallback works through stage. At stage 0 a pattern of at least
 * four characters becomes firstPattern and the reset button appears. At stage 1 a match writes it
 * to "is_Pattern", blanks the other lock keys and leaves through onBackPressed, which may first
 * show an interstitial ad. The reset button returns to stage 0.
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
import com.privolor.photo.lock.util.Lock9View;
import com.privolor.photo.lock.util.PrefUtil;

public class PasswordPatternActivity extends AppCompatActivity {

    /**
     * Pattern from the first drawing. Reset sets it to null, but it also drops stage to 0, so the
     * field is assigned again before the next comparison.
     */
    String firstPattern = "";
    TextView patternTitle;
    Lock9View lockView;
    Button resetButton;
    private InterstitialAd interstitialAd;

    // stage 0: first pattern entry, 1: confirmation

    private int stage = 0;

    /**
     * The ad flag is tested first, so interstitialAd, which exists only when ads are enabled, is
     * not touched otherwise.
     */
    private void showAdIfLoaded() {
        if(getResources().getBoolean(R.bool.isAdVisible) && interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }

    private void setupPatternCallback() {
        lockView.setCallBack(new Lock9View.PatternCallback() {
            @Override
            public void onFinish(final String pattern) {
                if (stage == 0) {
                    // Patterns shorter than four characters are rejected, and stage stays 0.
                    if (pattern.length() < 4) {
                        Toast.makeText(PasswordPatternActivity.this, "Connect at least 4 dots. Try again.", Toast.LENGTH_SHORT).show();
                    } else {

                        firstPattern = pattern;
                        patternTitle.setText("Draw pattern again to confirm");
                        resetButton.setVisibility(Button.VISIBLE);
                        stage = 1;
                    }
                } else if (firstPattern.equals(pattern)) {
                    // Saving the pattern and blanking the other five keys written here leaves the
                    // plain pattern as the only one of these lock keys with a value.
                    PrefUtil.putString(getApplicationContext(), "is_Pattern", pattern);
                    PrefUtil.putString(getApplicationContext(), "is_Photo_Pattern", "");
                    PrefUtil.putString(getApplicationContext(), "is_GridPhoto", "");
                    PrefUtil.putString(getApplicationContext(), "is_Keypad", "");
                    PrefUtil.putString(getApplicationContext(), "is_Love", "");
                    PrefUtil.putString(getApplicationContext(), "is_Photo_Passcode", "");
                    Toast.makeText(PasswordPatternActivity.this, "Pattern Set Successfully.", Toast.LENGTH_SHORT).show();
                    onBackPressed();
                } else {
                    Toast.makeText(PasswordPatternActivity.this, "Pattern not matched. Try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The ad is shown first, then super finishes the activity, then the slide-right transition
        // is applied.
        showAdIfLoaded();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_pattern);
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
        lockView = (Lock9View) findViewById(R.id.lock_9_view);
        patternTitle = (TextView) findViewById(R.id.txtPatternTitle);
        resetButton = (Button) findViewById(R.id.btnResetPattern);
        // The callback and the reset listener use the views found just above, so they are attached
        // after the lookups.
        setupPatternCallback();
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstPattern = null;
                stage = 0;
                patternTitle.setText("Draw an unlock pattern");
                resetButton.setVisibility(Button.GONE);
            }
        });

    }

}
