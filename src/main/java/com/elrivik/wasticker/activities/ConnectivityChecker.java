/*
 * Reports whether the device has an active network that is both available and connected, through
 * one shared instance. isConnected records each answer in a field and falls back to the last
 * recorded answer, false at first, if the lookup throws.
 */
package com.elrivik.wasticker.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

    public class ConnectivityChecker {

    ConnectivityManager connectivityManager;
    boolean connected = false;

    private static ConnectivityChecker instance = new ConnectivityChecker();
    static Context appContext;

    public static ConnectivityChecker getInstance(Context context) {

        appContext = context;

        return instance;
    }


    /**
     * Looks up the system connectivity service from the given context on every call.
     */
    public boolean isConnected(Context context) {
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null
					&& networkInfo.isAvailable()
					&& networkInfo.isConnected()) {
                connected = true;
                return connected;
            } else {
                connected = false;
                return connected;
            }
        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return connected;
    }


}
