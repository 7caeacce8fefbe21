/*
 * Wraps one private SharedPreferences file in static typed accessors, each opening the file
 * through prefs(context). Writes go through apply, which updates the in-memory values at once and
 * writes to disk in the background, so a read right after a put sees the new value. The many alias
 * names forward to the typed get and put methods, and each overload is chosen by the type of the
 * value or the default.
 */
package com.privolor.photo.lock.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every setting of the app lives in one SharedPreferences file. The set/get/put names that mean
 * the same thing share one body.
 */
public class PrefUtil {
	public static final String KEY_POSITION = "key_position";
	/**
	 * Every key lives under this file name, so changing it would hide all stored settings.
	 */
	private static final String PREFS_NAME = "photo_lock_prefs";

	private static SharedPreferences prefs(Context context) {
		// MODE_PRIVATE limits the file to this app's user id.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	/**
	 * Same body as putString, so either name stores the same key.
	 */
	public static void setString(Context context, String key, String value) {
		putString(context, key, value);
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static void setInt(Context context, String key, int value) {
		putInt(context, key, value);
	}

	public static float getFloat(Context context, String key, float defValue) {
		return prefs(context).getFloat(key, defValue);
	}

	public static void putFloat(Context context, String key, float value) {
		prefs(context).edit().putFloat(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	/**
	 * The overload that runs depends on the default's type: a String default reads a string, and
	 * an int default reads an int.
	 */
	public static String get(Context context, String key, String defValue) {
		return getString(context, key, defValue);
	}

	public static int get(Context context, String key, int defValue) {
		return getInt(context, key, defValue);
	}

	public static void put(Context context, String key, String value) {
		putString(context, key, value);
	}

	public static void put(Context context, String key, int value) {
		putInt(context, key, value);
	}

	public static String getValue(Context context, String key, String defValue) {
		return getString(context, key, defValue);
	}

	public static int getValue(Context context, String key, int defValue) {
		return getInt(context, key, defValue);
	}

	public static void putValue(Context context, String key, String value) {
		putString(context, key, value);
	}

	public static void putValue(Context context, String key, int value) {
		putInt(context, key, value);
	}
}
