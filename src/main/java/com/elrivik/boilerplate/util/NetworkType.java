package com.elrivik.boilerplate.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network the device is connected to, as sent with the device registration.
 */
public enum NetworkType {
    WIFI, MOBILE, OTHER, NONE;

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No active network, or one still connecting, counts as NONE.
        if (info == null || !info.isConnected())
            return NONE;
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return WIFI;
        if (info.getType() == ConnectivityManager.TYPE_MOBILE)
            return MOBILE;
        // Every other connected type, such as ethernet, maps to OTHER.
        return OTHER;
    }
}
