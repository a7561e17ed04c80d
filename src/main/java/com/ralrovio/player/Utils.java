/*
 * Shared helpers: string values in one private SharedPreferences file, where a missing key reads
 * as an empty string; a language switch that saves the code and updates the locale of the given
 * context's resources; blocking HTTP GET and POST calls that return the response body as text; and
 * a connectivity check. The HTTP helpers never throw: any error or non-200 status yields an empty
 * string, so callers test for emptiness. They block on the network, and Android forbids network
 * calls on the main thread, so callers run them on a worker thread.
 */
package com.ralrovio.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class Utils {

	public static final String URL_MYRADIO24 = "https://stations.example";
	/**
	 * Already contains "?to=api", so callers append further parameters starting with "&".
	 */
	public static final String API_MYRADIO24 = URL_MYRADIO24+"/?to=api";
	/**
	 * All Ini values share one preferences file with this name.
	 */
	private static final String PREFERENCES_NAME = "ini";

	/**
	 * commit writes synchronously, so a read right after, even from another screen, sees the new
	 * value.
	 */
	public static void Ini(Context context, String ini_key, String ini_value) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(ini_key, ini_value);
		ed.commit();
	}
	public static String Ini(Context context, String ini_key) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A missing key reads as an empty string rather than null, so callers can call equals or
		// length on the result directly.
		return pref.getString(ini_key, "");
	}
	
	public static void setLanguage(Context context, String lang) {
		Ini(context.getApplicationContext(),"lang",lang);
		Locale locale = new Locale(lang); Locale.setDefault(locale);
		// Only the resources of the given context change, while Locale.setDefault affects the
		// whole process; the code saved under "lang" lets it be applied again later.
		Configuration config = new Configuration(); config.locale = locale; context.getResources().updateConfiguration(config, null);
	}

	/**
	 * Has no effect; every other member is static.
	 */
	public Utils(Context context) { }
	
	public static String getJsonString(String getUrl) {
		String jsonString = "";
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(getUrl).openConnection();
			connection.setRequestMethod("GET");
			// Both the connect and the read timeout are 5000 ms, so an unresponsive server gives
			// up after about five seconds per phase.
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				StringBuilder sb = new StringBuilder();
				// No charset is given, so the platform default is used, which is UTF-8 on Android.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				// readLine drops line breaks, so a body of "[{" and "}]" on two lines becomes
				// "[{}]", which parses as the same JSON.
				while ((line = reader.readLine()) != null) { sb.append(line); }
				jsonString = sb.toString();
			}
		} catch (Exception e) { e.printStackTrace(); } finally { if (connection != null) connection.disconnect(); }
		return jsonString;
	}

	public static String getJsonPOST(String getUrl, String params) {
		String jsonString = "";
		HttpURLConnection connection = null;
		try {
			URL url = new URL(getUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			OutputStream os = new BufferedOutputStream(connection.getOutputStream());
			// params are written as given in UTF-8, so the caller must supply an already
			// form-encoded string.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(params); writer.flush();
			// The body is flushed and closed before getResponseCode so the whole request has been
			// sent when the response is read.
			writer.close(); os.close();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				StringBuilder sb = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				while ((line = reader.readLine()) != null) { sb.append(line); }
				jsonString = sb.toString();
			}
		} catch (Exception e) { e.printStackTrace(); } finally { if (connection != null) connection.disconnect(); }
		return jsonString;
	}	

	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null NetworkInfo means no active network, which counts as offline.
		return info != null && info.isConnected();
	}

}
