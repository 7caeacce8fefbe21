/*
 * Lets the user choose a lock-screen wallpaper either from the device gallery or from the app's
 * own set, and shows a preview of each choice. The gallery path runs through several callbacks: a
 * tap asks for storage permission, onPermissionGranted with code 200 opens the picker, result 0
 * copies the picked image into tempPhotoFile and opens CropImage, and result 3 decodes that file,
 * stores it as Base64 PNG text under two PrefUtil keys and opens LockStylePreviewActivity. The app
 * path opens SelectAppWallpaperActivity, and onResume redraws the image stored for it. Ads load
 * only when isAdVisible is true.
 */
package com.privolor.photo.lock.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.PrefUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SelectWallpaperActivity extends BasePermissionActivity {
    RelativeLayout galleryLayout, appLayout;
    ImageView backButton, galleryImage, appImage;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Scratch file shared by both result cases: the picked image is copied into it, and the crop
     * result is read back from it.
     */
    private File tempPhotoFile;

    // using BASE64 encoding
    public static Bitmap decodeBitmap(String bitmapAsBase64) {
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, and bytes that are
        // not an image make decodeByteArray return null.
        byte[] bitmapData = Base64.decode(bitmapAsBase64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
    }

    // using BASE64 encoding
    public static String encodeBitmap(Bitmap bitmap) {
        // PNG is lossless, so the quality value of 100 has no effect; the DEFAULT flag wraps the
        // output into lines, which decodeBitmap's DEFAULT flag accepts.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Copies in chunks of up to 1024 bytes until read returns -1; for example, a 2500-byte
        // stream may be written as 1024, 1024 and 452 bytes. Neither stream is closed here, so the
        // caller owns both.
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    private void pickImageFromGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // The chosen image comes back to onActivityResult under request code 0.
        startActivityForResult(photoPickerIntent, 0);
    }

    private void startCropActivity() {
        Intent cropIntent = new Intent(this, CropImage.class);
        // Passes the scratch file's path and a 9:16 aspect ratio; the result comes back under
        // request code 3.
        cropIntent.putExtra("image-path", tempPhotoFile.getPath());
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("aspectX", 9);
        cropIntent.putExtra("aspectY", 16);
        startActivityForResult(cropIntent, 3);
    }

    private void showInterstitialAd() {
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Only code 200 is handled, and onPermissionDenied is empty, so a denied request leaves
        // the gallery tap with no visible effect.
        if (requestCode == 200) {
            pickImageFromGallery();
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored entirely, including the super call.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // Copy the picked image into the temp file, then crop it
                    try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(tempPhotoFile)) {
                        // Both streams close when the try block ends. Cropping starts inside the
                        // block, so a failed copy logs the error and skips the crop step.
                        copyStream(inputStream, fileOutputStream);
                        startCropActivity();
                    } catch (Exception e) {
                        Log.e("Tag", "Error while creating temp file", e);
                    }
                    break;
                case 3:
                    // The returned path is only checked for null; the image itself is read from
                    // tempPhotoFile.
                    String path = data.getStringExtra("image-path");
                    if (path != null) {
                        // If decodeFile yields null, encodeBitmap throws, and the catch below
                        // skips the storing, the toast and the preview.
                        Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoFile.getPath());
                        try {
                            galleryImage.setImageBitmap(bitmap);
                            String encodeBitmap = encodeBitmap(bitmap);
                            // The same encoded text is saved under the gallery key, which onCreate
                            // reads back for this screen's preview, and under the all key.
                            PrefUtil.putString(getApplicationContext(), "set_bit_wallpaper_gallery", encodeBitmap);
                            PrefUtil.putString(getApplicationContext(), "set_bit_wallpaper_all", encodeBitmap);

                            Toast.makeText(getApplicationContext(), "Wallpaper set successfully!", Toast.LENGTH_SHORT).show();
                            Intent openWallpaperPreview = new Intent(SelectWallpaperActivity.this, LockStylePreviewActivity.class);
                            // Forwards the stored KEY_POSITION value to the preview screen, or 0
                            // if none is stored.
                            openWallpaperPreview.putExtra("position", PrefUtil.getInt(getApplicationContext(), PrefUtil.KEY_POSITION, 0));
                            startActivity(openWallpaperPreview);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A null path ends the method here, so super.onActivityResult is not
                        // called for this case.
                        return;
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        showInterstitialAd();
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wallpaper);

        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                if (AppConfig.isNetworkAvailable(SelectWallpaperActivity.this)) {
                    adView.setVisibility(View.VISIBLE);
                } else {
                    adView.setVisibility(View.GONE);
                }
                adView.loadAd(adRequest);
                interstitialAd = new InterstitialAd(SelectWallpaperActivity.this);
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

        backButton = (ImageView) findViewById(R.id.imgBack);
        galleryImage = (ImageView) findViewById(R.id.imgViewSelectGallery);
        appImage = (ImageView) findViewById(R.id.imgViewSelectApp);
        galleryLayout = (RelativeLayout) findViewById(R.id.relSelectGallery);
        appLayout = (RelativeLayout) findViewById(R.id.relSelectApp);

        // The gallery preview is restored only when the screen is created; a new pick updates
        // galleryImage directly in case 3.
        if (PrefUtil.getString(getApplicationContext(), "set_bit_wallpaper_gallery", null) != null) {
            galleryImage.setImageBitmap(decodeBitmap(PrefUtil.getString(getApplicationContext(), "set_bit_wallpaper_gallery", null)));
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        galleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker itself opens only after onPermissionGranted reports code 200.
                requestStoragePermissions();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });

        appLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openSelectApp = new Intent(SelectWallpaperActivity.this, SelectAppWallpaperActivity.class);
                startActivity(openSelectApp);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        // Uses the app's files directory. This must be set before any picker result arrives,
        // since both result cases use it.
        tempPhotoFile = new File(getFilesDir(), "temp_photo.jpg");
    }

    @Override
    public void onDestroy() {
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

        // This is read on every resume, so a value stored under set_bit_wallpaper_app while this
        // screen was in the background shows up when the user comes back.
        if (PrefUtil.getString(getApplicationContext(), "set_bit_wallpaper_app", null) != null) {
            appImage.setImageBitmap(decodeBitmap(PrefUtil.getString(getApplicationContext(), "set_bit_wallpaper_app", null)));
        }
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
