/*
 * Holds app-wide static state: tables of drawable and view resource ids, a JSON app list filled at
 * runtime, a store link string, and one connectivity check. The arrays are plain public statics,
 * so any class can read them by index and can also overwrite entries. Several arrays come in sets
 * that share index positions, so one index picks matching items across the set. Only appList
 * starts empty; it stays null until WallpaperLoadTask stores a successful app-list response in it.
 */
package com.privolor.photo.lock.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.privolor.photo.lock.R;

import org.json.JSONArray;

public class AppConfig {
	/**
	 * Null until a successful app-list load; an unsuccessful or unparsable response leaves
	 * whatever value it held before, so readers must check for null.
	 */
	public static JSONArray appList = null;
	public static String developerUrl = "https://play.google.com/store/apps/developer?id=ExampleDeveloper";
	/**
	 * 33 entries: bg_all at index 0, then wb_1 to wb_32, so wallpaper wb_n sits at index n.
	 */
	public static Integer[] wallpapers = {
			R.drawable.bg_all, R.drawable.wb_1, R.drawable.wb_2, R.drawable.wb_3,
			R.drawable.wb_4, R.drawable.wb_5, R.drawable.wb_6, R.drawable.wb_7, R.drawable.wb_8,
			R.drawable.wb_9, R.drawable.wb_10, R.drawable.wb_11, R.drawable.wb_12, R.drawable.wb_13,
			R.drawable.wb_14, R.drawable.wb_15, R.drawable.wb_16, R.drawable.wb_17, R.drawable.wb_18,
			R.drawable.wb_19, R.drawable.wb_20, R.drawable.wb_21, R.drawable.wb_22, R.drawable.wb_23,
			R.drawable.wb_24, R.drawable.wb_25, R.drawable.wb_26, R.drawable.wb_27, R.drawable.wb_28,
			R.drawable.wb_29, R.drawable.wb_30, R.drawable.wb_31, R.drawable.wb_32};

	/**
	 * The male, female and mask arrays share the order heart, round, flower, square, so one index
	 * (2 is flower) selects the matching drawable in each; add or reorder shapes in all three
	 * together.
	 */
	public static Integer[] maleShapes = {
		R.drawable.ic_heart_male, R.drawable.ic_round_male,
		R.drawable.ic_flower_male, R.drawable.ic_square_male
	};
	public static Integer[] femaleShapes = {
			R.drawable.ic_heart_female, R.drawable.ic_round_female,
			R.drawable.ic_flower_female, R.drawable.ic_square_female
	};
	public static Integer[] maskShapes = {
			R.drawable.ic_heart_mask, R.drawable.ic_round_mask,
			R.drawable.ic_flower_mask, R.drawable.ic_square_mask
	};

	/**
	 * 42 patterns, shape_pattern_n_ori at index n - 1.
	 */
	public static Integer[] shapePatterns = {
		R.drawable.shape_pattern_1_ori, R.drawable.shape_pattern_2_ori, R.drawable.shape_pattern_3_ori,
		R.drawable.shape_pattern_4_ori, R.drawable.shape_pattern_5_ori, R.drawable.shape_pattern_6_ori,
		R.drawable.shape_pattern_7_ori, R.drawable.shape_pattern_8_ori, R.drawable.shape_pattern_9_ori,
		R.drawable.shape_pattern_10_ori, R.drawable.shape_pattern_11_ori, R.drawable.shape_pattern_12_ori,
		R.drawable.shape_pattern_13_ori, R.drawable.shape_pattern_14_ori, R.drawable.shape_pattern_15_ori,
		R.drawable.shape_pattern_16_ori, R.drawable.shape_pattern_17_ori, R.drawable.shape_pattern_18_ori,
		R.drawable.shape_pattern_19_ori, R.drawable.shape_pattern_20_ori, R.drawable.shape_pattern_21_ori,
		R.drawable.shape_pattern_22_ori, R.drawable.shape_pattern_23_ori, R.drawable.shape_pattern_24_ori,
		R.drawable.shape_pattern_25_ori, R.drawable.shape_pattern_26_ori, R.drawable.shape_pattern_27_ori,
		R.drawable.shape_pattern_28_ori, R.drawable.shape_pattern_29_ori, R.drawable.shape_pattern_30_ori,
		R.drawable.shape_pattern_31_ori, R.drawable.shape_pattern_32_ori, R.drawable.shape_pattern_33_ori,
		R.drawable.shape_pattern_34_ori, R.drawable.shape_pattern_35_ori, R.drawable.shape_pattern_36_ori,
		R.drawable.shape_pattern_37_ori, R.drawable.shape_pattern_38_ori, R.drawable.shape_pattern_39_ori,
		R.drawable.shape_pattern_40_ori, R.drawable.shape_pattern_41_ori, R.drawable.shape_pattern_42_ori
	};

	/**
	 * Lines up index for index with shapePatterns: shape_pattern_1_ori and shape_pattern_1_hover
	 * are both at 0, so both arrays must keep the same length and order.
	 */
	public static Integer[] shapePatternsHover = {
			R.drawable.shape_pattern_1_hover, R.drawable.shape_pattern_2_hover, R.drawable.shape_pattern_3_hover,
			R.drawable.shape_pattern_4_hover, R.drawable.shape_pattern_5_hover, R.drawable.shape_pattern_6_hover,
			R.drawable.shape_pattern_7_hover, R.drawable.shape_pattern_8_hover, R.drawable.shape_pattern_9_hover,
			R.drawable.shape_pattern_10_hover, R.drawable.shape_pattern_11_hover, R.drawable.shape_pattern_12_hover,
			R.drawable.shape_pattern_13_hover, R.drawable.shape_pattern_14_hover, R.drawable.shape_pattern_15_hover,
			R.drawable.shape_pattern_16_hover, R.drawable.shape_pattern_17_hover, R.drawable.shape_pattern_18_hover,
			R.drawable.shape_pattern_19_hover, R.drawable.shape_pattern_20_hover, R.drawable.shape_pattern_21_hover,
			R.drawable.shape_pattern_22_hover, R.drawable.shape_pattern_23_hover, R.drawable.shape_pattern_24_hover,
			R.drawable.shape_pattern_25_hover, R.drawable.shape_pattern_26_hover, R.drawable.shape_pattern_27_hover,
			R.drawable.shape_pattern_28_hover, R.drawable.shape_pattern_29_hover, R.drawable.shape_pattern_30_hover,
			R.drawable.shape_pattern_31_hover, R.drawable.shape_pattern_32_hover, R.drawable.shape_pattern_33_hover,
			R.drawable.shape_pattern_34_hover, R.drawable.shape_pattern_35_hover, R.drawable.shape_pattern_36_hover,
			R.drawable.shape_pattern_37_hover, R.drawable.shape_pattern_38_hover, R.drawable.shape_pattern_39_hover,
			R.drawable.shape_pattern_40_hover, R.drawable.shape_pattern_41_hover, R.drawable.shape_pattern_42_hover
	};

	/**
	 * Six drawables whose suffix equals their index, photo_shape_0 to photo_shape_5.
	 */
	public static Integer[] photoShapes = {
		R.drawable.photo_shape_0, R.drawable.photo_shape_1, R.drawable.photo_shape_2,
		R.drawable.photo_shape_3, R.drawable.photo_shape_4, R.drawable.photo_shape_5
	};

	/**
	 * Six grid shapes at indexes 0 to 5: square, round, round square, heart, flower, pexa.
	 */
	public static Integer[] photoGridShapes = {
		R.drawable.shape_photo_grid_square, R.drawable.shape_photo_grid_round,
		R.drawable.shape_photo_grid_round_square, R.drawable.shape_photo_grid_heart,
			R.drawable.shape_photo_grid_flower, R.drawable.shape_photo_grid_pexa
	};

	/**
	 * Ten view ids, enter_value_i at index i for i from 0 to 9, so a digit can index straight into
	 * it.
	 */
	public static Integer[] enterValueIds = {
			R.id.enter_value_0, R.id.enter_value_1, R.id.enter_value_2,
			R.id.enter_value_3, R.id.enter_value_4, R.id.enter_value_5,
			R.id.enter_value_6, R.id.enter_value_7, R.id.enter_value_8, R.id.enter_value_9
	};

	/**
	 * Same layout as enterValueIds: imgLoveCode_0 to imgLoveCode_9 at indexes 0 to 9.
	 */
	public static Integer[] imgLoveCodeIds = {
			R.id.imgLoveCode_0, R.id.imgLoveCode_1, R.id.imgLoveCode_2,
			R.id.imgLoveCode_3, R.id.imgLoveCode_4, R.id.imgLoveCode_5,
			R.id.imgLoveCode_6, R.id.imgLoveCode_7, R.id.imgLoveCode_8, R.id.imgLoveCode_9
	};

	/**
	 * Only nine ids, imgPPasscode_0 to imgPPasscode_8, so index 9 is out of range here, unlike the
	 * ten-entry arrays above.
	 */
	public static Integer[] imgPPasscodeIds = {
			R.id.imgPPasscode_0, R.id.imgPPasscode_1, R.id.imgPPasscode_2,
			R.id.imgPPasscode_3, R.id.imgPPasscode_4, R.id.imgPPasscode_5,
			R.id.imgPPasscode_6, R.id.imgPPasscode_7, R.id.imgPPasscode_8
	};

	/**
	 * 18 entries picked from the photo_shape set, skipping 0, 2, 11 and 15, so position and suffix
	 * differ: index 0 is photo_shape_1 and index 2 is photo_shape_4.
	 */
	public static Integer[] selectedPhotoShapes = {
			R.drawable.photo_shape_1, R.drawable.photo_shape_3,
    		R.drawable.photo_shape_4, R.drawable.photo_shape_5,
			R.drawable.photo_shape_6, R.drawable.photo_shape_7, R.drawable.photo_shape_8,
			R.drawable.photo_shape_9, R.drawable.photo_shape_10, R.drawable.photo_shape_12,
			R.drawable.photo_shape_13, R.drawable.photo_shape_14, R.drawable.photo_shape_16,
			R.drawable.photo_shape_17, R.drawable.photo_shape_18, R.drawable.photo_shape_19,
			R.drawable.photo_shape_20, R.drawable.photo_shape_21};


	/**
	 * True only when the system reports an active default network that is connected; a network
	 * that is still connecting gives false.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no default network is active; the null check
		// below turns that into false instead of a crash.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
