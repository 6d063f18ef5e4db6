/*
 * Builds and stores the app's storage paths and checks network connectivity before online work,
 * using static fields that the rest of the app reads. setupPaths must run before anything reads
 * stickerPath or myWorksPath, because both stay null until it does. It chooses external storage
 * when mounted and the app's internal files directory otherwise, then saves the sticker path to
 * the given preferences. checkInternet reads FbbApplication.appContext, tells the user through a
 * Toast when the device is offline, and returns the result.
 */
package com.elrivik.wasticker.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.online.StickerItem;
import com.elrivik.boilerplate.base.FbbApplication;

import java.io.File;

public class AppConfig {
    public static String packageId = "com.elrivik.wasticker";
    public static String secondCode = "422";

    public static String stickersPath;

    public static String myWorksPath;

    public static String stickerPath;

    public static String themePrefsName = "THEME_PREFS";
    public static StickerItem selectedSticker;
    public static SharedPreferences preferences;
    public static String prefsName = "APP_PREFS";
    // The kind of online content being browsed; "sticker" is the only one.
    public static String contentType;

    /**
     * Both paths end in <root>/<package>/<app folder>/STICKER_PACKS and .../My_Works. Only the
     * root and the "Android" versus "android" segment change between the two storage cases.
     */
    public static void setupPaths(Context context, String extStorageState, SharedPreferences prefs) {

        context.getSharedPreferences(themePrefsName,
                Context.MODE_PRIVATE);

        // extStorageState is passed in rather than read here, so the caller decides which storage
        // state counts.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            stickerPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/" + context.getPackageName() + "/"
                    + FbbApplication.getAppFolderName() + File.separator
                    + "STICKER_PACKS";
            myWorksPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/" + context.getPackageName() + "/"
                    + FbbApplication.getAppFolderName() + File.separator
                    + "My_Works";
        } else {
            stickerPath = context.getFilesDir().getAbsolutePath().toString()
                    + "/android/data/" + context.getPackageName() + "/"
                    + FbbApplication.getAppFolderName() + File.separator
                    + "STICKER_PACKS";
            myWorksPath = context.getFilesDir().getAbsolutePath().toString()
                    + "/android/data/" + context.getPackageName() + "/"
                    + FbbApplication.getAppFolderName() + File.separator
                    + "My_Works";
        }
        // Only stickerPath is saved, under the key "stkpath". myWorksPath lives only in the static
        // field for this process.
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("stkpath", stickerPath);

        // apply() writes asynchronously and exists from API 11. Older versions fall back to the
        // blocking commit().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            editor.apply();
        else
            editor.commit();
    }

    /**
     * Returns true only when the mobile or Wi-Fi network reports connected or connecting. Every
     * false result shows a Toast first.
     */
    @SuppressLint("NewApi")
    public static boolean checkInternet() {

        // Below API 23 the permission check is skipped. From API 23 on, the INTERNET permission
        // must be granted or the method goes to the "not granted" branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && (FbbApplication.appContext.checkSelfPermission(Manifest.permission.INTERNET)
                        == PackageManager.PERMISSION_GRANTED)) {

            try {
                ConnectivityManager cm = (ConnectivityManager) FbbApplication.appContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = null;
                NetworkInfo mWifi = null;
                // A null ConnectivityManager leaves both infos null, which counts as offline.
                if (cm != null) {
                    netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                }

                // isConnectedOrConnecting also accepts a connection that is still being set up, so
                // true does not promise a working link yet.
                if ((netInfo != null && netInfo.isConnectedOrConnecting())
                        || (mWifi != null && mWifi.isConnectedOrConnecting())) {
                    return true;
                } else {
                    Toast.makeText(
                            FbbApplication.appContext,
                            "Please connect to Internet...",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(FbbApplication.appContext,
                        "Please connect to Internet...", Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
        } else {
            Toast.makeText(FbbApplication.appContext,
                    "Internet Permission not granted", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

}
