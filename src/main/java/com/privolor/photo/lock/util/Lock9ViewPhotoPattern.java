/*
 * Reuses the pattern view but takes its node images from the photo-pattern preferences. For each
 * of the normal and touched states, a stored encoded bitmap is decoded and wins; otherwise a
 * stored shape resource id is used, with photo_shape_1 as the fallback.
 */
package com.privolor.photo.lock.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.privolor.photo.lock.R;
import com.privolor.photo.lock.activity.LockScreenActivity;

/**
 * The pattern lock whose nodes show the photo-pattern design: the shaped photos when they exist,
 * else the chosen shape drawables.
 */
public class Lock9ViewPhotoPattern extends Lock9View {

    public interface PhotoPatternCallback extends PatternCallback {
    }

    public Lock9ViewPhotoPattern(Context context) {
        super(context);
    }

    public Lock9ViewPhotoPattern(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void reloadShapes() {
        // The base constructor calls reloadShapes, so this override already runs while the view is
        // being built.
        setNodeDrawables(node("set_pp_normal_shaped", "set_pp_shape_normal"), node("set_pp_light_shaped", "set_pp_shape_light"));
    }

    private Drawable node(String shapedKey, String shapeKey) {
        String shaped = PrefUtil.getString(getContext(), shapedKey, null);
        if (shaped != null) {
            return new BitmapDrawable(getResources(), LockScreenActivity.decodeBitmap(shaped));
        }
        return getResources().getDrawable(PrefUtil.getInt(getContext(), shapeKey, R.drawable.photo_shape_1));
    }
}
