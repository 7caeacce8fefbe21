/*
 * Fetches two JSON lists off the UI thread and stores what they return: the app list goes into
 * AppConfig.appList, with each icon requested from the image loader, and the wallpaper list is
 * saved as a JSON string in preferences. The two requests run one after the other and
 * independently, so a failed app-list response does not stop the wallpaper fetch. Results reach
 * callers only through that shared state; loadData returns null, and onLoaded receives it and does
 * nothing unless a subclass overrides it.
 */
package com.privolor.photo.lock.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperLoadTask extends AsyncTask<String, Integer, String> {
	
	
	ApiClient api = new ApiClient();
	Activity activity;
	private static String appListUrl;
	private static String wallpaperListUrl;
	ImageLoader imageLoader;
	
	/**
	 * Both URL fields are static, so every new task reassigns them from ApiClient.
	 */
	public WallpaperLoadTask(Activity activity) {
		appListUrl = ApiClient.getAppListUrl();
		wallpaperListUrl = ApiClient.getWallpaperListUrl();
		imageLoader = ImageLoader.getInstance();
		this.activity = activity;
	}
	
	protected String loadData(String... params) {
		
		String appListResponse = api.fetch(appListUrl, 1);
		
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(appListResponse);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			int success = 0;
			if(jsonObj!=null) {
				success = jsonObj.getInt("success");
			}
			
			// success stays 0 when the body did not parse or lacks a success value of 1, so
			// nothing is stored.
			if (success == 1) {
				AppConfig.appList = jsonObj.getJSONArray("app_list");
				// An exception on one entry ends the loop with appList already replaced and only
				// earlier icons requested.
				for(int i=0;i<AppConfig.appList.length();i++) {
					JSONObject json = AppConfig.appList.getJSONObject(i);
					String iconUrl = json.getString("icon_url");
					// Preload each app icon into the image cache
					imageLoader.loadImage(iconUrl, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String s, View view, Bitmap bitmap) {
						}
					});
				}
			}

		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		
		String wallpaperListResponse = api.fetch(wallpaperListUrl, 1);
		
		JSONObject wallpaperJsonObj = null;
		try {
			wallpaperJsonObj = new JSONObject(wallpaperListResponse);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			int success = 0;
			if(wallpaperJsonObj!=null) {
				success = wallpaperJsonObj.getInt("success");
			}
			
			if (success == 1) {
				JSONArray wallpaperArray = wallpaperJsonObj.getJSONArray("img_list");
				// Written only when success is 1; otherwise the earlier stored value under this
				// key stays.
				PrefUtil.putString(activity, "hd_wallpaper_array", wallpaperArray.toString());
			}
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	protected void onLoaded(String response) {
		
	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
	
	@Override
	protected String doInBackground(String... params) {
		return this.loadData(params);
	}
	
	@Override
    protected void onPostExecute(String response) {
		this.onLoaded(response);		
    }

}
