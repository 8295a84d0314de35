/*
 * Boots the framework when Android creates the application process. onCreate stores the instance
 * in a static, parses the bundled config asset, creates one module per top-level key by
 * reflection, and calls each module's onCreate. Only after that does it subscribe to activity
 * callbacks, and it then relays each event to every module in list order. The static helpers read
 * what onCreate stores, so they work only after it has run.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Reads the config asset, whose sections are named by module class, creates each module, and
 * forwards onCreate and the activity lifecycle to all of them.
 */
public class CISApplication extends Application implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = "CISApplication";
	private static final String CONFIG = "cis_config.json";

	/**
	 * Null until onCreate runs, so getSharedPrefernce throws and getApplication returns null if
	 * called earlier.
	 */
	private static CISApplication s_app;
	/**
	 * Starts empty so that, when the asset is missing or unparsable, GetConfigData returns null
	 * and no modules are created.
	 */
	private static JSONObject s_config = new JSONObject();

	private final ArrayList<ICIScustomSDK> m_modules = new ArrayList<>();

	public static CISApplication getApplication() {
		return s_app;
	}

	/** The module's value for the key, or null when its section or the key is missing. */
	public static String GetConfigData(String className, String key) {
		JSONObject section = s_config.optJSONObject(className);
		// Example: with {"com.x.Mod":{"APP_ID":"1000001"}}, asking for "APP_ID" of "com.x.Mod"
		// gives "1000001", a number value comes back as its text through optString, and a missing
		// key gives null.
		return section == null || !section.has(key) ? null : section.optString(key);
	}

	public static SharedPreferences getSharedPrefernce() {
		return s_app.getSharedPreferences("cisframework", Context.MODE_PRIVATE);
	}

	public static void LogD(String tag, String message) {
		Log.d(tag, message);
	}

	public static void LogE(String tag, String message) {
		Log.e(tag, message);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that modules can call getApplication from their own onCreate.
		s_app = this;
		try (InputStream in = getAssets().open(CONFIG)) {
			// The "\A" delimiter makes the Scanner return the whole stream as one token; any read
			// or parse failure is logged and leaves the empty config.
			s_config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			LogE(TAG, "cannot read " + CONFIG + ": " + e);
		}
		for (Iterator<String> names = s_config.keys(); names.hasNext(); ) {
			String name = names.next();
			try {
				// Each key must name a class with a public no-argument constructor that implements
				// ICIScustomSDK; any failure is logged, that module is skipped, and the remaining
				// keys are still tried.
				m_modules.add((ICIScustomSDK) Class.forName(name).newInstance());
			} catch (Exception e) {
				LogE(TAG, "cannot create module " + name + ": " + e);
			}
		}
		// Every module is constructed before any module's onCreate runs.
		for (ICIScustomSDK module : m_modules)
			module.onCreate(this);
		// Registered last, so no activity callback reaches a module before its onCreate.
		registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		for (ICIScustomSDK module : m_modules)
			module.onActivityCreated(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		for (ICIScustomSDK module : m_modules)
			module.onActivityStarted(activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		for (ICIScustomSDK module : m_modules)
			module.onActivityResumed(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		for (ICIScustomSDK module : m_modules)
			module.onActivityPaused(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		for (ICIScustomSDK module : m_modules)
			module.onActivityStopped(activity);
	}

	/**
	 * Not relayed, because ICIScustomSDK has no matching method.
	 */
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		for (ICIScustomSDK module : m_modules)
			module.onActivityDestroyed(activity);
	}
}
