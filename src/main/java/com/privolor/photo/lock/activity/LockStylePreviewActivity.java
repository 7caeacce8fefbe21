/*
 * Previews the lock-screen wallpaper with adjustable blur and a live clock, and saves the chosen
 * blur radius. onCreate reads the saved radius and the wallpaper, a Base64 string from preferences
 * or a bundled drawable, shows it plain or blurred, and wires the seek bar to re-blur on every
 * change. The static blurRadius is shared by the seek bar, blurBitmap and the apply button, which
 * persists it. A background ClockTicker refreshes the time and date once a second through the UI
 * thread until onDestroy interrupts it.
 */
package com.privolor.photo.lock.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.PrefUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class LockStylePreviewActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares one value. The initial 10 is replaced in onCreate by the
     * stored radius, or 0 if none is stored, before any blur runs.
     */
    private static float blurRadius = 10;
    LinearLayout wallpaperLayout;
    ImageView applyButton;
    DiscreteSeekBar blurSeekBar;
    TextView timeText, dateText, lockNameText;
    /**
     * Kept unblurred, so each seek-bar change blurs the original and not an image that is already
     * blurred.
     */
    Bitmap wallpaperBitmap;
    Runnable clockTask;
    Thread clockThread;

    public static Bitmap decodeBase64Bitmap(String base64Bitmap) {
        byte[] imageBytes = Base64.decode(base64Bitmap, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * Shrinks the image to 30%, so 1080x1920 becomes 324x576, blurs that smaller copy and returns
     * it still small, and the background stretches it to fit. Any exception, including a radius
     * outside the 0-to-25 range that ScriptIntrinsicBlur accepts, makes the result null.
     */
    public Bitmap blurBitmap(Context context, Bitmap bitmap) {
        Bitmap outBitmap = null;
        try {
            float scale = 0.3f;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), false);

            RenderScript rs = null;
            Allocation input = null;
            Allocation output = null;
            ScriptIntrinsicBlur blur = null;
            // The output buffer is a copy of the scaled input, so it has the same size and pixel
            // format.
            outBitmap = Bitmap.createBitmap(bitmap);

            rs = RenderScript.create(context);
            // U8_4 means four 8-bit channels per pixel.
            blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            input = Allocation.createFromBitmap(rs, bitmap);
            output = Allocation.createFromBitmap(rs, outBitmap);
            blur.setRadius(blurRadius);
            blur.setInput(input);
            blur.forEach(output);
            // The blurred pixels are copied out of the output allocation into outBitmap.
            output.copyTo(outBitmap);
            // Destroying the context frees the script and allocations made on it.
            rs.destroy();
        }catch(Exception e){
            outBitmap = null;
        }
        return outBitmap;
    }

    /**
     * Called from the clock thread, so the work is posted to the UI thread, where the views may be
     * changed. The "hh" pattern is 12-hour with no AM/PM marker, so 14:05 shows as 02:05. The text
     * colour is read again from "set_color" on each tick, with white as the default.
     */
    public void updateClock(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String timeformat = "hh:mm";
                    String dateformat = "EEEE, MMMM d";

                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf_time = new SimpleDateFormat(timeformat);
                    SimpleDateFormat sdf_date = new SimpleDateFormat(dateformat);
                    String localTime = sdf_time.format(cal.getTime());
                    String localDate = sdf_date.format(cal.getTime());

                    timeText.setText(localTime);
                    dateText.setText(localDate);
                    timeText.setTextColor(PrefUtil.getInt(LockStylePreviewActivity.this.
                            getApplicationContext(),
                            "set_color", Color.WHITE));
                    dateText.setTextColor(PrefUtil.getInt(LockStylePreviewActivity.this.
                            getApplicationContext(),
                            "set_color", Color.WHITE));
                } catch (Exception e) {
                    Log.e("Tag", "" + e);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_lock_style);
        try {
            applyButton = (ImageView) findViewById(R.id.imgLockStyleYes);
            blurSeekBar = (DiscreteSeekBar) findViewById(R.id.seekBarStyleBlur);
            wallpaperLayout = (LinearLayout) findViewById(R.id.linSlideBg);
            blurRadius = PrefUtil.getFloat(getApplicationContext(),
                    "lock_wallpaper_blur_radious", 0F);
            if (PrefUtil.getString(getApplicationContext(),
                    "set_bit_wallpaper_all", null)
                    != null) {
                wallpaperBitmap = decodeBase64Bitmap(
                        PrefUtil.getString(getApplicationContext(), "set_bit_wallpaper_all", null));
            } else wallpaperBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_all);
            // A radius of 0 shows the original wallpaper and skips the blur.
            if (blurRadius == 0) {
                BitmapDrawable bgDrawable = new BitmapDrawable(this.getResources(), wallpaperBitmap);
                wallpaperLayout.setBackground(bgDrawable);
            } else {
                Bitmap blurredBitmap = blurBitmap(this, wallpaperBitmap);
                BitmapDrawable bgDrawable = new BitmapDrawable(this.getResources(), blurredBitmap);
                wallpaperLayout.setBackground(bgDrawable);
            }
            // The radius is written to preferences only here. Leaving with back keeps the stored
            // value unchanged.
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PrefUtil.putFloat(getApplicationContext(),
                            "lock_wallpaper_blur_radious", blurRadius);
                    Toast.makeText(getApplicationContext(), "Applied successfully!",
                            Toast.LENGTH_SHORT).show();
                    onBackPressed();
                }
            });
            // The progress is set before the listener is attached, so it does not trigger a
            // re-blur. The cast drops any fraction, so 7.6 becomes 7.
            blurSeekBar.setProgress((int) blurRadius);
            blurSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    try {
                        // Replaces the shared radius that blurBitmap reads. A null blur result
                        // leaves the previous background in place.
                        blurRadius = value;
                        if (blurRadius == 0) {
                            BitmapDrawable bgDrawable = new BitmapDrawable(
                                    LockStylePreviewActivity.this.getResources(), wallpaperBitmap);
                            wallpaperLayout.setBackground(bgDrawable);
                        } else {
                            Bitmap blurredBitmap = blurBitmap(getApplicationContext(), wallpaperBitmap);
                            if (blurredBitmap != null) {
                                BitmapDrawable bgDrawable = new BitmapDrawable(
                                        LockStylePreviewActivity.this.getResources(), blurredBitmap);
                                wallpaperLayout.setBackground(bgDrawable);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Tag", ""+e);
                    }
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });
        } catch (Exception e) {
            Log.e("Tag", "" + e);
        }
        // These views are found before the clock thread starts, because updateClock uses them.
        timeText = (TextView) findViewById(R.id.tv_Time);
        dateText = (TextView) findViewById(R.id.tv_date);
        lockNameText = (TextView) findViewById(R.id.txt_LockName);
        clockThread = null;
        clockTask = new ClockTicker();
        clockThread = new Thread(clockTask);
        clockThread.start();
    }

    @Override
    protected void onDestroy() {
        // The clock lives as long as the screen.
        clockThread.interrupt();
        super.onDestroy();
    }

    /**
     * Refreshes the clock about once a second until the thread is interrupted.
     */
    class ClockTicker implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    updateClock();
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Sleep clears the interrupt flag when it throws. Setting the flag again makes
                    // the loop condition end the thread. Other exceptions are ignored and the loop
                    // goes on.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {

                }
            }
        }
    }
}
