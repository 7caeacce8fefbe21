/*
 * Lets the user build a photo passcode from nine cells, each showing a photo cut to a chosen
 * shape. Tapping a cell records its ImageView and two preference keys, then asks for storage
 * permission. Once permission is granted the gallery opens, the picked image is copied to a temp
 * file and cropped square, and the result is stored twice as base64 PNG: raw under the "_ori_" key
 * and masked under the plain key. Choosing a shape saves its drawable id and runs a background
 * task that re-masks every stored original, then reloads the grid. The selected* fields carry
 * state from onCodeClick to onActivityResult, so a crop result is stored for whichever cell was
 * tapped last.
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
import android.os.Bundle;
import android.os.Environment;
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

public class DesignPPasscodePasswordActivity extends BasePermissionActivity {

    ImageView backImage, passcodeDoneImage,  editImage, shapeDoneImage;
    RelativeLayout editPanel, shapePanel;
    Dialog progressDialog;

    RelativeLayout passcodeView;
    RelativeLayout codeLayout0, codeLayout1, codeLayout2, codeLayout3, codeLayout4, codeLayout5,
            codeLayout6, codeLayout7, codeLayout8;
    /**
     * Set by onCodeClick and read in the CROPPED_PHOTO branch of onActivityResult, so a cell must
     * be tapped before a crop result arrives; both keys are null until then.
     */
    ImageView selectedCodeImage = null;
    String selectedKey = null, selectedOriginalKey = null;
    /**
     * Drawable id of the shape last tapped in the shape list; it stays 0 until a tap, and
     * PasscodeShapeTask reads it on its worker thread.
     */
    int selectedShapeId = 0;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int PICK_FROM_GALLERY = 0;
    private static final int CROPPED_PHOTO = 3;

    /**
     * Created in onCreate inside the app's files directory; the picked image is written here, its
     * path is handed to the cropper, and the cropped result is decoded back from the same path.
     */
    private File tempPhotoFile;



    /**
     * Inverse of encodeImage: turns the Base64 text back into bytes and lets BitmapFactory decode
     * them, which yields null when the bytes are not an image.
     */
    public static Bitmap decodeImage(String data) {
        byte[] b = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * Produces the string form stored in preferences; PNG is lossless, so the quality argument of
     * 100 has no effect, and the whole encoded string is also written to the debug log.
     */
    public static String encodeImage(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        Log.d("Image Log:", encodedImage);
        return encodedImage;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only bytesRead each time so the
     * last short chunk is not padded; neither stream is closed here, which is left to the caller.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * The chosen image comes back to onActivityResult under PICK_FROM_GALLERY.
     */
    private void openImagePicker() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, PICK_FROM_GALLERY);
    }

    /**
     * Hands the cropper the temp file path with a 4:4, that is square, aspect; the CROPPED_PHOTO
     * result is then read from that same path.
     */
    private void openCropper() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempPhotoFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 4);

        startActivityForResult(intent, CROPPED_PHOTO);
    }

    // Re-applies the selected shape to every stored original passcode photo
    private class PasscodeShapeTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the UI thread before doInBackground, so the progress dialog is showing before
         * any re-masking starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // One pass per cell; cells with no stored original are skipped and keep the plain
            // shape placeholder that loadCodeImages draws.
            for (int i = 0; i < AppConfig.imgPPasscodeIds.length; i++) {
                if (PrefUtil.get(DesignPPasscodePasswordActivity.this, "set_ppasscode_ori_" + i, null) != null) {
                    Bitmap oriBitmap = decodeImage(PrefUtil.get(DesignPPasscodePasswordActivity.this, "set_ppasscode_ori_" + i, null));
                    Bitmap bitmapWithShape = applyShape(oriBitmap, selectedShapeId);
                    // Only the shaped key is overwritten and the original is left alone, so later
                    // shape changes always start from the unmasked photo.
                    PrefUtil.put(DesignPPasscodePasswordActivity.this, "set_ppasscode_" + i, encodeImage(bitmapWithShape));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Back on the UI thread, the grid is redrawn from the keys just rewritten.
            loadCodeImages();

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

    /**
     * Builds a new borderless, untitled dialog on each call with a DoubleBounce spinner as the
     * progress drawable; any exception is only logged, leaving progressDialog as it was.
     */
    private void showProgressDialog() {
        try {
            progressDialog = new Dialog(this, R.style.Dialog_No_Border);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dlg_progress);
            ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressPasscode);
            DoubleBounce doubleBounce = new DoubleBounce();
            progressBar.setIndeterminateDrawable(doubleBounce);
            progressDialog.show();
        } catch (Exception e) {
            Log.e("Tag", e + "");
        }

    }

    // Masks the photo with the shape drawable and draws it over a white copy of the shape
    public Bitmap applyShape(Bitmap originalBitmap, int shapeId) {
        // The shape drawable's decoded size fixes the size of every bitmap below and of the
        // returned result.
        Bitmap shapeBitmap = BitmapFactory.decodeResource(getResources(), shapeId);

        Bitmap dstBitmap = Bitmap.createBitmap(shapeBitmap.getWidth(), shapeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // The photo is stretched without filtering to the shape's size, so its aspect ratio is not
        // kept.
        Bitmap myBitmap = Bitmap.createScaledBitmap(originalBitmap, shapeBitmap.getWidth(), shapeBitmap.getHeight(), false);
        Canvas dstBitmapCanvas = new Canvas(dstBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the photo pixels only where the shape is opaque, scaling their alpha by the
        // shape's alpha: a shape pixel of alpha 0 clears the photo pixel, alpha 255 keeps it
        // unchanged.
        PorterDuffXfermode mMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        paint.setXfermode(mMode);
        dstBitmapCanvas.drawBitmap(myBitmap, 0, 0, null);
        dstBitmapCanvas.drawBitmap(shapeBitmap, 0, 0, paint);


        Bitmap borderBitmap = Bitmap.createBitmap(dstBitmap.getWidth(), dstBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Applying the same DST_IN paint to an all-white bitmap turns it into a white silhouette
        // of the shape.
        Bitmap whiteBox = Bitmap.createBitmap(borderBitmap.getWidth(), borderBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        whiteBox.eraseColor(Color.WHITE);

        Bitmap borderedShape = Bitmap.createBitmap(whiteBox.getWidth(), whiteBox.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas silhouetteCanvas = new Canvas(borderedShape);
        silhouetteCanvas.drawBitmap(whiteBox, 0, 0, null);
        silhouetteCanvas.drawBitmap(Bitmap.createScaledBitmap(shapeBitmap, whiteBox.getWidth(), whiteBox.getHeight(), false), 0, 0, paint);

        paint.setXfermode(null);

        Canvas comboCanvas = new Canvas(borderBitmap);
        // The white silhouette goes down first and the masked photo on top, so any translucent
        // photo pixels inside the shape show white behind them rather than what lies under the
        // view.
        comboCanvas.drawBitmap(borderedShape, 0f, 0f, null);

        comboCanvas.drawBitmap(dstBitmap, 0, 0, null);

        return borderBitmap;
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        switch (requestCode) {
            case 200:
                openImagePicker();
                break;
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
    }

    /**
     * For each cell index i, shows the shaped photo stored under "set_ppasscode_" + i, or, when
     * none is stored, the saved shape drawable itself (photo_shape_1 when no shape was ever
     * saved).
     */
    public void loadCodeImages() {

        for (int i = 0; i < AppConfig.imgPPasscodeIds.length; i++) {
            ImageView imgPPasscode = (ImageView) findViewById(AppConfig.imgPPasscodeIds[i]);

            if (PrefUtil.get(DesignPPasscodePasswordActivity.this, "set_ppasscode_" + i, null) != null) {
                imgPPasscode.setImageBitmap(decodeImage(PrefUtil.get(DesignPPasscodePasswordActivity.this, "set_ppasscode_" + i, null)));
            }
            else {
                imgPPasscode.setImageResource(PrefUtil.get(this, "set_ppasscode_shape", R.drawable.photo_shape_1));
            }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and super is then not called.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_GALLERY:

                    // Both streams close when this block ends; openCropper only starts the
                    // activity, so the cropper runs after the copy is complete. A failed open or
                    // copy is only logged and the cropper is not started.
                    try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(tempPhotoFile)) {
                        copyStream(inputStream, fileOutputStream);
                        openCropper();
                    } catch (Exception e) {
                        Log.e("Tag", "Error while creating temp file", e);
                    }
                    break;

                case CROPPED_PHOTO:

                    // A null "image-path" extra ends handling at once, without calling super.
                    if (data.getStringExtra("image-path") != null) {

                        Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoFile.getPath());

                        try {
                            // The raw photo is saved before the shaped one so a later shape change
                            // can regenerate from it; if masking or encoding then fails, even with
                            // OutOfMemoryError, the original stays saved while the shaped key
                            // keeps its old value.
                            PrefUtil.put(this, selectedOriginalKey, encodeImage(bitmap));
                            selectedCodeImage.setImageBitmap(applyShape(bitmap, PrefUtil.get(this, "set_ppasscode_shape", R.drawable.photo_shape_1)));
                            String encodedImage = encodeImage(applyShape(bitmap, PrefUtil.get(this, "set_ppasscode_shape", R.drawable.photo_shape_1)));
                            PrefUtil.put(this, selectedKey, encodedImage);

                        } catch (Exception | OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    } else {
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
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Dims the tapped cell to half alpha and restores it 100 ms later via a main-thread Handler;
     * an id that matches no case leaves the previous selection in place.
     */
    public void onCodeClick(final View view) {
        view.setAlpha(0.5f);

        switch (view.getId()) {
            case R.id.relCode_0:
                selectedCodeImage = (ImageView) findViewById(R.id.imgPPasscode_0);
                selectedKey = "set_ppasscode_0";
                selectedOriginalKey = "set_ppasscode_ori_0";
                break;
            case R.id.relCode_1:
                selectedCodeImage = (ImageView) findViewById(R.id.imgPPasscode_1);
                selectedKey = "set_ppasscode_1";
                selectedOriginalKey = "set_ppasscode_ori_1";
                break;
            case R.id.relCode_2:
                selectedCodeImage = (ImageView) findViewById(R.id.imgPPasscode_2);
                selectedKey = "set_ppasscode_2";
                selectedOriginalKey = "set_ppasscode_ori_2";
                break;
            case R.id.relCode_3:
                selectedCodeImage = (ImageView) findViewById(R.id.imgPPasscode_3);
                selectedKey = "set_ppasscode_3";
                selectedOriginalKey = "set_ppasscode_ori_3";
                break;
            case R.id.relCode_4:
                selectedCodeImage = (ImageView) findViewById(R.id.imgPPasscode_4);
                selectedKey = "set_ppasscode_4";
                selectedOriginalKey = "set_ppasscode_ori_4";
                break;
            case R.id.relCode_5:
                selectedCodeImage = (ImageView) findViewById(R.id.imgPPasscode_5);
                selectedKey = "set_ppasscode_5";
                selectedOriginalKey = "set_ppasscode_ori_5";
                break;
            case R.id.relCode_6:
                selectedCodeImage = (ImageView) findViewById(R.id.imgPPasscode_6);
                selectedKey = "set_ppasscode_6";
                selectedOriginalKey = "set_ppasscode_ori_6";
                break;
            case R.id.relCode_7:
                selectedCodeImage = (ImageView) findViewById(R.id.imgPPasscode_7);
                selectedKey = "set_ppasscode_7";
                selectedOriginalKey = "set_ppasscode_ori_7";
                break;
            case R.id.relCode_8:
                selectedCodeImage = (ImageView) findViewById(R.id.imgPPasscode_8);
                selectedKey = "set_ppasscode_8";
                selectedOriginalKey = "set_ppasscode_ori_8";
                break;
        }

        // The permission result leads to onPermissionGranted, which opens the picker for the cell
        // selected above.
        requestStoragePermissions();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);
            }
        }, 100);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design_ppasscode_password);

        backImage = (ImageView) findViewById(R.id.imgBack);
        passcodeDoneImage = (ImageView) findViewById(R.id.imgPPasscodeDone);
        editImage = (ImageView) findViewById(R.id.imgPPasscodeEdit);
        shapeDoneImage = (ImageView) findViewById(R.id.imgPPasscodeShapeDone);

        editPanel = (RelativeLayout) findViewById(R.id.relViewPPasscodeEdit);
        shapePanel = (RelativeLayout) findViewById(R.id.relViewPPasscodeShape);

        RecyclerView shapeRecyclerView = (RecyclerView) findViewById(R.id.rcyviewPPasscodeShape);

        passcodeView = (RelativeLayout) findViewById(R.id.relPasscodeView);
        codeLayout0 = (RelativeLayout) findViewById(R.id.relCode_0);
        codeLayout1 = (RelativeLayout) findViewById(R.id.relCode_1);
        codeLayout2 = (RelativeLayout) findViewById(R.id.relCode_2);
        codeLayout3 = (RelativeLayout) findViewById(R.id.relCode_3);
        codeLayout4 = (RelativeLayout) findViewById(R.id.relCode_4);
        codeLayout5 = (RelativeLayout) findViewById(R.id.relCode_5);
        codeLayout6 = (RelativeLayout) findViewById(R.id.relCode_6);
        codeLayout7 = (RelativeLayout) findViewById(R.id.relCode_7);
        codeLayout8 = (RelativeLayout) findViewById(R.id.relCode_8);

        LinearLayoutManager shapeLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        shapeRecyclerView.setLayoutManager(shapeLayoutManager);
        // Built from the same AppConfig.selectedPhotoShapes array that bindShape indexes, so item
        // count and drawn shapes match.
        DesignPPasscodePasswordActivity.PasscodeShapeAdapter shapeAdapter = new DesignPPasscodePasswordActivity.PasscodeShapeAdapter(this, AppConfig.selectedPhotoShapes);
        shapeRecyclerView.setAdapter(shapeAdapter);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Moves on to PasswordPPasscodeActivity and finishes this screen so back does not return
        // here.
        passcodeDoneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), PasswordPPasscodeActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                finish();
            }
        });

        shapeDoneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shapePanel.setVisibility(View.GONE);
                editPanel.setVisibility(View.VISIBLE);
            }
        });

        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shapePanel.setVisibility(View.VISIBLE);
                editPanel.setVisibility(View.GONE);
            }
        });

        // Square passcode area: the centre code takes 35% of the width, the others two thirds of that
        ViewTreeObserver vto = passcodeView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Height is set equal to the measured width so the area is square. Example: width
                // 1000 gives a centre cell of (1000 * 3.5) / 10 = 350 and other cells of (350 * 2)
                // / 3 = 233 after integer division.
                passcodeView.getLayoutParams().height = passcodeView.getMeasuredWidth();

                int c0Dimension = (int) ((passcodeView.getMeasuredWidth() * 3.5) / 10);
                ViewGroup.LayoutParams paramsC0 = codeLayout0.getLayoutParams();

                codeLayout0.getLayoutParams().width = c0Dimension;
                paramsC0.height = c0Dimension;

                Log.e("Tag", "width = " + " " + passcodeView.getMeasuredWidth());
                Log.e("Tag", "height = " + " " + passcodeView.getMeasuredHeight());

                int codeDimension = (c0Dimension * 2) / 3;
                codeLayout1.getLayoutParams().height = codeDimension;
                codeLayout2.getLayoutParams().height = codeDimension;
                codeLayout3.getLayoutParams().height = codeDimension;
                codeLayout4.getLayoutParams().height = codeDimension;
                codeLayout5.getLayoutParams().height = codeDimension;
                codeLayout6.getLayoutParams().height = codeDimension;
                codeLayout7.getLayoutParams().height = codeDimension;
                codeLayout8.getLayoutParams().height = codeDimension;

                codeLayout1.getLayoutParams().width = codeDimension;
                codeLayout2.getLayoutParams().width = codeDimension;
                codeLayout3.getLayoutParams().width = codeDimension;
                codeLayout4.getLayoutParams().width = codeDimension;
                codeLayout5.getLayoutParams().width = codeDimension;
                codeLayout6.getLayoutParams().width = codeDimension;
                codeLayout7.getLayoutParams().width = codeDimension;
                codeLayout8.getLayoutParams().width = codeDimension;
            }
        });


        // Cells are filled from saved preferences as soon as the layout is set.
        loadCodeImages();

        // Assigned after loadCodeImages, which does not need it; it is needed only once a photo is
        // picked.
        tempPhotoFile = new File(getFilesDir(), "temp_photo.jpg");

    }

    /**
     * The shape list for the photo passcode; tapping an item saves the shape and re-masks all
     * stored photos.
     */
    public class PasscodeShapeAdapter extends RecyclerView.Adapter {

        private Integer[] shapeIds;
        private Context context;

        public PasscodeShapeAdapter(Context context, Integer[] shapes) {
            this.shapeIds = shapes;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return shapeIds.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindShape((PasscodeShapeViewHolder) holder, position);
        }

        public class PasscodeShapeViewHolder extends RecyclerView.ViewHolder {
            public ImageView shapeImage;

            public PasscodeShapeViewHolder(View itemView) {
                super(itemView);
                shapeImage = (ImageView) itemView.findViewById(R.id.imgViewPatternShape);
            }
        }

        public PasscodeShapeAdapter.PasscodeShapeViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.row_pattern_shape_recycleview, parent, false);
            return new PasscodeShapeAdapter.PasscodeShapeViewHolder(view);
        }

        public void bindShape(PasscodeShapeAdapter.PasscodeShapeViewHolder holder, final int position) {

            holder.shapeImage.setImageResource(AppConfig.selectedPhotoShapes[position]);
            holder.shapeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Stored before the comparison so PasscodeShapeTask masks with the tapped
                    // shape.
                    selectedShapeId = AppConfig.selectedPhotoShapes[position];

                    // Tapping the shape already saved does nothing (the comparison uses
                    // photo_shape_0 when none is saved); otherwise the new id is saved before the
                    // task starts, and any exception or OutOfMemoryError here is swallowed.
                    if (PrefUtil.get(DesignPPasscodePasswordActivity.this, "set_ppasscode_shape", R.drawable.photo_shape_0) != selectedShapeId) {
                        try {
                            PrefUtil.put(DesignPPasscodePasswordActivity.this, "set_ppasscode_shape", selectedShapeId);
                            new PasscodeShapeTask().execute();
                        } catch (Exception | OutOfMemoryError e) {

                        }
                    }
                }
            });
        }
    }
}
