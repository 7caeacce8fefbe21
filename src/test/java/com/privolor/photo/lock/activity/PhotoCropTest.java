/*
 * Tests the photo screens that pick a picture, crop it with CropImage and store the result as a
 * preference, read back through LockScreenActivity.decodeBitmap. Most tests start a screen with
 * start(), tap a slot and let TestSupport.pickAndCrop run the pick and the crop. Shaped results
 * are sampled with pixel and transparent at fractions of the image's size. chooseShape opens a
 * screen's shape list and taps one entry, after which the stored mask is checked to have changed
 * while the unmasked original stays stored.
 */
package com.privolor.photo.lock.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;
import com.rey.material.widget.Switch;

import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import static com.privolor.photo.lock.activity.TestSupport.idle;
import static com.privolor.photo.lock.activity.TestSupport.pickAndCrop;
import static com.privolor.photo.lock.activity.TestSupport.picture;
import static com.privolor.photo.lock.activity.TestSupport.pixel;
import static com.privolor.photo.lock.activity.TestSupport.pref;
import static com.privolor.photo.lock.activity.TestSupport.transparent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The six photo jobs: pick, crop with the real CropImage, store; and the shape pickers that re-mask. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCropTest {
    /**
     * 400 by 300 red, wider than tall, so each crop aspect below is limited by one side; every
     * crop in these tests starts from it.
     */
    private static final Bitmap PHOTO = picture(400, 300, Color.RED);

    @Before
    public void setUp() {
        TestSupport.pauseFrames();
        // External storage is reported mounted and storage permissions are granted so the screens'
        // file steps go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the calling thread, so any saving or masking done in tasks has
        // finished by the time the next line asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static <T extends Activity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    /** Taps the shape at position in the screen's shape list, after opening it with the edit button. */
    private static void chooseShape(Activity activity, int editButton, int list, int position) {
        activity.findViewById(editButton).performClick();
        idle();
        RecyclerView shapes = (RecyclerView) activity.findViewById(list);
        // findViewHolderForAdapterPosition finds only rows that are laid out, so idle() after the
        // edit click comes first.
        shapes.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgViewPatternShape).performClick();
        idle();
    }

    private static Intent cropIntent(File file, int aspectX, int aspectY) throws Exception {
        // Rewrites the file with PHOTO each time, so every crop in a loop starts from the full 400
        // by 300 image.
        FileOutputStream out = new FileOutputStream(file);
        PHOTO.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The path, scale flag and aspect go to CropImage as extras; saving writes the crop back
        // to that same path.
        return new Intent(RuntimeEnvironment.getApplication(), CropImage.class)
                .putExtra("image-path", file.getPath()).putExtra("scale", true)
                .putExtra("aspectX", aspectX).putExtra("aspectY", aspectY);
    }

    @Test
    public void theCropKeepsTheLargestCentredAreaOfTheAspect() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crop.jpg");
        // Each row is aspectX, aspectY, expected width, expected height, the largest centred area
        // of that aspect in 400 by 300: 4:4 is limited by height, giving 300 by 300; 9:16 keeps
        // height 300 and width 300 * 9 / 16 = 168.75, stored as 168; 16:9 keeps width 400 and
        // height 400 * 9 / 16 = 225.
        for (int[] c : new int[][]{{4, 4, 300, 300}, {9, 16, 168, 300}, {16, 9, 400, 225}}) {
            CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent(file, c[0], c[1])).setup().get();
            crop.findViewById(R.id.btnCropSave).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
            assertEquals(file.getPath(), shadowOf(crop).getResultIntent().getStringExtra("image-path"));
            Bitmap saved = BitmapFactory.decodeFile(file.getPath());
            assertEquals(c[2], saved.getWidth());
            assertEquals(c[3], saved.getHeight());
        }
    }

    @Test
    public void aCancelledCropLeavesTheFileAndTheWavePhotoAlone() {
        WavePhotoActivity wave = start(WavePhotoActivity.class);
        wave.findViewById(R.id.circularFillableLoaders).performClick();
        CropImage crop = pickAndCrop(wave, PHOTO, R.id.btnCropCancel);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // The file still decodes to the full 400-pixel width, so a cancel writes nothing back, and
        // set_wave_photo stays unset.
        assertEquals(400, BitmapFactory.decodeFile(crop.getIntent().getStringExtra("image-path")).getWidth());
        assertNull(pref("set_wave_photo"));
    }

    @Test
    public void aGalleryWallpaperIsStoredAndPreviewed() {
        SelectWallpaperActivity activity = start(SelectWallpaperActivity.class);
        activity.findViewById(R.id.relSelectGallery).performClick();
        pickAndCrop(activity, PHOTO, R.id.btnCropSave);

        // The gallery key and the shared wallpaper key hold the same value; 168 by 300 is the 9:16
        // crop worked out in the first test.
        assertEquals(pref("set_bit_wallpaper_gallery"), pref("set_bit_wallpaper_all"));
        Bitmap stored = LockScreenActivity.decodeBitmap(pref("set_bit_wallpaper_all"));
        assertEquals(168, stored.getWidth());
        assertEquals(300, stored.getHeight());
        assertNotNull("the preview opens", TestSupport.nextStarted(LockStylePreviewActivity.class));
    }

    @Test
    public void theWavePhotoIsStored() {
        WavePhotoActivity activity = start(WavePhotoActivity.class);
        activity.findViewById(R.id.circularFillableLoaders).performClick();
        pickAndCrop(activity, PHOTO, R.id.btnCropSave);
        Bitmap stored = LockScreenActivity.decodeBitmap(pref("set_wave_photo"));
        // Whatever the 400 by 300 source, the stored wave photo is square.
        assertEquals(stored.getWidth(), stored.getHeight());
    }

    @Test
    public void theWaveScreenControlsStoreTheirKeys() {
        WavePhotoActivity activity = start(WavePhotoActivity.class);
        ((SeekBar) activity.findViewById(R.id.seekBarProgress)).setProgress(42);
        ((SeekBar) activity.findViewById(R.id.seekBarBorderWidth)).setProgress(7);
        ((SeekBar) activity.findViewById(R.id.seekBarAmplitude)).setProgress(90);
        ((Switch) activity.findViewById(R.id.switches_photo)).setChecked(false);
        // Each seek bar writes its progress straight to its key; turning the photo switch off
        // stores viewWavePhoto 2, the value that makes the lock screen's wave photo invisible.
        assertEquals(42, PrefUtil.getInt(activity, "set_wave_height", 0));
        assertEquals(7, PrefUtil.getInt(activity, "set_wave_border", 0));
        assertEquals(90, PrefUtil.getInt(activity, "set_wave_amplitude", 0));
        assertEquals(2, PrefUtil.getInt(activity, "viewWavePhoto", 0));

        activity.findViewById(R.id.imgWaveColor).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds a container whose third child is a swatch; its background
        // colour is what must be stored after the positive button.
        View swatch = ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.custom)).getChildAt(0)).getChildAt(2);
        swatch.performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(((ColorDrawable) swatch.getBackground()).getColor(), PrefUtil.getInt(activity, "set_wave_color", 0));

        LobsterShadeSlider shades = (LobsterShadeSlider) activity.findViewById(R.id.shadeslider);
        // The shade slider writes the same set_wave_color key, so whichever control was used last
        // wins.
        shades.setShadePosition(3);
        idle();
        assertEquals(shades.getColor(), PrefUtil.getInt(activity, "set_wave_color", 0));
    }

    @Test
    public void theGridPhotoIsStoredMaskedAndRemaskedWithANewShape() {
        DesignGridPhotoPasswordActivity activity = start(DesignGridPhotoPasswordActivity.class);
        activity.findViewById(R.id.linPasscodeView).performClick();
        pickAndCrop(activity, PHOTO, R.id.btnCropSave);
        // set_code_ori_ keeps the unmasked crop, while set_code_ holds the masked one that pixel
        // samples.
        assertNotNull(pref("set_code_ori_"));
        // The square grid shape keeps the photo near the corner, the round one does not.
        assertFalse(transparent(pixel("set_code_", 0.1f, 0.1f)));
        assertTrue(transparent(pixel("set_code_", 0.01f, 0.01f)));

        // Shape 1 is stored under set_code_shape and re-masks the photo: the 10% point turns
        // transparent while the centre keeps the photo.
        chooseShape(activity, R.id.imgPinEdit, R.id.rcyviewPinShape, 1);
        assertEquals(AppConfig.photoGridShapes[1].intValue(), PrefUtil.getInt(activity, "set_code_shape", 0));
        assertTrue(transparent(pixel("set_code_", 0.1f, 0.1f)));
        assertFalse(transparent(pixel("set_code_", 0.5f, 0.5f)));
    }

    /**
     * A photo picked for one slot is stored unmasked and masked with the default square shape;
     * choosing another shape (position 4, a diamond) re-masks it from the stored original.
     */
    private void slotIsStoredAndRemasked(Class<? extends Activity> screen, int slot, String shapedKey, String originalKey,
                                         int editButton, int list, String shapeKey) {
        Activity activity = start(screen);
        activity.findViewById(slot).performClick();
        pickAndCrop(activity, PHOTO, R.id.btnCropSave);
        assertNotNull(pref(originalKey));
        // The default mask leaves the 10% point opaque.
        assertFalse(transparent(pixel(shapedKey, 0.1f, 0.1f)));

        chooseShape(activity, editButton, list, 4);
        // The id at position 4 of AppConfig.selectedPhotoShapes is stored under shapeKey, the 10%
        // point turns transparent and the centre does not.
        assertEquals(AppConfig.selectedPhotoShapes[4].intValue(), PrefUtil.getInt(activity, shapeKey, 0));
        assertTrue(transparent(pixel(shapedKey, 0.1f, 0.1f)));
        assertFalse(transparent(pixel(shapedKey, 0.5f, 0.5f)));
    }

    @Test
    public void aPhotoPatternSlotIsStoredAndRemasked() {
        slotIsStoredAndRemasked(DesignPhotoPatternPasswordActivity.class, R.id.imgPhotoPatternLight, "set_pp_light_shaped",
                "set_pp_light_ori", R.id.imgPPEditLight, R.id.rcyviewPPShape, "set_pp_shape_light");
        // The normal slot's key stays unset, so a pick writes only the slot that was tapped.
        assertNull(pref("set_pp_normal_shaped"));
    }

    @Test
    public void aPhotoPasscodeKeyIsStoredAndRemasked() {
        slotIsStoredAndRemasked(DesignPPasscodePasswordActivity.class, R.id.relCode_3, "set_ppasscode_3",
                "set_ppasscode_ori_3", R.id.imgPPasscodeEdit, R.id.rcyviewPPasscodeShape, "set_ppasscode_shape");
        // Key 2's image stays unset; only key 3 was written.
        assertNull(pref("set_ppasscode_2"));
    }

    @Test
    public void aLoveKeyIsStoredAndRemasked() {
        slotIsStoredAndRemasked(DesignLovePasswordActivity.class, R.id.relLoveCode_7, "set_love_code_7",
                "set_love_code_ori_7", R.id.imgLoveEdit, R.id.rcyviewLoveShape, "set_love_code_shape");
        // Love key 6 stays unset; only key 7 was written.
        assertNull(pref("set_love_code_6"));
    }
}
