/*
 * Lets the user confirm a fixed-ratio crop of a picture file, then replaces that file with the
 * cropped part. onCreate decodes the file, computes the rectangle with centreCrop and shows a
 * shaded copy of the picture. save cuts the rectangle from the unshaded original, and every other
 * exit goes through cancel. The picture, its path and the rectangle are kept in fields so save can
 * use them after the click.
 */
package com.privolor.photo.lock.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.privolor.photo.lock.R;

import java.io.FileOutputStream;

/**
 * Crops the picture at the extra image-path to the largest centred aspectX:aspectY area. Save
 * writes that area over the same file and returns RESULT_OK with image-path; Cancel or back
 * returns RESULT_CANCELED and leaves the file alone.
 */
public class CropImage extends AppCompatActivity {
    private String imagePath;
    private Bitmap picture;
    private Rect cropArea;

    /**
     * The largest aspectX:aspectY rectangle that fits a width x height picture, centred in it.
     */
    public static Rect centreCrop(int width, int height, int aspectX, int aspectY) {
        // Tries the full width first and shrinks only when the derived height would not fit. For a
        // 1000x500 picture at aspect 9:16, the height would be 1000*16/9 = 1777, which is above
        // 500, so the height becomes 500 and the width 500*9/16 = 281 by integer division.
        int cropWidth = width;
        int cropHeight = width * aspectY / aspectX;
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = height * aspectX / aspectY;
        }
        // Continuing the example, left = (1000-281)/2 = 359 and top = 0; integer halving leaves
        // any odd spare pixel on the right or bottom.
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        imagePath = getIntent().getStringExtra("image-path");
        picture = BitmapFactory.decodeFile(imagePath);
        // A missing or undecodable file ends the screen with RESULT_CANCELED, and the return keeps
        // onCreate away from the null picture.
        if (picture == null) {
            cancel();
            return;
        }
        cropArea = centreCrop(picture.getWidth(), picture.getHeight(),
                getIntent().getIntExtra("aspectX", 1), getIntent().getIntExtra("aspectY", 1));

        // The part that will be cut away is shaded, so the kept area stands out.
        Bitmap preview = picture.copy(Bitmap.Config.ARGB_8888, true);
        // The shading goes on a mutable copy, so picture stays unshaded for save to cut from.
        Canvas canvas = new Canvas(preview);
        Paint shade = new Paint();
        shade.setColor(0x99000000);
        canvas.drawRect(0, 0, preview.getWidth(), cropArea.top, shade);
        canvas.drawRect(0, cropArea.bottom, preview.getWidth(), preview.getHeight(), shade);
        canvas.drawRect(0, cropArea.top, cropArea.left, cropArea.bottom, shade);
        canvas.drawRect(cropArea.right, cropArea.top, preview.getWidth(), cropArea.bottom, shade);
        ((ImageView) findViewById(R.id.imgCropPreview)).setImageBitmap(preview);

        findViewById(R.id.btnCropSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.btnCropCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    private void save() {
        Bitmap cropped = Bitmap.createBitmap(picture, cropArea.left, cropArea.top, cropArea.width(), cropArea.height());
        try {
            FileOutputStream out = new FileOutputStream(imagePath);
            // Writes JPEG over the original path, whatever format the file had before.
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            Log.e("CropImage", "Error while saving the crop", e);
            cancel();
            return;
        }
        Intent result = new Intent();
        result.putExtra("image-path", imagePath);
        setResult(RESULT_OK, result);
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through cancel so that a result code is always set.
        cancel();
    }
}
