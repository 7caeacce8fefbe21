/*
 * Shows which of six lock-password styles is active, lets the user open the setup screen for any
 * style, and lets the user clear all of them. Each style's setting lives in a PrefUtil string key,
 * and loadPasswordSettings copies the six keys into fields that onResume and the no-password row
 * read. onResume marks the first non-empty style in a fixed order and starts LockScreenService, so
 * the mark is recomputed each time the user comes back to this screen. Clearing goes through a
 * confirmation dialog that blanks all six keys and moves the mark to the no-password row. Banner
 * and interstitial ads load only when the isAdVisible resource flag is true.
 */
package com.privolor.photo.lock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.privolor.photo.lock.R;
import com.privolor.photo.lock.service.LockScreenService;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.PrefUtil;

public class SelectPasswordStyleActivity extends AppCompatActivity {
    /**
     * Indicator images, one per row. onResume or the dialog's OK handler makes one of them visible
     * and hides the rest; when no key is set, onResume leaves them as they were.
     */
    ImageView backButton, gridPhotoImage, keypadImage, patternImage, loveImage, photoPatternImage, photoPasscodeImage, noPasswordImage;
    /**
     * Tappable rows: six of them open a style's setup screen, and the no-password row triggers the
     * clear-all dialog.
     */
    RelativeLayout gridPhotoLayout, photoPatternLayout, photoPasscodeLayout, loveLayout, keypadLayout, patternLayout, noPasswordLayout;
    /**
     * Cached copies of the six style keys, filled by loadPasswordSettings; an empty string means
     * that style is not set, judged by length() everywhere they are read.
     */
    private String gridPhotoPassword, patternPassword, keypadPassword, lovePassword, photoPatternPassword, photoPasscodePassword;
    private AdView adView;
    /**
     * Created only in onCreate when isAdVisible is true, so showInterstitialAd checks the same
     * flag before touching it.
     */
    private InterstitialAd interstitialAd;

    private void showAlertDialog(String title, String message) {
        // Any exception while building or showing the dialog is printed and swallowed, which
        // leaves the settings untouched.
        try {
            android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Move the indicator to the no-password row before blanking the keys, so the
                    // screen matches the new state without waiting for onResume.
                    noPasswordImage.setVisibility(View.VISIBLE);
                    photoPatternImage.setVisibility(View.GONE);
                    photoPasscodeImage.setVisibility(View.GONE);
                    gridPhotoImage.setVisibility(View.GONE);
                    patternImage.setVisibility(View.GONE);
                    keypadImage.setVisibility(View.GONE);
                    loveImage.setVisibility(View.GONE);
                    // Keys are set to empty strings rather than removed; the length() checks in
                    // onResume and in the no-password row treat empty as not set.
                    PrefUtil.putString(SelectPasswordStyleActivity.this, "is_Photo_Pattern", "");
                    PrefUtil.putString(SelectPasswordStyleActivity.this, "is_Photo_Passcode", "");
                    PrefUtil.putString(SelectPasswordStyleActivity.this, "is_GridPhoto", "");
                    PrefUtil.putString(SelectPasswordStyleActivity.this, "is_Pattern", "");
                    PrefUtil.putString(SelectPasswordStyleActivity.this, "is_Keypad", "");
                    PrefUtil.putString(SelectPasswordStyleActivity.this, "is_Love", "");
                    // Refresh the cached fields so that a second tap on the no-password row sees
                    // all six empty and shows no dialog. Only the six style keys change here;
                    // lock_status and the service are left as they are.
                    loadPasswordSettings();
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the interstitial only if it has finished loading; otherwise nothing happens and the
     * caller goes on.
     */
    private void showInterstitialAd() {
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Reads the six style keys into the cached fields, with an empty default. onResume runs this
     * after onCreate and before any tap can arrive, so the fields are filled before the
     * no-password row reads them.
     */
    private void loadPasswordSettings() {
        photoPatternPassword = PrefUtil.getString(getApplicationContext(), "is_Photo_Pattern", "");
        photoPasscodePassword = PrefUtil.getString(getApplicationContext(), "is_Photo_Passcode", "");
        gridPhotoPassword = PrefUtil.getString(getApplicationContext(), "is_GridPhoto", "");
        patternPassword = PrefUtil.getString(getApplicationContext(), "is_Pattern", "");
        keypadPassword = PrefUtil.getString(getApplicationContext(), "is_Keypad", "");
        lovePassword = PrefUtil.getString(getApplicationContext(), "is_Love", "");
    }

    private void startLockService() {
        // Writes the lock_status marker before starting the service. onResume may call this on
        // every return, and startService on a service that is already running delivers a new start
        // request rather than creating a second instance.
        PrefUtil.putString(SelectPasswordStyleActivity.this, "lock_status", "ONN");
        Intent intent = new Intent(SelectPasswordStyleActivity.this, LockScreenService.class);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        // Show the interstitial before finishing, then slide out to the right, the reverse of the
        // left slide used when opening setup screens.
        showInterstitialAd();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Sets up ads when enabled, binds the views and attaches the row handlers; the password fields
     * are read in onResume, which always follows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_password_style);

        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                // When offline the banner is hidden, but the request below is still sent; the same
                // AdRequest also loads the interstitial.
                if (AppConfig.isNetworkAvailable(SelectPasswordStyleActivity.this)) {
                    adView.setVisibility(View.VISIBLE);
                } else {
                    adView.setVisibility(View.GONE);
                }
                adView.loadAd(adRequest);
                interstitialAd = new InterstitialAd(SelectPasswordStyleActivity.this);
                interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
                interstitialAd.loadAd(adRequest);
                // Both callbacks are empty, so a closed or failed interstitial is not reloaded.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }
                });
            } catch (Exception e) {
                // An ad setup failure is printed and the view binding below still runs.
                e.printStackTrace();
            }
        }

        backButton = (ImageView) findViewById(R.id.imgBack);
        gridPhotoImage = (ImageView) findViewById(R.id.imgViewSelectPhotoGrid);
        photoPatternImage = (ImageView) findViewById(R.id.imgViewSelectPP);
        photoPasscodeImage = (ImageView) findViewById(R.id.imgViewSelectPPasscode);
        patternImage = (ImageView) findViewById(R.id.imgViewSelectPattern);
        keypadImage = (ImageView) findViewById(R.id.imgViewSelectKeypad);
        loveImage = (ImageView) findViewById(R.id.imgViewSelectLove);
        noPasswordImage = (ImageView) findViewById(R.id.imgViewSelectNoPassword);
        photoPatternLayout = (RelativeLayout) findViewById(R.id.relSelectPP);
        photoPasscodeLayout = (RelativeLayout) findViewById(R.id.relSelectPPasscode);
        loveLayout = (RelativeLayout) findViewById(R.id.relSelectLove);
        gridPhotoLayout = (RelativeLayout) findViewById(R.id.relSelectPhotoGrid);
        patternLayout = (RelativeLayout) findViewById(R.id.relSelectPattern);
        keypadLayout = (RelativeLayout) findViewById(R.id.relSelectKeypad);
        noPasswordLayout = (RelativeLayout) findViewById(R.id.relSelectNoPassword);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so that the on-screen back button also shows the
                // interstitial and uses the right-slide transition.
                onBackPressed();
            }
        });

        loveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each style row opens its setup screen with a left slide; the indicator here is
                // updated by onResume when the user returns.
                Intent designLove = new Intent(SelectPasswordStyleActivity.this, DesignLovePasswordActivity.class);
                startActivity(designLove);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });


        photoPasscodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent designPPasscode = new Intent(SelectPasswordStyleActivity.this, DesignPPasscodePasswordActivity.class);
                startActivity(designPPasscode);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        photoPatternLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent designPhotoPattern = new Intent(SelectPasswordStyleActivity.this, DesignPhotoPatternPasswordActivity.class);
                startActivity(designPhotoPattern);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        gridPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent designGridPhoto = new Intent(SelectPasswordStyleActivity.this, DesignGridPhotoPasswordActivity.class);
                startActivity(designGridPhoto);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        patternLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent designPattern = new Intent(SelectPasswordStyleActivity.this, DesignPatternPasswordActivity.class);
                startActivity(designPattern);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        keypadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent designKeypad = new Intent(SelectPasswordStyleActivity.this, DesignKeypadPasswordActivity.class);
                startActivity(designKeypad);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        noPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only ask when some password style is currently set
                if (gridPhotoPassword.length() != 0 || patternPassword.length() != 0 || photoPatternPassword.length() != 0 || photoPasscodePassword.length() != 0 || keypadPassword.length() != 0 || lovePassword.length() != 0) {
                    // Example: with is_Keypad holding a value and the other five empty, the check
                    // passes and this dialog appears; after OK all six are empty and further taps
                    // do nothing.
                    showAlertDialog("Notice", "Disable all the password?");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // adView stays null when isAdVisible is false, hence the null checks here, in onPause and
        // in onResume.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        // Re-read first so that key changes written while this screen was in the background are
        // picked up.
        loadPasswordSettings();

        // Mark the first configured password style and keep the lock service running
        if (gridPhotoPassword.length() != 0) {
            photoPasscodeImage.setVisibility(View.GONE);
            photoPatternImage.setVisibility(View.GONE);
            gridPhotoImage.setVisibility(View.VISIBLE);
            patternImage.setVisibility(View.GONE);
            keypadImage.setVisibility(View.GONE);
            noPasswordImage.setVisibility(View.GONE);
            loveImage.setVisibility(View.GONE);
            startLockService();
        } else if (patternPassword.length() != 0) {
            photoPasscodeImage.setVisibility(View.GONE);
            photoPatternImage.setVisibility(View.GONE);
            patternImage.setVisibility(View.VISIBLE);
            gridPhotoImage.setVisibility(View.GONE);
            keypadImage.setVisibility(View.GONE);
            noPasswordImage.setVisibility(View.GONE);
            loveImage.setVisibility(View.GONE);
            startLockService();
        } else if (keypadPassword.length() != 0) {
            photoPasscodeImage.setVisibility(View.GONE);
            photoPatternImage.setVisibility(View.GONE);
            keypadImage.setVisibility(View.VISIBLE);
            gridPhotoImage.setVisibility(View.GONE);
            patternImage.setVisibility(View.GONE);
            noPasswordImage.setVisibility(View.GONE);
            loveImage.setVisibility(View.GONE);
            startLockService();
        } else if (lovePassword.length() != 0) {
            photoPasscodeImage.setVisibility(View.GONE);
            keypadImage.setVisibility(View.GONE);
            gridPhotoImage.setVisibility(View.GONE);
            patternImage.setVisibility(View.GONE);
            loveImage.setVisibility(View.VISIBLE);
            noPasswordImage.setVisibility(View.GONE);
            photoPatternImage.setVisibility(View.GONE);
            startLockService();
        } else if (photoPatternPassword.length() != 0) {
            photoPasscodeImage.setVisibility(View.GONE);
            photoPatternImage.setVisibility(View.VISIBLE);
            keypadImage.setVisibility(View.GONE);
            gridPhotoImage.setVisibility(View.GONE);
            patternImage.setVisibility(View.GONE);
            loveImage.setVisibility(View.GONE);
            noPasswordImage.setVisibility(View.GONE);
            startLockService();
        } else if (photoPasscodePassword.length() != 0) {
            photoPasscodeImage.setVisibility(View.VISIBLE);
            photoPatternImage.setVisibility(View.GONE);
            keypadImage.setVisibility(View.GONE);
            gridPhotoImage.setVisibility(View.GONE);
            patternImage.setVisibility(View.GONE);
            loveImage.setVisibility(View.GONE);
            noPasswordImage.setVisibility(View.GONE);
            startLockService();
        }
        // If all six keys are empty, no branch runs: the indicators keep their current state and
        // the lock service is not started here.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
