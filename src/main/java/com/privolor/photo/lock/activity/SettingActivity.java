/*
 * Backs the lock-screen settings screen: it turns the lock on or off, stores that state and the
 * display name and colour through PrefUtil, and starts or stops LockScreenService. Taps that need
 * permissions set pendingAction and call checkPermissions; when onPermissionGranted reports
 * request code 300, checkOverlayPermission is consulted and the pending action runs. Stored
 * preferences are the source of truth, and updateLockStatus re-reads them to resync the switch and
 * labels. It runs from onResume through refreshSettings and again after each change. The activity
 * also drives the banner ad's lifecycle and an exit dialog listing other apps.
 */
package com.privolor.photo.lock.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.rey.material.widget.Switch;
import com.privolor.photo.lock.R;
import com.privolor.photo.lock.adapter.AdAppAdapter;
import com.privolor.photo.lock.service.LockScreenService;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.PrefUtil;
import com.privolor.photo.lock.util.WallpaperLoadTask;

/**
 * Handles row taps itself through onClick; the switch, the more-apps icon and the dialogs use
 * their own anonymous listeners.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    ImageView moreImage, colorImage;
    LinearLayout wallLayout, lockStyleLayout, passwordStyleLayout, nameLayout, colorLayout;
    Switch lockSwitch;
    // True while updateLockStatus sets the switch from the stored status, so the switch's
    // listener, which is for the user's taps, does not run the enable or disable flow then.
    boolean syncingSwitch = false;
    TextView statusText, nameText;
    ListView adList;
    /**
     * Last value read from the "lock_status" preference; only the exact text "ONN", in any letter
     * case, counts as enabled.
     */
    String lockStatus = "";
    // 1 = enable lock, 2 = open password style, 3 = open lock style
    int pendingAction = 0;
    /**
     * Set to 1 once onPermissionGranted finds overlay permission; until then, turning the switch
     * off shows no disable dialog.
     */
    int overlayGranted = 0;

    /**
     * Kept as a field so the exit dialog's button listener, created before the dialog is shown,
     * can dismiss it.
     */
    private Dialog exitDialog;
    /**
     * Stays null when ads are hidden by the isAdVisible flag or findViewById fails, so every
     * lifecycle call checks for null first.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Initialises the ads SDK before any AdView loads a request.
        MobileAds.initialize(this, getString(R.string.APP_ID));
        // pendingAction is still 0 here, so if request code 300 is granted now, the overlay check
        // runs and no action follows.
        checkPermissions();
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                // The ad view is hidden while offline, but loadAd is still called, so a request is
                // made either way.
                if (AppConfig.isNetworkAvailable(this)) {
                    adView.setVisibility(View.VISIBLE);
                } else {
                    adView.setVisibility(View.GONE);
                }
                adView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Wallpaper loading is only started when a network is present; offline it is skipped until
        // the next onCreate.
        if (AppConfig.isNetworkAvailable(this)) {
            new WallpaperLoadTask(this).execute();
        }

        lockSwitch = (Switch) findViewById(R.id.switches_lock);

        wallLayout = (LinearLayout) findViewById(R.id.ll_setWall);
        lockStyleLayout = (LinearLayout) findViewById(R.id.ll_setLockStyle);
        passwordStyleLayout = (LinearLayout) findViewById(R.id.ll_setPasswordStyle);
        nameLayout = (LinearLayout) findViewById(R.id.ll_SetName);
        colorLayout = (LinearLayout) findViewById(R.id.ll_SetColor);

        nameText = (TextView) findViewById(R.id.txt_Name);
        statusText = (TextView) findViewById(R.id.tv_lock_status);
        colorImage = (ImageView) findViewById(R.id.img_SelColor);

        wallLayout.setOnClickListener(this);
        lockStyleLayout.setOnClickListener(this);
        passwordStyleLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        colorLayout.setOnClickListener(this);

        lockSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch aSwitch, boolean onChecked) {
                // Ignores changes made by updateLockStatus, so resyncing the switch cannot reopen
                // the permission flow or the disable dialog.
                if (syncingSwitch) {
                    return;
                }
                // Turning the switch on does not save "ONN" here; that only happens in
                // onPermissionGranted after the overlay check passes.
                if (onChecked) {
                    pendingAction = 1;
                    checkPermissions();
                } else {
                    // Before overlay permission has been confirmed, unchecking the switch leaves
                    // the stored status unchanged and shows no dialog.
                    if (overlayGranted != 0) {
                        showDisableDialog("Disable Photo Grid DIY Locker", "Are you sure about disable lock screen?");
                    }
                }
            }
        });

        moreImage = (ImageView) findViewById(R.id.img_More);
        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before opening the developer page through an ACTION_VIEW
                // intent.
                showRedirectDialog(AppConfig.developerUrl, "More Apps", "Do you want to redirect to our other apps?");
            }
        });
    }

    /**
     * Confirms turning the lock off; only DISABLE changes the stored state and stops the service.
     */
    private void showDisableDialog(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the dialog can only close through a button and the switch is
            // always resynced by one of them.
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("DISABLE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // updateLockStatus below rewrites this same label from the stored "OFF", and
                    // it also clears the six style keys.
                    statusText.setText("Current Status :OFF");
                    PrefUtil.setString(getActivityContext(), "lock_status", "OFF");
                    updateLockStatus();
                    stopLockService();
                    dialog.dismiss();

                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The user had unchecked the switch; re-reading "ONN" from storage turns it
                    // back on without firing the listener.
                    updateLockStatus();
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // AlertDialog buttons only exist after show(), so the colour is applied afterwards,
            // and the null check covers a missing button.
            Button disableButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (disableButton != null) {
                disableButton.setTextColor(getResources().getColor(R.color.colorRed));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any click on Yes hands the url to ACTION_VIEW; failures inside the builder are caught and
     * printed, not rethrown.
     */
    private void showRedirectDialog(final String url, String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true at once below API 23, where overlay permission is granted at install time.
     */
    private boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // On API 23 and above without the permission, the dialog offers to open the system
                // overlay settings page for this package.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setMessage(getString(R.string.app_name) + " " + getString(R.string.permission_info_title));
                alertBuilder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                });
                alertBuilder.show();
                // Returns false even if the user then grants the permission in settings, so the
                // action must be repeated; onResume resyncs the switch meanwhile.
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the default label once when no name is stored, so later reads see a non-empty name.
     */
    private void ensureDefaultName() {
        try {
            String displayName = PrefUtil.getString(getApplicationContext(), "display_name", "");
            if (displayName.length() == 0) {
                PrefUtil.setString(getApplicationContext(), "display_name", "Slide to unlock");
            }
        } catch (Exception e) {
            Log.e("SettingActivity_", "" + e);
        }
    }

    /**
     * Runs the action saved in pendingAction, but only for request code 300 and only when overlay
     * drawing is allowed.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == 300) {
            if (checkOverlayPermission()) {
                overlayGranted = 1;
                switch (pendingAction) {
                    case 1:
                        statusText.setText("Current Status : ON");
                        // Stores "ONN" first, so updateLockStatus two lines later reads it back
                        // and keeps the switch checked.
                        PrefUtil.setString(getActivityContext(), "lock_status", "ONN");
                        startLockService();
                        updateLockStatus();
                        Toast.makeText(this, "Lock Screen Activated!", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        startActivity(new Intent(this, SelectPasswordStyleActivity.class));
                        this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        break;
                    case 3:
                        startActivity(new Intent(this, WavePhotoActivity.class));
                        this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        break;
                    default:
                        break;
                }
            } else {
                // The overlay check failed, so the switch, possibly just checked by the user, is
                // reset to the stored status.
                updateLockStatus();
            }
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // Clears the pending action so a later grant cannot run an action from an earlier tap.
        pendingAction = 0;
    }

    /**
     * Paints the colour swatch from the "set_color" int; any exception is logged and the swatch
     * keeps its previous colour.
     */
    public void applyBackgroundColor() {
        try {
            // The default is opaque white.
            int bkColor = PrefUtil.getInt(getApplicationContext(), "set_color", Color.WHITE);
            colorImage.setBackgroundColor(bkColor);
        } catch (Exception e) {
            Log.e("SettingActivity_", "" + e);
        }
    }

    /**
     * Called from onResume, so returning from settings, style or wallpaper screens always
     * refreshes the name, switch and swatch.
     */
    public void refreshSettings() {
        try {
            ensureDefaultName();
            updateLockStatus();
            applyBackgroundColor();
        } catch (Exception e) {
            Log.e("SettingActivity_", "" + e);
        }
    }

    /**
     * Re-reads "lock_status" and "display_name" and pushes them into the switch and the two
     * labels.
     */
    public void updateLockStatus() {
        try {
            lockStatus = PrefUtil.getString(getActivityContext(), "lock_status", "");
            syncingSwitch = true;
            if (lockStatus.equalsIgnoreCase("ONN")) {
                lockSwitch.setChecked(true);
                statusText.setText("Current Status : ON");
            } else {
                // Any stored value other than "ONN", including an empty one, is treated as off.
                lockSwitch.setChecked(false);
                statusText.setText("Current Status : OFF");
                // With the lock off, every lock-style flag is reset to an empty string, so no
                // style stays selected.
                PrefUtil.setString(getActivityContext(), "is_GridPhoto", "");
                PrefUtil.setString(getActivityContext(), "is_Pattern", "");
                PrefUtil.setString(getActivityContext(), "is_Photo_Pattern", "");
                PrefUtil.setString(getActivityContext(), "is_Photo_Passcode", "");
                PrefUtil.setString(getActivityContext(), "is_Keypad", "");
                PrefUtil.setString(getActivityContext(), "is_Love", "");
            }
            // Cleared right after both setChecked calls, so later user taps reach the listener
            // again.
            syncingSwitch = false;
            String displayName = PrefUtil.getString(getActivityContext(), "display_name", "");
            if (displayName.length() != 0) {
                // Names of up to 17 characters show in full; longer ones keep 15, so a
                // 20-character name shows 15 characters plus "...", 18 in all.
                if (displayName.length() <= 17) {
                    nameText.setText(displayName);
                } else {
                    nameText.setText(displayName.substring(0, 15) + "...");
                }
            } else {
                nameText.setText("Slide to unlock");
            }
        } catch (Exception e) {
            Log.e("SettingActivity_", "" + e);
        }
    }

    /**
     * Back never closes the screen directly; the exit dialog's Yes button calls finish.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Wallpaper, colour and name open at once, while both style screens go through the permission
     * and overlay checks first.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.ll_setWall:
                    startActivity(new Intent(this, SelectWallpaperActivity.class));
                    this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.ll_setLockStyle:
                    // 3 maps to WavePhotoActivity and 2 to SelectPasswordStyleActivity in
                    // onPermissionGranted's switch.
                    pendingAction = 3;
                    checkPermissions();
                    break;
                case R.id.ll_setPasswordStyle:
                    pendingAction = 2;
                    checkPermissions();
                    break;
                case R.id.ll_SetColor:
                    showColorPicker();
                    break;
                case R.id.ll_SetName:
                    showNameDialog();
                    break;
            }
        } catch (Exception e) {
            Log.e("SettingActivity_", "" + e);
        }
    }

    public Activity getActivityContext() {
        return SettingActivity.this;
    }

    /**
     * Each call sends a new start intent; stopLockService uses the same component, so one stop
     * ends it.
     */
    public void startLockService() {
        Intent serviceIntent = new Intent(this, LockScreenService.class);
        startService(serviceIntent);
    }

    public void stopLockService() {
        Intent serviceIntent = new Intent(this, LockScreenService.class);
        stopService(serviceIntent);
    }

    /**
     * Opens a colour wheel starting at the stored colour; the choice is saved only when OK is
     * pressed.
     */
    public void showColorPicker() {
        try {
            ColorPickerDialogBuilder
                    .with(this)
                    .setTitle("Choose color")
                    .initialColor(PrefUtil.getInt(getApplicationContext(), "set_color", Color.WHITE))
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(new OnColorSelectedListener() {
                        // Left empty, so moving around the wheel neither saves nor previews;
                        // Cancel leaves the stored colour as it was.
                        @Override
                        public void onColorSelected(int selectedColor) {
                        }
                    })
                    .setPositiveButton("OK", new ColorPickerClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            // Stores the chosen ARGB int first, because applyBackgroundColor reads
                            // the colour back from preferences.
                            PrefUtil.setInt(getApplicationContext(), "set_color", selectedColor);
                            applyBackgroundColor();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .build()
                    .show();
        } catch (Exception e) {
            Log.e("SettingActivity_", "" + e);
        }
    }

    /**
     * Edits the display name in a custom dialog, prefilled with the stored name or the default
     * label.
     */
    public void showNameDialog() {
        try {
            Dialog nameDlg;
            final EditText nameEdit;
            Button saveButton, cancelButton;
            nameDlg = new Dialog(this);
            nameDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            nameDlg.setContentView(R.layout.dlg_user_name);
            nameEdit = (EditText) nameDlg.findViewById(R.id.edt_displayName);
            saveButton = (Button) nameDlg.findViewById(R.id.dialogbtnok);
            cancelButton = (Button) nameDlg.findViewById(R.id.dialogbtncan);
            String displayName = PrefUtil.getString(getActivityContext(), "display_name", "");
            if (displayName.length() != 0) {
                nameEdit.setText(displayName);
            } else {
                nameEdit.setText("Slide to unlock");
            }
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String enteredName = nameEdit.getText().toString();
                    // An empty entry stores the default label instead, so "display_name" is never
                    // saved empty from here.
                    if (enteredName.length() != 0) {
                        PrefUtil.setString(getActivityContext(), "display_name", enteredName);
                        // Refreshes the name label immediately, using the same truncation rule as
                        // every other refresh.
                        updateLockStatus();
                        Toast.makeText(getActivityContext(), "Name Successfully Set", Toast.LENGTH_SHORT).show();
                    } else {
                        PrefUtil.setString(getActivityContext(), "display_name", "Slide to unlock");
                        updateLockStatus();
                    }
                    nameDlg.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nameDlg.dismiss();
                }
            });
            nameDlg.show();
        } catch (Exception e) {
            Log.e("SettingActivity_", "" + e);
        }
    }

    /**
     * Builds a new exit dialog on each Back press and replaces the exitDialog field with it.
     */
    public void showExitDialog() {
        exitDialog = new Dialog(this, R.style.Dialog_No_Border);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.dialog_exit, null);
        Button yesButton, noButton, moreButton;
        View viewExtra;

        viewExtra = view.findViewById(R.id.viewExtra);
        adList = (ListView) view.findViewById(R.id.listAdApp);
        // The app list and its extra view are shown only when AppConfig.appList is non-null;
        // otherwise the list stays empty.
        if (AppConfig.appList != null) {
            adList.setAdapter(new AdAppAdapter(this, AppConfig.appList));
            viewExtra.setVisibility(View.VISIBLE);
        }
        yesButton = (Button) view.findViewById(R.id.cadbtnYes);
        noButton = (Button) view.findViewById(R.id.cadbtnNo);
        moreButton = (Button) view.findViewById(R.id.cadbtnMore);
        View.OnClickListener btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.cadbtnYes:
                        // Dismisses before finish so the dialog window is not left attached to a
                        // finishing activity.
                        exitDialog.dismiss();
                        finish();
                        break;
                    case R.id.cadbtnNo:
                        exitDialog.dismiss();
                        break;
                    case R.id.cadbtnMore:
                        showRedirectDialog(AppConfig.developerUrl, "More Apps", "Do you want to redirect to our other apps?");
                        break;
                }
            }
        };
        yesButton.setOnClickListener(btnListener);
        noButton.setOnClickListener(btnListener);
        moreButton.setOnClickListener(btnListener);

        adList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the package and title from the tapped row's text views rather than from
                // the adapter's data.
                TextView packageText = (TextView) view.findViewById(R.id.txtAdAppPackage);
                TextView titleText = (TextView) view.findViewById(R.id.txtAdAppTitle);
                // Builds the Play Store details address from the row's package text; the redirect
                // dialog asks before opening it.
                String url = "https://play.google.com/store/apps/details?id=" + packageText.getText().toString();
                showRedirectDialog(url, titleText.getText().toString(), "Do you want to redirect to this app?");
            }
        });
        exitDialog.setContentView(view);
        exitDialog.show();
    }

    /**
     * Releases the ad view before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Pauses ad refresh before the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Resumes after super.onResume so views are live before the settings refresh and the ad
     * resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshSettings();
        if (adView != null) {
            adView.resume();
        }
    }
}
