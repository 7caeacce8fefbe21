/*
 * Lets the user pick a photo, crop it to 3:4 and clip it to a chosen shape, keeping the results in
 * preferences for the photo-grid passcode screen. Tapping the passcode view requests storage
 * permission, and a grant with code 200 opens the gallery picker. The picked image is copied into
 * tempFile and passed to CropImage, and the cropped bitmap is stored both unmasked under
 * "set_code_ori_" and masked under "set_code_". The shape adapter sets selectedShape and
 * "set_code_shape", then ApplyShapeTask re-masks the stored original off the UI thread and
 * refreshes the view. The done and edit buttons act only once an original image has been stored.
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
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

public class DesignGridPhotoPasswordActivity extends BasePermissionActivity {
    ImageView backButton;
    ImageView doneButton, editButton, shapeDoneButton;
    LinearLayout passcodeView;
    /**
     * Shape drawable id chosen in the adapter and read by ApplyShapeTask; it stays zero until a
     * shape is tapped, and the adapter sets it before starting the task.
     */
    int selectedShape = 0;
    RelativeLayout shapeLayout, editLayout;
    /**
     * Holds the latest dialog from showProgressDialog; each call replaces it, and ApplyShapeTask
     * dismisses whichever one is current.
     */
    Dialog progressDialog;

    /**
     * Fixed scratch file in the app's files directory, set in onCreate; each pick overwrites it,
     * its path goes to the cropper, and the crop result is read back from it.
     */
    private File tempFile;

    /**
     * Inverse of bitmapToBase64: turns Base64 text into bytes and then into a Bitmap;
     * BitmapFactory returns null when the bytes are not a decodable image.
     */
    public static Bitmap base64ToBitmap(String image) {
        byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    public static String bitmapToBase64(Bitmap image) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect, and the transparency left by the
        // shape mask survives in the stored string.
        image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        String tmp = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        Log.d("Image Log:", tmp);
        return tmp;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
     * caller keeps ownership, as the try-with-resources in onActivityResult does.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Request code 0 sends the picked image to the first case of onActivityResult.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void launchCropper() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", tempFile.getPath());
        intent.putExtra("scale", true);
        // The 3 and 4 aspect extras match the 1.333 height ratio the passcode view keeps; request
        // code 3 routes the crop result to onActivityResult.
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        startActivityForResult(intent, 3);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Builds a borderless, titleless dialog with a DoubleBounce spinner; any exception is only
     * logged, and no dialog is shown then.
     */
    private void showProgressDialog() {
        try {
            progressDialog = new Dialog(this, R.style.Dialog_No_Border);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dlg_progress);
            ProgressBar mProgressBar = (ProgressBar) progressDialog.findViewById(R.id.progressPasscode);
            DoubleBounce indeterminateDrawable = new DoubleBounce();
            mProgressBar.setIndeterminateDrawable(indeterminateDrawable);
            progressDialog.show();
        } catch (Exception ex) {
            Log.e("Tag", "" + ex);
        }
    }

    // Cuts the image to the given shape drawable and lays it over a white background of that shape.
    public Bitmap applyShapeMask(Bitmap source, int shapeId) {
        Bitmap shape = BitmapFactory.decodeResource(getResources(), shapeId);
        Bitmap resultBitmap = Bitmap.createBitmap(shape.getWidth(), shape.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap scaledSource;
        // The source is stretched to exactly the shape's size without filtering, so a 600x800 crop
        // on a 300x400 shape is halved on each side.
        scaledSource = Bitmap.createScaledBitmap(source, shape.getWidth(), shape.getHeight(), false);

        Canvas tempCanvas = new Canvas(resultBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the pixels already drawn and scales their alpha by the alpha of what is
        // drawn next, so after the second draw only the photo inside the shape's opaque area
        // remains.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        tempCanvas.drawBitmap(scaledSource, 0, 0, null);
        tempCanvas.drawBitmap(shape, 0, 0, paint);

        // With both offsets zero, imgWithOutline and every bitmap built from it have exactly the
        // shape's dimensions.
        int height = 0;
        int width = 0;
        Bitmap imgWithOutline = Bitmap.createBitmap(width + resultBitmap.getWidth(), height + resultBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Bitmap whiteBox = Bitmap.createBitmap(imgWithOutline.getWidth(), imgWithOutline.getHeight(), Bitmap.Config.ARGB_8888);
        whiteBox.eraseColor(Color.WHITE);

        // Drawing the white box and then the shape with the same DST_IN paint leaves white only
        // inside the shape's outline in dest.
        Bitmap dest = Bitmap.createBitmap(whiteBox.getWidth(), whiteBox.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas comboCanvas = new Canvas(dest);

        comboCanvas.drawBitmap(whiteBox, 0f, 0f, null);

        Bitmap b = Bitmap.createScaledBitmap(shape, whiteBox.getWidth(), whiteBox.getHeight(), false);
        comboCanvas.drawBitmap(b, 0f, 0f, paint);
        paint.setXfermode(null);

        Canvas finalCanvas = new Canvas(imgWithOutline);
        // The white shape goes underneath and the masked photo on top, so translucent photo pixels
        // inside the shape show white while the area outside stays transparent.
        finalCanvas.drawBitmap(dest, 0, 0, null);
        finalCanvas.drawBitmap(resultBitmap, 0, 0, null);

        return imgWithOutline;
    }

    @Override
    public void onPermissionGranted(int requestCode)
    {
        // Only request code 200 opens the picker; any other granted code does nothing.
        switch (requestCode)
        {
            case 200:
                pickImage();
                break;
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {

    }

    /**
     * With a masked image under "set_code_", it is decoded and run through applyShapeMask again
     * with the saved shape, defaulting to the square grid shape. Without one, the saved shape
     * drawable itself is shown, or the add-image icon when no shape was saved either.
     */
    public void refreshPasscodeBackground() {
        if (PrefUtil.getValue(this, "set_code_", null) != null) {
            BitmapDrawable d = new BitmapDrawable(getResources(),
                    applyShapeMask(base64ToBitmap(PrefUtil.getValue(this, "set_code_", null)), PrefUtil.getValue(this, "set_code_shape", R.drawable.shape_photo_grid_square)));
            passcodeView.setBackground(d);
        } else {
            passcodeView.setBackgroundResource(PrefUtil.getValue(this, "set_code_shape", R.drawable.ic_add_grid_style));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results return early and skip the super call at the end.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case 0:
                try (InputStream imageStream = getContentResolver().openInputStream(intent.getData());
                     FileOutputStream out = new FileOutputStream(tempFile)) {
                    // The picked content is copied into tempFile so the cropper gets a plain file
                    // path. Both streams are closed, whether or not the copy succeeds. On any
                    // failure the error is logged and the cropper is not launched.
                    copyStream(imageStream, out);
                    launchCropper();
                } catch (Exception e) {
                    Log.e("Tag", "Error while creating temp file", e);
                }
                break;
            case 3:
                // The returned path is only checked for null, which also returns before the super
                // call; the bitmap itself is read from tempFile.
                String path = intent.getStringExtra("image-path");
                if (path == null)
                    return;
                Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getPath());
                try {
                    // The unmasked crop is saved first so later shape changes can re-mask from it;
                    // its presence also enables the done and edit buttons.
                    PrefUtil.putValue(this, "set_code_ori_", bitmapToBase64(bitmap));
                    BitmapDrawable d = new BitmapDrawable(getResources(),
                            applyShapeMask(bitmap, PrefUtil.getValue(this, "set_code_shape", R.drawable.shape_photo_grid_square)));
                    passcodeView.setBackground(d);
                    // The mask is computed a second time for the stored copy; an exception or
                    // OutOfMemoryError here is printed and leaves whatever was already saved.
                    PrefUtil.putValue(this, "set_code_", bitmapToBase64(applyShapeMask(bitmap, PrefUtil.getValue(this, "set_code_shape", R.drawable.shape_photo_grid_square))));

                } catch (Exception | OutOfMemoryError ex) {
                    ex.printStackTrace();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design_gridphoto_password);

        // Set before any click handler exists, so pickImage and the result handler always find a
        // file path.
        tempFile = new File(getFilesDir(), "temp_photo.jpg");

        backButton = (ImageView) findViewById(R.id.imgBack);
        doneButton = (ImageView) findViewById(R.id.imgPinDone);
        editButton = (ImageView) findViewById(R.id.imgPinEdit);
        shapeDoneButton = (ImageView) findViewById(R.id.imgPinShapeDone);
        passcodeView = (LinearLayout) findViewById(R.id.linPasscodeView);
        shapeLayout = (RelativeLayout) findViewById(R.id.relViewPinShape);
        editLayout = (RelativeLayout) findViewById(R.id.relViewPinEdit);

        RecyclerView shapeRecycler = (RecyclerView) findViewById(R.id.rcyviewPinShape);
        LinearLayoutManager shapeLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,
                false);
        shapeRecycler.setLayoutManager(shapeLayoutManager);
        // Row count comes from AppConfig.photoShapes, while a tap selects from
        // AppConfig.photoGridShapes at the same index.
        DesignGridShapeAdapter shapeAdapter = new DesignGridShapeAdapter(this, AppConfig.photoShapes);
        shapeRecycler.setAdapter(shapeAdapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving for the passcode screen needs a stored original image; finish keeps back
                // navigation from returning here.
                if (PrefUtil.getValue(DesignGridPhotoPasswordActivity.this, "set_code_ori_", null) != null) {
                    Intent intent = new Intent(getApplicationContext(), PasswordGridPhotoActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    finish();
                } else {
                    Toast.makeText(DesignGridPhotoPasswordActivity.this, "Need to add image first!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        shapeDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This listener and the edit listener below swap the shape and edit panels, so
                // only one is visible after either tap.
                shapeLayout.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PrefUtil.getValue(DesignGridPhotoPasswordActivity.this, "set_code_ori_", null) != null) {
                    shapeLayout.setVisibility(View.VISIBLE);
                    editLayout.setVisibility(View.GONE);
                } else {
                    Toast.makeText(DesignGridPhotoPasswordActivity.this, "Need to add image first!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Keeps the passcode view at a 3:4 aspect ratio.
        passcodeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For a width of 900 px the height becomes (int) 1199.7 = 1199; the listener stays
                // registered, so this runs on every layout pass.
                passcodeView.getLayoutParams().height = (int) (passcodeView.getMeasuredWidth() * 1.333);
            }
        });

        passcodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is opened from onPermissionGranted, not here.
                requestStoragePermissions();
            }
        });

        // Restores the saved image or shape as soon as the views are bound.
        refreshPasscodeBackground();
    }

    /**
     * Runs the masking off the UI thread: onPreExecute shows the dialog, doInBackground re-masks
     * and stores, and onPostExecute refreshes and dismisses, in that order.
     */
    private class ApplyShapeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (PrefUtil.getValue(DesignGridPhotoPasswordActivity.this, "set_code_ori_", null) != null) {

                // Starts from the unmasked original, so switching shapes never stacks masks, and
                // uses the selectedShape the adapter set before execute.
                Bitmap img = applyShapeMask(base64ToBitmap(PrefUtil.getValue(DesignGridPhotoPasswordActivity.this, "set_code_ori_", null)), selectedShape);
                PrefUtil.putValue(DesignGridPhotoPasswordActivity.this, "set_code_", bitmapToBase64(img));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);
            refreshPasscodeBackground();
            // isShowing keeps a dialog that is already closed from being dismissed again.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }
    }

    public class DesignGridShapeAdapter extends RecyclerView.Adapter<DesignGridPhotoPasswordActivity.DesignGridShapeAdapter.DesignGridShapeViewHolder> {
        private Context context;
        private Integer[] shapeIds;

        public DesignGridShapeAdapter(Context context, Integer[] shapeIds) {
            this.context = context;
            this.shapeIds = shapeIds;
        }

        @Override
        public int getItemCount() {
            return shapeIds.length;
        }

        @Override
        public DesignGridShapeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return inflateViewHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(DesignGridShapeViewHolder viewHolder, int position) {
            bindShape(viewHolder, position);
        }

        /**
         * Icons come from AppConfig.photoShapes, but the applied mask comes from
         * AppConfig.photoGridShapes[position], so the second array needs at least as many entries
         * as the first.
         */
        public void bindShape(DesignGridShapeViewHolder holder, final int position) {
            holder.shapeImage.setImageResource(AppConfig.photoShapes[position]);
            holder.shapeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedShape = AppConfig.photoGridShapes[position];
                    // Tapping the shape already saved does nothing. Otherwise the new id is saved
                    // before the task runs, so the refresh at its end reads the new shape.
                    if (PrefUtil.getValue(DesignGridPhotoPasswordActivity.this, "set_code_shape", R.drawable.shape_photo_grid_square) != selectedShape) {
                        try {
                            PrefUtil.putValue(DesignGridPhotoPasswordActivity.this, "set_code_shape", selectedShape);
                            new DesignGridPhotoPasswordActivity.ApplyShapeTask().execute();
                        } catch (Exception | OutOfMemoryError ex) {
                        }
                    }
                }
            });

        }

        /**
         * Rows are inflated from the shared pattern-shape row layout without attaching to the
         * parent, which RecyclerView does itself.
         */
        public DesignGridShapeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_pattern_shape_recycleview,
                    parent, false);
            DesignGridPhotoPasswordActivity.DesignGridShapeAdapter.DesignGridShapeViewHolder viewHolder = new DesignGridPhotoPasswordActivity.DesignGridShapeAdapter.DesignGridShapeViewHolder(view);

            return viewHolder;
        }

        public class DesignGridShapeViewHolder extends RecyclerView.ViewHolder {
            public ImageView shapeImage;

            public DesignGridShapeViewHolder(View itemView) {
                super(itemView);
                shapeImage = (ImageView) itemView.findViewById(R.id.imgViewPatternShape);
            }
        }
    }


}
