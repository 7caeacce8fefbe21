/*
 * Lets the user set up a circular wave-fill photo view by picking and cropping an image and
 * choosing wave height, border width, amplitude and color, all kept in preferences through
 * PrefUtil. onCreate reads each stored value into both the preview and its control. Each control
 * writes back to the same key as it changes, so the preview and the saved settings stay in step. A
 * tap on the preview goes through the base class's storage permission check, and a grant with code
 * 200 opens the gallery. The chosen image is copied into tempFile, cropped, then shown and saved
 * as Base64 text. Banner and interstitial ads are set up only when the isAdVisible resource is
 * true.
 */
package com.privolor.photo.lock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;
import com.mikhaellopez.circularfillableloaders.CircularFillableLoaders;
import com.rey.material.widget.Switch;
import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.PrefUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class WavePhotoActivity extends BasePermissionActivity {
    private AdView adView;
    private InterstitialAd interstitialAd;
    private CircularFillableLoaders waveView;
    /**
     * Set at the end of onCreate; the gallery copy, the crop request and the final decode all use
     * this one file.
     */
    private File tempFile;
    ImageView backButton, colorButton;
    Switch photoSwitch;


    /*Show color picker*/
    public void showColorPicker() {
        // The dialog opens on the stored "set_wave_color", with the same default as the layout
        // listener in onCreate. Only OK saves and applies the color; the live selection and Cancel
        // handlers do nothing.
        try {
            ColorPickerDialogBuilder.with(this)
                    .setTitle("Choose color")
                    .initialColor(PrefUtil.getInt(getApplicationContext(), "set_wave_color", 0xff3f51b5))
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(new OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int i) {

                        }
                    })
                    .setPositiveButton("OK", new ColorPickerClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            PrefUtil.putInt(getApplicationContext(), "set_wave_color", selectedColor);
                            waveView.setColor(selectedColor);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            })
                    .build().show();

        } catch (Exception e) {
            Log.e("Tag", "" + e);
        }
    }

    /**
     * Reverses encodeImage. BitmapFactory returns null rather than throwing when the bytes do not
     * form an image.
     */
    public static Bitmap decodeImage(String data) {
        byte[] b = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    public static String encodeImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect here; the stored photo keeps
        // every pixel of the cropped bitmap.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        byte[] b = baos.toByteArray();
        // DEFAULT adds line breaks to the output, and decodeImage uses the same flag, so the
        // stored text decodes back unchanged.
        String encImage = Base64.encodeToString(b, Base64.DEFAULT);
        Log.d("Image Log:", encImage);

        return encImage;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
     * owns both, as the try-with-resources in onActivityResult shows.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    private void pickImage() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        // Request code 0 is handled by case 0 in onActivityResult.
        startActivityForResult(pickIntent, 0);
    }


    private void startCropActivity() {
        // CropImage gets the path of tempFile and an aspect of 4 by 4, a square crop. Its result
        // comes back under request code 3.
        Intent intent = new Intent(WavePhotoActivity.this, CropImage.class);
        intent.putExtra("image-path", tempFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 4);
        startActivityForResult(intent, 3);
    }

    private void showInterstitialAd() {
        // The resource flag is tested first, so interstitialAd is never touched when ads are off;
        // it is only created inside the isAdVisible block of onCreate.
        if (getResources().getBoolean(R.bool.isAdVisible) && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // 200 is the code that requestStoragePermissions uses. Any other granted code, such as the
        // phone-state code 300, does nothing here.
        if (requestCode == 200) {
            pickImage();
        }
    }

    /**
     * On denial, the only response is the base class's snackbar pointing to the app settings.
     */
    @Override
    public void onPermissionDenied(int requestCode) {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result skips every case and also skips the super call.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // The whole image must be in tempFile before the crop starts, because
                    // CropImage reads that path. If opening or copying throws, the error is logged
                    // and no crop is started.
                    try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                        copyStream(inputStream, fileOutputStream);
                        startCropActivity();
                    } catch (Exception e) {
                        Log.e("Tag", "Error while creating temp file", e);
                    }
                    break;
                case 1:
                    startCropActivity();
                    break;
                case 3:
                    String path = data.getStringExtra("image-path");
                    // A result without an "image-path" extra returns at once, so the photo and the
                    // stored string stay as they were.
                    if (path == null) {
                        return;
                    }
                    // The catch below also takes OutOfMemoryError, so an image that is too large
                    // does not crash the screen. The stored string changes only if both display
                    // and encoding succeed.
                    Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getPath());

                    try {
                        waveView.setImageBitmap(bitmap);
                        String encodedImage = encodeImage(bitmap);
                        PrefUtil.putString(getApplicationContext(), "set_wave_photo", encodedImage);

                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The interstitial is shown before the activity finishes. The transition override comes
        // after super.onBackPressed so that the slide-right animation applies to this close.
        showInterstitialAd();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wave_photo);

        // Any exception during ad setup is printed and skipped, so the rest of onCreate still
        // runs.
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();

                // Offline, the banner is hidden, but loadAd is still called.
                if (AppConfig.isNetworkAvailable(this)) {
                    adView.setVisibility(View.VISIBLE);
                } else {
                    adView.setVisibility(View.GONE);
                }
                adView.loadAd(adRequest);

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

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        waveView = (CircularFillableLoaders) findViewById(R.id.circularFillableLoaders);
        colorButton = (ImageView) findViewById(R.id.imgWaveColor);
        photoSwitch = (Switch) findViewById(R.id.switches_photo);
        backButton = (ImageView) findViewById(R.id.imgBack);


        // 1 means on and is also the default; the switch listener writes 2 for off. Any other
        // stored value shows as off.
        if (PrefUtil.getInt(getApplicationContext(), "viewWavePhoto", 1) == 1) {
            photoSwitch.setChecked(true);
        } else {
            photoSwitch.setChecked(false);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // With no stored photo, the bundled drawable is shown.
        if (PrefUtil.getString(this, "set_wave_photo", null) == null) {
            waveView.setImageResource(R.drawable.pp);
        } else {
            waveView.setImageBitmap(decodeImage(PrefUtil.getString(this, "set_wave_photo", null)));
        }


        // The defaults are the sliders' and the lock screen's.
        waveView.setProgress(PrefUtil.getInt(this, "set_wave_height", 80));
        // The border is stored in dp and scaled to pixels, for example 10 at density 2.0 gives 20
        // px.
        waveView.setBorderWidth(PrefUtil.getInt(this, "set_wave_border", 10) * getResources().getDisplayMetrics().density);
        // Amplitude is stored as whole thousandths, so the default 50 becomes a ratio of 0.05.
        waveView.setAmplitudeRatio(((float) PrefUtil.getInt(this, "set_wave_amplitude", 50)) / 1000);

        // This runs on every layout pass and rereads the stored color each time.
        waveView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                waveView.setColor(PrefUtil.getInt(WavePhotoActivity.this, "set_wave_color", 0xff3f51b5));
            }
        });

        waveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If storage is already granted, the base class calls onPermissionGranted(200)
                // right away and the gallery opens without a prompt.
                requestStoragePermissions();
            }
        });
        photoSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (checked) {
                    PrefUtil.putInt(WavePhotoActivity.this, "viewWavePhoto", 1);
                } else {
                    PrefUtil.putInt(WavePhotoActivity.this, "viewWavePhoto", 2);


                }
            }
        });

        // Uses the same default of 80 as the preview above, so slider and preview agree when
        // nothing has been stored. The listener is attached after setProgress, so that first call
        // saves nothing.
        DiscreteSeekBar discreteSeekbar = (DiscreteSeekBar) findViewById(R.id.seekBarProgress);
        discreteSeekbar.setProgress(PrefUtil.getInt(this, "set_wave_height", 80));
        discreteSeekbar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Each change is applied to the preview and saved at once, whether or not the user
                // made it.
                waveView.setProgress(value);
                PrefUtil.putInt(WavePhotoActivity.this, "set_wave_height", value);
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });

        DiscreteSeekBar seekBarColor = (DiscreteSeekBar) findViewById(R.id.seekBarBorderWidth);
        seekBarColor.setProgress(PrefUtil.getInt(this, "set_wave_border", 10));
        seekBarColor.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Same dp-to-pixel scaling as in onCreate, so a stored value shows the same width
                // after a restart.
                waveView.setBorderWidth(value * getResources().getDisplayMetrics().density);
                PrefUtil.putInt(WavePhotoActivity.this, "set_wave_border", value);
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });


        DiscreteSeekBar amplitudeSeekBar = (DiscreteSeekBar) findViewById(R.id.seekBarAmplitude);
        amplitudeSeekBar.setProgress(PrefUtil.getInt(this, "set_wave_amplitude", 50));
        amplitudeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Same thousandths scale as in onCreate, for example 120 becomes 0.12.
                waveView.setAmplitudeRatio(((float) value / 1000));
                PrefUtil.putInt(WavePhotoActivity.this, "set_wave_amplitude", value);
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // The shade slider and the color picker write the same "set_wave_color" key, so whichever
        // changes last decides the saved color.
        LobsterShadeSlider shadeSlider = (LobsterShadeSlider) findViewById(R.id.shadeslider);

        shadeSlider.addOnColorListener(new com.larswerkman.lobsterpicker.OnColorListener() {
            @Override
            public void onColorChanged(int color) {
                PrefUtil.putInt(getApplicationContext(), "set_wave_color", color);
                waveView.setColor(color);

            }

            @Override
            public void onColorSelected(int i) {

            }
        });
        // Uses the app's private files directory. The same file name is reused, so each pick
        // overwrites the last.
        tempFile = new File(getFilesDir(), "temp_photo.jpg");
    }

    @Override
    public void onDestroy() {
        // adView stays null when ads are off or setup threw before it was found. Every lifecycle
        // call is guarded the same way.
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
        // Resuming happens after super.onResume, and pausing happens before super.onPause, so the
        // banner only runs while the activity is in the foreground.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
