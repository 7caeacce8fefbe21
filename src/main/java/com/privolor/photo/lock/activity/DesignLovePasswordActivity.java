/*
 * Lets the user give each of ten tiles a photo cut to a chosen shape drawable, and stores the
 * results as Base64 strings in preferences. A tile tap records the target ImageView and two
 * preference keys, then asks for storage permission. When code 200 is granted, the picker opens,
 * the picked image is copied to a temp file and cropped, and the result is stored twice: unshaped
 * under set_love_code_ori_N and masked under set_love_code_N. Picking a new shape saves its
 * drawable id and remasks every stored original on a background task. A global layout listener
 * sizes the tiles from the panel width and places them.
 */
package com.privolor.photo.lock.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.PrefUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DesignLovePasswordActivity extends BasePermissionActivity {

    /**
     * The ten tile containers are sized and placed in the global layout listener set up in
     * onCreate; the number in each name matches its relLoveCode_N id.
     */
    RelativeLayout codeTile0;
    RelativeLayout codeTile1;
    RelativeLayout codeTile2;
    RelativeLayout codeTile3;
    RelativeLayout codeTile4;
    RelativeLayout codeTile5;
    RelativeLayout codeTile6;
    RelativeLayout codeTile7;
    RelativeLayout codeTile8;
    RelativeLayout codeTile9;
    RelativeLayout editPanel;
    RelativeLayout shapePanel;
    RelativeLayout passcodePanel;
    ImageView editButton;
    ImageView backButton;
    ImageView shapeDoneButton;
    ImageView doneButton;
    /**
     * Set by onCodeClick and read when the crop result arrives, so a tile must be tapped before a
     * crop result can be shown; it stays null until the first tap.
     */
    ImageView selectedImage;
    /**
     * Preference key for the masked image of the tapped tile, for example set_love_code_3 after
     * tapping relLoveCode_3.
     */
    String selectedCodeKey;
    /**
     * Preference key for the unmasked cropped photo of the tapped tile; ApplyShapeTask reads these
     * ori keys to remask when the shape changes.
     */
    String selectedOriginalKey;
    /**
     * Drawable resource id of the shape last tapped in the list; ApplyShapeTask reads it on its
     * background thread.
     */
    int selectedShape;
    /**
     * The temp file lives in the app's internal files directory and is overwritten on every pick,
     * so only one photo is in flight at a time.
     */
    public final String tempFileName = "temp_photo.jpg";
    private File tempPhotoFile;
    /**
     * Being final and initialised with constants, these two are compile-time constants, which lets
     * onActivityResult use them as switch case labels; they must differ so pick and crop results
     * can be told apart.
     */
    public final int pickRequestCode = 0;
    public final int cropRequestCode = 3;
    /**
     * Created by showProgress before ApplyShapeTask runs and dismissed in its onPostExecute.
     */
    Dialog progressDialog;
    public final String logTag = "Tag";

    /**
     * Reverses encodeBitmapToBase64 using the same Base64.DEFAULT flags;
     * BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image.
     */
    public static Bitmap decodeBase64Bitmap(String photoString) {
        byte[] decodedString = Base64.decode(photoString, Base64.DEFAULT);
        return  BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * PNG is lossless and keeps the alpha channel, so the transparent area outside a masked shape
     * survives storage; the quality value 100 has no effect for PNG.
     */
    public static String encodeBitmapToBase64(Bitmap photoBitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        String photoString = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        Log.d("Image Log:", photoString);
        return photoString;
    }


    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream; it does not close either
     * stream, which the caller handles.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * The result comes back to onActivityResult under pickRequestCode, with the chosen content URI
     * in data.getData().
     */
    private void pickImage() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        startActivityForResult(pickIntent, pickRequestCode);
    }

    /**
     * The cropper gets the temp file path; onActivityResult later decodes the bitmap from
     * tempPhotoFile itself, not from the path it returns, so the crop result is read from that
     * file.
     */
    private void startCrop() {
        Intent intent = new Intent(DesignLovePasswordActivity.this, CropImage.class);
        intent.putExtra("image-path", tempPhotoFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 4);
        //Crop area with fixed 1:1 ratio
        startActivityForResult(intent, cropRequestCode);
    }

    /**
     * A new borderless dialog with a DoubleBounce spinner is created on each call and kept in
     * progressDialog; any failure while building or showing it is only logged.
     */
    private void showProgress() {
        try {
            progressDialog = new Dialog(DesignLovePasswordActivity.this, R.style.Dialog_No_Border);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dlg_progress);

            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressPasscode);
            DoubleBounce spinner = new DoubleBounce();
            progressBar.setIndeterminateDrawable(spinner);
            progressDialog.show();
        } catch (Exception e) {
            Log.e(logTag, "" + e);
        }
    }

    /**
     * Returns a bitmap the size of the decoded shape resource: the photo is stretched to that size
     * without filtering, so a 1000x1000 crop becomes 300x300 for a 300x300 shape, without keeping
     * its aspect ratio.
     */
    public Bitmap applyLoveShape(Bitmap photo, int shape) {
        Bitmap source = BitmapFactory.decodeResource(this.getResources(), shape);
        Bitmap resultIntermediate = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888 );
        Bitmap scaledIntermediate = Bitmap.createScaledBitmap(photo, source.getWidth(), source.getHeight(), false);
        Canvas tempCanvas = new Canvas(resultIntermediate);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps destination pixels only where the source drawn on top has alpha, scaled by
        // that alpha, so drawing the shape over the photo cuts the photo to the shape.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        tempCanvas.drawBitmap(scaledIntermediate, 0, 0, null);
        tempCanvas.drawBitmap(source, 0, 0, p);

        // The steps below build a white silhouette of the same shape and place it under the cut
        // photo, so pixels where the shape is partly transparent blend with white; outside the
        // shape the result stays transparent.
        Bitmap bottomImage = Bitmap.createBitmap(resultIntermediate.getWidth(), resultIntermediate.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap maskWhite = Bitmap.createBitmap(bottomImage.getWidth(), bottomImage.getHeight(), Bitmap.Config.ARGB_8888);
        maskWhite.eraseColor(Color.WHITE);

        Bitmap newImage = Bitmap.createBitmap(maskWhite.getWidth(), maskWhite.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas silhouetteCanvas = new Canvas(newImage);
        silhouetteCanvas.drawBitmap(maskWhite, 0, 0, null);

        // The source already has these dimensions, so this scaling yields a same-size copy of the
        // shape.
        Bitmap borderShape = Bitmap.createScaledBitmap(source, maskWhite.getWidth(), maskWhite.getHeight(), false);

        // The paint still carries DST_IN here, turning the full white bitmap into a white
        // silhouette of the shape.
        silhouetteCanvas.drawBitmap(borderShape, 0, 0, p);

        p.setXfermode(null);

        Canvas cs = new Canvas(bottomImage);
        cs.drawBitmap(newImage, 0f, 0f, null);
        // Drawn last with default source-over blending, the cut photo covers the silhouette
        // wherever the photo is opaque.
        cs.drawBitmap(resultIntermediate, 0, 0, null);

        return bottomImage;
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Only request code 200 opens the picker; any other granted code does nothing.
        switch (requestCode) {
            case 200:
                pickImage();
                break;
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
    }

    /**
     * The i-th id in AppConfig.imgLoveCodeIds shows the image stored under key suffix i, so that
     * array's order decides which tile shows which photo. A tile with no stored image shows the
     * current shape drawable, defaulting to photo_shape_1, as a placeholder.
     */
    public void refreshCodeImages() {
        for (int i=0; i<AppConfig.imgLoveCodeIds.length; i++) {
            ImageView loveImage = (ImageView)findViewById(AppConfig.imgLoveCodeIds[i]);
            String arrayKey = "set_love_code_" + i;
            if (PrefUtil.getString(this, arrayKey, null) != null) {
                loveImage.setImageBitmap(decodeBase64Bitmap(PrefUtil.getString(this, arrayKey, null)));
            }
            else {
                loveImage.setImageResource(PrefUtil.getInt(this, "set_love_code_shape", R.drawable.photo_shape_1));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, leaving stored images and the selection
        // untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case cropRequestCode:
                    // A null path from the cropper is treated as no result and returns before
                    // anything is stored.
                    String path = data.getStringExtra("image-path");
                    if(path != null) {
                        final Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoFile.getPath());
                        try {
                            // The unmasked original is saved first so a later shape change can
                            // remask it instead of the already masked image. If an
                            // OutOfMemoryError or exception occurs after this line, the original
                            // is stored but the tile keeps its old masked image.
                            PrefUtil.putString(this, selectedOriginalKey, encodeBitmapToBase64(bitmap));
                            // Uses the shape stored in preferences, with photo_shape_1 as the
                            // default, the same default refreshCodeImages shows, so a new photo
                            // matches the other tiles.
                            Bitmap loveImage = applyLoveShape(bitmap, PrefUtil.getInt(DesignLovePasswordActivity.this, "set_love_code_shape", R.drawable.photo_shape_1));
                            selectedImage.setImageBitmap(loveImage);
                            PrefUtil.putString(this, selectedCodeKey, encodeBitmapToBase64(loveImage));
                        } catch (Exception|OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    } else {
                        return;
                    }
                    break;

                case pickRequestCode:
                    // Both resources are closed even if copyStream or startCrop throws; the
                    // FileOutputStream truncates any previous temp photo.
                    try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(tempPhotoFile)) {
                        // The picked content is copied into tempPhotoFile because the cropper is
                        // handed a file path. The streams are closed whether or not the copy
                        // succeeds.
                        copyStream(inputStream, fileOutputStream);
                        startCrop();
                    } catch (Exception error) {
                        Log.e(logTag, "Error while creating temp file" , error);
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slide animation for leaving back toward the previous screen.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void onCodeClick(View view) {
        // Half opacity gives tap feedback; the Handler below restores full opacity after 100 ms on
        // the main thread.
        view.setAlpha(0.5f);

        // Each tile id maps to its ImageView and to keys with the same digit. An id not listed
        // leaves the previous selection in place, so a later crop result would go to the last
        // tapped tile.
        switch(view.getId()) {
            case R.id.relLoveCode_0:
                selectedImage = (ImageView)findViewById(R.id.imgLoveCode_0);
                selectedCodeKey = "set_love_code_0";
                selectedOriginalKey = "set_love_code_ori_0";
                break;
            case R.id.relLoveCode_1:
                selectedImage = (ImageView)findViewById(R.id.imgLoveCode_1);
                selectedCodeKey = "set_love_code_1";
                selectedOriginalKey = "set_love_code_ori_1";
                break;
            case R.id.relLoveCode_2:
                selectedImage = (ImageView)findViewById(R.id.imgLoveCode_2);
                selectedCodeKey = "set_love_code_2";
                selectedOriginalKey = "set_love_code_ori_2";
                break;
            case R.id.relLoveCode_3:
                selectedImage = (ImageView)findViewById(R.id.imgLoveCode_3);
                selectedCodeKey = "set_love_code_3";
                selectedOriginalKey = "set_love_code_ori_3";
                break;
            case R.id.relLoveCode_4:
                selectedImage = (ImageView)findViewById(R.id.imgLoveCode_4);
                selectedCodeKey = "set_love_code_4";
                selectedOriginalKey = "set_love_code_ori_4";
                break;
            case R.id.relLoveCode_5:
                selectedImage = (ImageView)findViewById(R.id.imgLoveCode_5);
                selectedCodeKey = "set_love_code_5";
                selectedOriginalKey = "set_love_code_ori_5";
                break;
            case R.id.relLoveCode_6:
                selectedImage = (ImageView)findViewById(R.id.imgLoveCode_6);
                selectedCodeKey = "set_love_code_6";
                selectedOriginalKey = "set_love_code_ori_6";
                break;
            case R.id.relLoveCode_7:
                selectedImage = (ImageView)findViewById(R.id.imgLoveCode_7);
                selectedCodeKey = "set_love_code_7";
                selectedOriginalKey = "set_love_code_ori_7";
                break;
            case R.id.relLoveCode_8:
                selectedImage = (ImageView)findViewById(R.id.imgLoveCode_8);
                selectedCodeKey = "set_love_code_8";
                selectedOriginalKey = "set_love_code_ori_8";
                break;
            case R.id.relLoveCode_9:
                selectedImage = (ImageView)findViewById(R.id.imgLoveCode_9);
                selectedCodeKey = "set_love_code_9";
                selectedOriginalKey = "set_love_code_ori_9";
                break;
        }

        // The picker opens only once the base class reports the permission granted with code 200,
        // so the fields above are already set when the photo comes back.
        requestStoragePermissions();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
            }
        }, 100);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design_love_password);

        /* Create temporary files to crop an image */
        tempPhotoFile = new File(getFilesDir(), tempFileName);

        backButton = (ImageView)findViewById(R.id.imgBack);
        doneButton = (ImageView)findViewById(R.id.imgLoveDone);
        editButton = (ImageView)findViewById(R.id.imgLoveEdit);
        shapeDoneButton = (ImageView)findViewById(R.id.imgLoveShapeDone);
        editPanel = (RelativeLayout)findViewById(R.id.relViewLoveEdit);
        shapePanel = (RelativeLayout)findViewById(R.id.relViewLoveShape);
        RecyclerView  recyclerView = (RecyclerView)findViewById(R.id.rcyviewLoveShape);

        passcodePanel = (RelativeLayout)findViewById(R.id.relLovePasscodeView);
        codeTile0 = (RelativeLayout)findViewById(R.id.relLoveCode_0);
        codeTile1 = (RelativeLayout)findViewById(R.id.relLoveCode_1);
        codeTile2 = (RelativeLayout)findViewById(R.id.relLoveCode_2);
        codeTile3 = (RelativeLayout)findViewById(R.id.relLoveCode_3);
        codeTile4 = (RelativeLayout)findViewById(R.id.relLoveCode_4);
        codeTile5 = (RelativeLayout)findViewById(R.id.relLoveCode_5);
        codeTile6 = (RelativeLayout)findViewById(R.id.relLoveCode_6);
        codeTile7 = (RelativeLayout)findViewById(R.id.relLoveCode_7);
        codeTile8 = (RelativeLayout)findViewById(R.id.relLoveCode_8);
        codeTile9 = (RelativeLayout)findViewById(R.id.relLoveCode_9);


        // Shapes scroll horizontally; the adapter shows AppConfig.selectedPhotoShapes.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        recyclerView.setAdapter(new ShapeAdapter(this, AppConfig.selectedPhotoShapes));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Done leaves this screen for PasswordLoveActivity and finishes this one, so back
                // does not return here.
                Intent intent = new Intent(getApplicationContext(),
                        PasswordLoveActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,
                        R.anim.push_left_out);
                finish();
            }
        });

        shapeDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The shape list and the edit panel are shown one at a time; the edit button and
                // shape-done button swap between them.
                shapePanel.setVisibility(View.GONE);
                editPanel.setVisibility(View.VISIBLE);

            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shapePanel.setVisibility(View.VISIBLE);
                editPanel.setVisibility(View.GONE);

            }
        });

        // Sizes depend on the panel's measured width, which is known only after layout, so the
        // work is done in a global layout callback, which runs on layout passes while it stays
        // registered.
        passcodePanel.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Integer math: a 1100 px wide panel gives tiles of 1100*2/11 = 200 px and a panel
                // height of (int)(200*4.4) = 880 px.
                int tileSize = passcodePanel.getMeasuredWidth() * 2 / 11;
                passcodePanel.getLayoutParams().height = (int) (tileSize * 4.4);

                // Tile 5 is not given new LayoutParams below, so these writes are what sizes it;
                // it keeps its position from the layout file and the other tiles are placed around
                // it.
                codeTile0.getLayoutParams().width = tileSize;
                codeTile0.getLayoutParams().height = tileSize;

                codeTile1.getLayoutParams().width = tileSize;
                codeTile1.getLayoutParams().height = tileSize;

                codeTile2.getLayoutParams().width = tileSize;
                codeTile2.getLayoutParams().height = tileSize;

                codeTile3.getLayoutParams().width = tileSize;
                codeTile3.getLayoutParams().height = tileSize;

                codeTile4.getLayoutParams().width = tileSize;
                codeTile4.getLayoutParams().height = tileSize;

                codeTile5.getLayoutParams().width = tileSize;
                codeTile5.getLayoutParams().height = tileSize;

                codeTile6.getLayoutParams().width = tileSize;
                codeTile6.getLayoutParams().height = tileSize;

                codeTile7.getLayoutParams().width = tileSize;
                codeTile7.getLayoutParams().height = tileSize;

                codeTile8.getLayoutParams().width = tileSize;
                codeTile8.getLayoutParams().height = tileSize;

                codeTile9.getLayoutParams().width = tileSize;
                codeTile9.getLayoutParams().height = tileSize;

                // Negative margins of -tileSize/4 (-50 px for 200 px tiles) pull neighbouring
                // tiles into each other; the bottom margin of tileSize*0.75 (150 px) lifts tiles 6
                // and 4 above the bottom edge, beside tile 5.
                RelativeLayout.LayoutParams codeTile6Params = new RelativeLayout.LayoutParams(tileSize, tileSize);
                codeTile6Params.setMargins(0, 0, -tileSize/4, (int)(tileSize*0.75));
                codeTile6Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                codeTile6Params.addRule(RelativeLayout.LEFT_OF, R.id.relLoveCode_5);
                codeTile6.setLayoutParams(codeTile6Params);

                RelativeLayout.LayoutParams codeTile4Params = new RelativeLayout.LayoutParams(tileSize, tileSize);
                codeTile4Params.setMargins(-tileSize/4, 0, 0, (int)(tileSize*0.75));
                codeTile4Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                codeTile4Params.addRule(RelativeLayout.RIGHT_OF, R.id.relLoveCode_5);
                codeTile4.setLayoutParams(codeTile4Params);

                // Tiles 7 and 3 sit diagonally above and outside 6 and 4, and tiles 8 and 2 stack
                // straight above 7 and 3, so the outline widens going up.
                RelativeLayout.LayoutParams codeTile7Params = new RelativeLayout.LayoutParams(tileSize, tileSize);
                codeTile7Params.setMargins(0, 0, -tileSize/4, -tileSize/4);
                codeTile7Params.addRule(RelativeLayout.ABOVE, R.id.relLoveCode_6);
                codeTile7Params.addRule(RelativeLayout.LEFT_OF, R.id.relLoveCode_6);
                codeTile7.setLayoutParams(codeTile7Params);

                RelativeLayout.LayoutParams codeTile3Params = new RelativeLayout.LayoutParams(tileSize, tileSize);
                codeTile3Params.setMargins(-tileSize/4, 0, 0, -tileSize/4);
                codeTile3Params.addRule(RelativeLayout.ABOVE, R.id.relLoveCode_4);
                codeTile3Params.addRule(RelativeLayout.RIGHT_OF, R.id.relLoveCode_4);
                codeTile3.setLayoutParams(codeTile3Params);

                RelativeLayout.LayoutParams codeTile8Params = new RelativeLayout.LayoutParams(tileSize, tileSize);
                codeTile8Params.setMargins(-tileSize/4, 0, 0, tileSize/20);
                codeTile8Params.addRule(RelativeLayout.ABOVE, R.id.relLoveCode_7);
                codeTile8Params.addRule(RelativeLayout.ALIGN_LEFT, R.id.relLoveCode_7);
                // ALIGN_START and ALIGN_END only exist from API 17, so older versions get just the
                // ALIGN_LEFT or ALIGN_RIGHT rule.
                if (Build.VERSION.SDK_INT >= 17) {
                    //for Jelly Bean and up
                    codeTile8Params.addRule(RelativeLayout.ALIGN_START, R.id.relLoveCode_7);
                }
                codeTile8.setLayoutParams(codeTile8Params);

                RelativeLayout.LayoutParams codeTile2Params = new RelativeLayout.LayoutParams(tileSize, tileSize);
                codeTile2Params.setMargins(tileSize/4, 0, 0, tileSize/20);
                codeTile2Params.addRule(RelativeLayout.ABOVE, R.id.relLoveCode_3);
                codeTile2Params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.relLoveCode_3);
                if (Build.VERSION.SDK_INT >= 17) {
                    //for Jelly Bean and up
                    codeTile2Params.addRule(RelativeLayout.ALIGN_END, R.id.relLoveCode_3);
                }
                codeTile2.setLayoutParams(codeTile2Params);

                // Tiles 9 and 1 step inward above 8 and 2, and tile 0 goes below 9, centred
                // horizontally and pulled up by tileSize/3 (66 px for 200 px tiles).
                RelativeLayout.LayoutParams codeTile9Params = new RelativeLayout.LayoutParams(tileSize, tileSize);
                codeTile9Params.setMargins(-tileSize/4, 0, 0, -tileSize/4);
                codeTile9Params.addRule(RelativeLayout.ABOVE, R.id.relLoveCode_8);
                codeTile9Params.addRule(RelativeLayout.RIGHT_OF, R.id.relLoveCode_8);
                codeTile9.setLayoutParams(codeTile9Params);

                RelativeLayout.LayoutParams codeTile1Params = new RelativeLayout.LayoutParams(tileSize, tileSize);
                codeTile1Params.setMargins(0, 0, -tileSize/2, -tileSize/4);
                codeTile1Params.addRule(RelativeLayout.ABOVE, R.id.relLoveCode_2);
                codeTile1Params.addRule(RelativeLayout.LEFT_OF, R.id.relLoveCode_2);
                codeTile1.setLayoutParams(codeTile1Params);

                RelativeLayout.LayoutParams codeTile0Params = new RelativeLayout.LayoutParams(tileSize, tileSize);
                codeTile0Params.setMargins(0, -tileSize/3, 0, 0);
                codeTile0Params.addRule(RelativeLayout.BELOW, R.id.relLoveCode_9);
                codeTile0Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                codeTile0.setLayoutParams(codeTile0Params);
            }
        });


        // Runs at creation so stored images show before any tap.
        refreshCodeImages();
    }

    /**
     * Lists shape drawables; tapping one makes it the shape for all tiles.
     */
    public class ShapeAdapter extends RecyclerView.Adapter {
        private Context context;
        /**
         * Only its length sets the item count; bindShape reads images from
         * AppConfig.selectedPhotoShapes, the same array onCreate passes in.
         */
        private Integer[] shapes;

        public ShapeAdapter(Context context, Integer[] array) {
            this.context = context;
            this.shapes = array;
        }

        @Override
        public ShapeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public ShapeViewHolder inflateHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.row_pattern_shape_recycleview, parent, false);
            ShapeViewHolder viewHolder = new ShapeViewHolder(view);
            return viewHolder;
        }



        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindShape((ShapeViewHolder) holder, position);
        }

        /**
         * A new click listener is set each time a row is bound, so a recycled row always reports
         * the position it now shows.
         */
        public void bindShape(ShapeViewHolder holder, final int pos) {
            holder.shapeImage.setImageResource(AppConfig.selectedPhotoShapes[pos]);
            holder.shapeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedShape = AppConfig.selectedPhotoShapes[pos];

                    // Only a shape different from the stored one is saved and applied, so tapping
                    // the current shape again starts no work; this comparison uses photo_shape_0
                    // as its default.
                    if (PrefUtil.getInt(DesignLovePasswordActivity.this, "set_love_code_shape", R.drawable.photo_shape_0) != selectedShape) {
                        try {
                            PrefUtil.putInt(DesignLovePasswordActivity.this, "set_love_code_shape", selectedShape);
                            new ApplyShapeTask().execute();
                        }
                        catch(Exception|OutOfMemoryError error){

                        }
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            return shapes.length;
        }

        /**
         * Holds the shape ImageView from row_pattern_shape_recycleview for reuse during binding.
         */
        public class ShapeViewHolder extends RecyclerView.ViewHolder {
            public ImageView shapeImage;

            public ShapeViewHolder(View itemView) {
                super(itemView);

                shapeImage = (ImageView) itemView.findViewById(R.id.imgViewPatternShape);
            }
        }
    }

    /**
     * Remasks all stored photos off the main thread with a progress dialog showing; it runs after
     * the new shape id is saved in preferences.
     */
    private class ApplyShapeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only tiles with an unmasked original are reprocessed; tiles without one get the new
            // shape as a placeholder in onPostExecute through refreshCodeImages.
            for (int i=0; i<AppConfig.imgLoveCodeIds.length; i++) {
                String originalKey = "set_love_code_ori_" + i;
                if (PrefUtil.getString(DesignLovePasswordActivity.this, originalKey, null) != null) {
                    Bitmap loveImage = decodeBase64Bitmap(PrefUtil.getString(DesignLovePasswordActivity.this, originalKey, null));
                    // Masks with the selectedShape field rather than the stored preference; both
                    // were set to the same id just before the task started.
                    Bitmap processedImage = applyLoveShape (loveImage, selectedShape);
                    String processedKey = "set_love_code_" + i;
                    PrefUtil.putString(DesignLovePasswordActivity.this, processedKey, encodeBitmapToBase64(processedImage));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            refreshCodeImages();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
