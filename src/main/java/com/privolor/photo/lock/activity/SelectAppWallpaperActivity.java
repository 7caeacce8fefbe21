/*
 * Shows one grid of wallpapers drawn from two sources and applies the one tapped. Positions below
 * AppConfig.wallpapers.length are bundled resources, and later positions map to URLs in the stored
 * JSON array, which is read once in onCreate. A tap yields a Bitmap, decoded at once for a bundled
 * entry or fetched by the image loader for a URL. applyWallpaper then encodes it into preferences
 * and opens LockStylePreviewActivity.
 */
package com.privolor.photo.lock.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.privolor.photo.lock.R;
import com.privolor.photo.lock.util.AppConfig;
import com.privolor.photo.lock.util.PrefUtil;
import com.privolor.photo.lock.util.RectangleImageView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's own wallpapers: AppConfig.wallpapers, then the HD wallpapers whose URLs
 * WallpaperLoadTask stored in hd_wallpaper_array. A pick is stored like a gallery wallpaper and
 * opens the preview.
 */
public class SelectAppWallpaperActivity extends AppCompatActivity {
    /**
     * Starts as an empty array, so a malformed stored list still leaves a working grid with only
     * the bundled wallpapers.
     */
    private JSONArray hdWallpapers = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_app_wallpaper);
        try {
            // The "[]" default gives an empty array when nothing was stored; a parse failure keeps
            // the empty value from the field.
            hdWallpapers = new JSONArray(PrefUtil.getString(this, "hd_wallpaper_array", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GridView grid = (GridView) findViewById(R.id.gridAppWallpaper);
        grid.setAdapter(new WallpaperAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Example with three bundled wallpapers: position 4 is past them, so
                // getItemAtPosition returns hdWallpapers entry 4-3 = 1 as a URL.
                if (position < AppConfig.wallpapers.length) {
                    applyWallpaper(BitmapFactory.decodeResource(getResources(), AppConfig.wallpapers[position]), position);
                } else {
                    // The URL branch applies only once the loader reports completion. Only
                    // onLoadingComplete is overridden, so a failed load changes nothing. position
                    // is final so the callback can read it.
                    ImageLoader.getInstance().loadImage((String) parent.getItemAtPosition(position),
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                    applyWallpaper(bitmap, position);
                                }
                            });
                }
            }
        });
    }

    /**
     * Stores the same encoded string under both wallpaper keys and the grid position under
     * KEY_POSITION, so a served pick is stored with a position at or past the bundled count; the
     * preview receives that same position.
     */
    private void applyWallpaper(Bitmap bitmap, int position) {
        String encodeBitmap = SelectWallpaperActivity.encodeBitmap(bitmap);
        PrefUtil.putString(getApplicationContext(), "set_bit_wallpaper_app", encodeBitmap);
        PrefUtil.putString(getApplicationContext(), "set_bit_wallpaper_all", encodeBitmap);
        PrefUtil.putInt(getApplicationContext(), PrefUtil.KEY_POSITION, position);
        Intent openWallpaperPreview = new Intent(this, LockStylePreviewActivity.class);
        openWallpaperPreview.putExtra("position", position);
        startActivity(openWallpaperPreview);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onBackPressed() {
        // The right-push animation is set after super.onBackPressed, so it applies to the closing
        // transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    private class WallpaperAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The count covers both sources, so an empty stored list shows the bundled tiles only.
            return AppConfig.wallpapers.length + hdWallpapers.length();
        }

        @Override
        public Object getItem(int position) {
            return position < AppConfig.wallpapers.length ? AppConfig.wallpapers[position]
                    : hdWallpapers.optString(position - AppConfig.wallpapers.length);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled tiles are reused whatever source they last showed, so the scale type and
            // the image are set again each time.
            ImageView tile = convertView != null ? (ImageView) convertView : new RectangleImageView(SelectAppWallpaperActivity.this);
            tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (position < AppConfig.wallpapers.length) {
                tile.setImageResource(AppConfig.wallpapers[position]);
            } else {
                ImageLoader.getInstance().displayImage((String) getItem(position), tile);
            }
            return tile;
        }
    }
}
