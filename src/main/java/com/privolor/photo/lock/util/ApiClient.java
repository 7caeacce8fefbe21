/*
 * Builds the two list URLs from a server base read on every call, and downloads the body of a URL
 * as a UTF-8 string. fetch never throws: any failure, whether a bad URL, a timeout or an HTTP
 * error status that makes getInputStream throw, returns "".
 */
package com.privolor.photo.lock.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the app list and the HD wallpaper list. The server is a setting: the system property
 * photolock.server, by default the stand-in server (stubs/stubserver) on this machine.
 */
public class ApiClient {
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8765/";

	private static String server() {
		// Read on every call, so a property set later, as the tests do, takes effect for the next
		// URL.
		return System.getProperty("photolock.server", DEFAULT_SERVER);
	}

	public static String getAppListUrl() {
		return server() + "app_list";
	}

	public static String getWallpaperListUrl() {
		return server() + "wallpaper_list";
	}

	/**
	 * Method 1 is an HTTP GET. The body comes back as a String, or "" when the fetch fails, so
	 * the caller's JSON parsing is what rejects it.
	 */
	public String fetch(String url, int method) {
		// Stays null until openConnection succeeds, so finally disconnects only a connection that
		// exists.
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			// Connecting and reading each wait at most 10,000 ms before failing.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
