package com.elrivik.boilerplate.base;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import org.json.JSONObject;

/**
 * The application class (named in the manifest). Its statics are read from everywhere, so
 * appContext is set first thing in onCreate.
 */
public class FbbApplication extends Application {

	/**
	 * Null until onCreate runs; getDisplayMetrics() and other readers dereference it.
	 */
	public static Context appContext;

	/**
	 * Fixed when the class loads; SDK_INT does not change while the app runs.
	 */
	public static boolean isApi21OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	/**
	 * Latest app config (update details) when one has been fetched; null until then.
	 */
	private static JSONObject appConfig;

	/**
	 * Set when the file system should be set up again; MainActivity clears it once set-up has
	 * reported its result.
	 */
	private static boolean pendingReset = false;

	/**
	 * Name of the app's folder under Android/data/<package> and of its database.
	 */
	private static final String APP_FOLDER_NAME = "StickerMaker";

	/**
	 * Compile-time constants; changing a build kind means editing these values.
	 */
	private static final boolean TEST_BUILD = false;

	private static final boolean CUSTOM_BUILD = false;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static JSONObject getAppConfig() {
		return appConfig;
	}

	public static DisplayMetrics getDisplayMetrics() {
		// Throws NullPointerException if called before onCreate has set appContext.
		return appContext.getResources().getDisplayMetrics();
	}

	public static String getAppFolderName() {
		return APP_FOLDER_NAME;
	}

	public static void clearPendingReset() {
		pendingReset = false;
	}

	/**
	 * True when both storage permissions are held; below API 23 they are granted at install.
	 */
	public static boolean checkStoragePermissions(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isTestBuild() {
		return TEST_BUILD;
	}

	public static boolean isCustomBuild() {
		return CUSTOM_BUILD;
	}
}
