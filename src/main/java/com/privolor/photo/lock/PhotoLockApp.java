/*
 * Configures the process-wide image loader once, when the application starts, with the library's
 * default settings built from this application's context, so every later getInstance call shares
 * that setup.
 */
package com.privolor.photo.lock;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Initialises the image loader before any screen (WallpaperLoadTask, AdAppAdapter,
 * SelectAppWallpaperActivity) uses it.
 */
public class PhotoLockApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
