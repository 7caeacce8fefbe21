/*
 * Lets the user build two photo tiles, a normal one and a light one, from a picked and cropped
 * photo cut to a chosen shape, and saves each one as a Base64 PNG string in preferences. A tile
 * tap or an edit button sets selectedView and the three preference keys (original, shaped, shape),
 * and every later step reads them, so one of those must run before a pick or a shape tap. A tile
 * tap asks for storage permission. A grant with code 200 opens the picker, the result is copied to
 * tempFile and cropped, then it is masked by applyShapeMask and saved. Tapping a shape stores its
 * resource and re-masks the stored original on a background task, and Done moves on only once both
 * shaped images exist.
 */
package com.privolor.photo.lock.activity;

import android.app.Activity;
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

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

public class DesignPhotoPatternPasswordActivity extends BasePermissionActivity {
    public final String tempFileName = "temp_photo.jpg";
    /**
     * Both request codes are final ints with constant initializers, which makes them constant
     * variables and lets onActivityResult use them as case labels.
     */
    public final int pickRequestCode = 0;
    public final int cropRequestCode = 3;
    public final String logTag = "Tag";
    /**
     * Set in onCreate. It holds the picked image between the picker and the crop and is read back
     * once the crop returns.
     */
    private File tempFile;
    ImageView backButton, doneButton, editNormalButton, editLightButton, shapeDoneButton;
    RelativeLayout shapeLayout;
    private LinearLayout editLayout;
    private ImageView normalPatternView, lightPatternView;
    /**
     * selectedView is the tile that receives results. The three keys name its preference entries,
     * and all four stay null until onCodeClick or an edit button sets them.
     */
    ImageView selectedView = null;
    String originalKey = null;
    String shapedKey = null;
    String shapeKey = null;
    /**
     * Written by a shape tap just before ApplyShapeTask reads it, and 0 until then.
     */
    int selectedShapeRes = 0;
    /**
     * A new dialog is built on each showProgressDialog call. ApplyShapeTask.onPostExecute
     * dismisses it.
     */
    Dialog progressDialog;
    /**
     * Reverses encodeBitmapToBase64. BitmapFactory returns null when the bytes are not a decodable
     * image.
     */
    public static Bitmap decodeBase64Bitmap(String base64Bitmap) {
        byte[] imageBytes = Base64.decode(base64Bitmap, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }
    /**
     * PNG is lossless, so the quality argument of 100 has no effect. The DEFAULT flag inserts line
     * breaks, which decoding with DEFAULT accepts, and the whole string is written to the debug
     * log.
     */
    public static String encodeBitmapToBase64(Bitmap imageBitmap) {
        ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteOS);
        String result = Base64.encodeToString(byteOS.toByteArray(), Base64.DEFAULT);
        Log.d("Image Log:", result);
        return result;
    }
    /**
     * Copies in 1024-byte chunks until read returns -1. Writing only len bytes keeps stale bytes
     * from a short final read out of the output, and neither stream is closed here, so the caller
     * closes both.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) != -1)
            outputStream.write(buf, 0, len);
    }

    /**
     * The chosen image comes back to onActivityResult under pickRequestCode.
     */
    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, pickRequestCode);
    }

    /**
     * Hands the crop screen the tempFile path and a 4:4, that is square, aspect ratio. Its result
     * returns under cropRequestCode.
     */
    private void startCrop() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 4);
        startActivityForResult(intent, cropRequestCode);
    }

    /**
     * Any failure while building the dialog is only logged, so the caller carries on without a
     * spinner.
     */
    private void showProgressDialog() {
        try {
            progressDialog = new Dialog(this, R.style.Dialog_No_Border);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dlg_progress);
            DoubleBounce doubleBounce = new DoubleBounce();
            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressPasscode);
            progressBar.setIndeterminateDrawable(doubleBounce);
            progressDialog.show();
        } catch (Exception e) {
            Log.e("Tag", "" + e);
        }
    }

    /**
     * Returns a bitmap the size of the mask resource. The photo is stretched to that size without
     * keeping its ratio, so a 1200x900 photo with a 300x300 mask becomes 300x300, shrunk 4x across
     * and 3x down. Where the mask is opaque the photo shows; elsewhere the result is transparent.
     */
    public Bitmap applyShapeMask(Bitmap originalBitmap, int maskResource)
    {
        //Create mask
        Bitmap mask = BitmapFactory.decodeResource (getResources (), maskResource);
        Bitmap finalImage = Bitmap.createBitmap (mask.getWidth (), mask.getHeight (), Bitmap.Config.ARGB_8888);
        Bitmap sized = Bitmap.
                createScaledBitmap(originalBitmap, mask.getWidth (), mask.getHeight (), false);
        Canvas canvas = new Canvas (finalImage);
        Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
        // With DST_IN, drawing the mask keeps the photo already on the canvas only where the mask
        // has alpha. That is why the photo is drawn first and the mask second.
        paint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.DST_IN));
        canvas.drawBitmap (sized, 0, 0, null);
        canvas.drawBitmap (mask, 0, 0, paint);

        //white backing in the mask's shape, drawn under the masked image
        Bitmap newBitmap = Bitmap.createBitmap(finalImage.getWidth(), finalImage.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap borderedBitmap = Bitmap.createBitmap(newBitmap.getWidth(), newBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // A plain white layer of the same size, which the next steps trim to the mask's outline.
        borderedBitmap.eraseColor(Color.WHITE);
        Bitmap bitmapWithBorder = Bitmap.createBitmap(borderedBitmap.getWidth(), borderedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas colouredCanvas = new Canvas(bitmapWithBorder);
        colouredCanvas.drawBitmap(borderedBitmap, 0, 0, null);
        // The sizes already equal the mask's, so this copy lines up with the mask pixel for pixel
        // before the same DST_IN paint cuts the white layer to the mask shape.
        Bitmap maskDrawableBitmap = Bitmap.createScaledBitmap (mask, borderedBitmap.getWidth (), borderedBitmap.getHeight (), false);
        colouredCanvas.drawBitmap(maskDrawableBitmap, 0, 0, paint);
        paint.setXfermode(null);

        // The white silhouette goes down first and the masked photo over it, so partly transparent
        // photo pixels inside the shape blend onto white.
        Canvas comboCanvas = new Canvas (newBitmap);
        comboCanvas.drawBitmap (bitmapWithBorder, 0, 0, null);
        comboCanvas.drawBitmap (finalImage, 0, 0, null);
        return newBitmap;
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Only request code 200 opens the picker. Any other granted code does nothing.
        switch (requestCode) {
            case 200:
                pickImage();
                break;
            default:
        }
    }

    /**
     * A denial shows nothing, and the tile keeps its current image.
     */
    @Override
    public void onPermissionDenied(int requestCode) {
    }

    /**
     * Re-masks the slot's stored original photo with selectedShapeRes off the main thread while
     * the spinner is shown.
     */
    private class ApplyShapeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // When no original is stored for this slot, nothing is written, yet onPostExecute
            // still refreshes the tile, so it shows the newly chosen shape resource.
            if (PrefUtil.getString(DesignPhotoPatternPasswordActivity.this,
                    originalKey, null) != null) {
                Bitmap b = applyShapeMask(decodeBase64Bitmap(PrefUtil.getString(
                        DesignPhotoPatternPasswordActivity.this, originalKey, null)), selectedShapeRes);
                PrefUtil.putString(DesignPhotoPatternPasswordActivity.this,
                        shapedKey, encodeBitmapToBase64(b));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, which is where the tile's view may be
            // changed.
            restoreSelectedShape();
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    /**
     * Each tile shows its stored shaped photo if there is one. Otherwise it shows its stored shape
     * resource, or photo_shape_1 when none is stored.
     */
    public void restoreShapePreviews() {
        if (PrefUtil.getString(this, "set_pp_normal_shaped", null) != null) {
            normalPatternView.setImageBitmap(decodeBase64Bitmap(
                    PrefUtil.getString(this, "set_pp_normal_shaped", null)));
        } else {
            normalPatternView.setImageResource(
                    PrefUtil.getInt(this, "set_pp_shape_normal", R.drawable.photo_shape_1));
        }
        if (PrefUtil.getString(this, "set_pp_light_shaped", null) != null) {
            lightPatternView.setImageBitmap(decodeBase64Bitmap(
                    PrefUtil.getString(this, "set_pp_light_shaped", null)));
        } else {
            lightPatternView.setImageResource(
                    PrefUtil.getInt(this, "set_pp_shape_light", R.drawable.photo_shape_1));
        }
    }

    /**
     * Does the same as restoreShapePreviews, but only for the tile and keys chosen last.
     */
    public void restoreSelectedShape() {
        if (PrefUtil.getString(this, shapedKey, null) != null) {
            selectedView.setImageBitmap(decodeBase64Bitmap(
                    PrefUtil.getString(this, shapedKey, null)));
        } else {
            selectedView.setImageResource(PrefUtil.getInt(this, shapeKey, R.drawable.photo_shape_1));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results fall through without reaching the super call.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case pickRequestCode:
                    // The picked content Uri is copied into tempFile, and try-with-resources
                    // closes both streams either way. The crop starts only when the copy finished
                    // without an exception.
                    try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                        copyStream(inputStream, fileOutputStream);
                        startCrop();
                    } catch (Exception e) {
                        Log.e(logTag, "Error while creating temp file", e);
                    }
                    break;
                case cropRequestCode:
                    // The returned path is only checked for null. The image itself is always read
                    // from tempFile.
                    String path = data.getStringExtra("image-path");
                    if (path != null) {
                        Bitmap mBitmap = BitmapFactory.decodeFile(tempFile.getPath());
                        try {
                            // The original is saved first so that later shape changes can re-mask
                            // it. It is then masked with the slot's stored shape (photo_shape_1 by
                            // default), shown and saved. An exception or OutOfMemoryError is only
                            // printed, and the steps after it are skipped.
                            PrefUtil.putString(DesignPhotoPatternPasswordActivity.this,
                                    originalKey, encodeBitmapToBase64(mBitmap));
                            Bitmap b = applyShapeMask(mBitmap, PrefUtil.getInt(
                                    DesignPhotoPatternPasswordActivity.this, shapeKey, R.drawable.photo_shape_1));
                            selectedView.setImageBitmap(b);
                            PrefUtil.putString(DesignPhotoPatternPasswordActivity.this,
                                    shapedKey, encodeBitmapToBase64(b));
                        } catch (Exception | OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A crop result without a path returns before the super call.
                        return;
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out animation is set after the activity starts finishing.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Dims the tapped tile to half opacity and restores it after 100 ms through a Handler created
     * on the main thread. It points the keys at that tile, and the flow goes on in
     * onPermissionGranted once storage access is granted.
     */
    public void onCodeClick(View view) {
        selectedView = (ImageView) view;
        view.setAlpha(.5f);

        // If the id matches neither tile, selectedView changes but the keys from the previous
        // selection stay.
        switch (view.getId()) {
            case R.id.imgPhotoPatternNormal:
                originalKey = "set_pp_normal_ori";
                shapedKey = "set_pp_normal_shaped";
                shapeKey = "set_pp_shape_normal";
                break;
            case R.id.imgPhotoPatternLight:
                originalKey = "set_pp_light_ori";
                shapedKey = "set_pp_light_shaped";
                shapeKey = "set_pp_shape_light";
                break;
        }
        requestStoragePermissions();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                view.setAlpha(1);
            }
        }, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design_photo_pattern_password);

        // The file sits in the app's own files dir, out of other apps' reach. One name is reused,
        // so every pick overwrites it.
        tempFile = new File(getFilesDir(), tempFileName);

        normalPatternView = (ImageView) findViewById(R.id.imgPhotoPatternNormal);
        lightPatternView = (ImageView) findViewById(R.id.imgPhotoPatternLight);
        backButton = (ImageView) findViewById(R.id.imgBack);
        doneButton = (ImageView) findViewById(R.id.imgPPDone);
        editNormalButton = (ImageView) findViewById(R.id.imgPPEditNormal);
        editLightButton = (ImageView) findViewById(R.id.imgPPEditLight);
        shapeDoneButton = (ImageView) findViewById(R.id.imgPPShapeDone);
        editLayout = (LinearLayout) findViewById(R.id.linViewPPEdit);
        shapeLayout = (RelativeLayout) findViewById(R.id.relViewPPShape);

        RecyclerView photoShapeView = (RecyclerView) findViewById(R.id.rcyviewPPShape);
        photoShapeView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The adapter gets AppConfig.selectedPhotoShapes, and bindShape reads that same static
        // array, so the item count and the bound shapes agree.
        ShapeAdapter adapter = new ShapeAdapter(this, AppConfig.selectedPhotoShapes);
        photoShapeView.setAdapter(adapter);

        // Runs after the views are found and before any listener can change the keys.
        restoreShapePreviews();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both slots must have a shaped photo saved before moving on to the next screen.
                if (PrefUtil.getString(DesignPhotoPatternPasswordActivity.this,
                        "set_pp_normal_shaped", null) != null &&
                        PrefUtil.getString(DesignPhotoPatternPasswordActivity.this,
                        "set_pp_light_shaped", null) != null) {
                    Intent passwordIntent = new Intent(getApplicationContext(),
                            PasswordPhotoPatternActivity.class);
                    startActivity(passwordIntent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    finish();
                } else {
                    Toast.makeText(DesignPhotoPatternPasswordActivity.this,
                            "Need to add images first!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Closes the shape panel and brings back the edit row.
        shapeDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shapeLayout.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);
            }
        });

        // Opens the shape panel and points selectedView and the keys at the normal tile, so a
        // shape tap applies to that slot.
        editNormalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shapeLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                selectedView = normalPatternView;
                originalKey = "set_pp_normal_ori";
                shapedKey = "set_pp_normal_shaped";
                shapeKey = "set_pp_shape_normal";
            }
        });

        // Does the same as the normal edit button, for the light tile.
        editLightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shapeLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                selectedView = lightPatternView;
                originalKey = "set_pp_light_ori";
                shapedKey = "set_pp_light_shaped";
                shapeKey = "set_pp_shape_light";
            }
        });
    }

    /**
     * Shows one tappable row for each shape drawable resource.
     */
    public class ShapeAdapter extends RecyclerView.Adapter {
        private Context context;
        private Integer[] shapes;

        public class ShapeViewHolder extends RecyclerView.ViewHolder {
            public ImageView shapeImage;

            public ShapeViewHolder(View v) {
                super(v);
                shapeImage = (ImageView) v.findViewById(R.id.imgViewPatternShape);
            }
        }

        public ShapeAdapter(Context context, Integer[] shapes) {
            this.context = context;
            this.shapes = shapes;
        }

        @Override
        public int getItemCount() {
            return shapes.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindShape((ShapeViewHolder) holder, position);
        }

        /**
         * A tap saves the shape and starts re-masking only if it differs from the slot's stored
         * shape. The comparison defaults to photo_shape_0, so with nothing stored, any shape other
         * than photo_shape_0 counts as new. The catch covers only the save and the task launch,
         * not the background work.
         */
        public void bindShape(ShapeViewHolder shapeHolder, final int position) {
            shapeHolder.shapeImage.setImageResource(AppConfig.selectedPhotoShapes[position]);
            shapeHolder.shapeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedShapeRes = AppConfig.selectedPhotoShapes[position];
                    if (PrefUtil.getInt(DesignPhotoPatternPasswordActivity.this, shapeKey,
                            R.drawable.photo_shape_0) != selectedShapeRes) {
                        try {
                            PrefUtil.putInt(DesignPhotoPatternPasswordActivity.this, shapeKey,
                                    selectedShapeRes);
                            new ApplyShapeTask().execute();
                        } catch (Exception | OutOfMemoryError e) {

                        }
                    }
                }
            });
        }

        /**
         * Passing false for attachToRoot leaves attaching the row to RecyclerView itself.
         */
        public ShapeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.row_pattern_shape_recycleview,
                    parent, false);

            return new ShapeViewHolder(v);
        }
    }
}
