package com.misarel.gsp.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.misarel.gsp.android.GspEnvironment;

/**
 * Network state as the GSP modules report it.
 */
public class NetworkUtils {

    public static boolean isConnect(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * "wifi" or "mobile" for the connected network, or "none"; read through the context
     * GspEnvironment was given.
     */
    public static String getNetworkType() {
        Context context = GspEnvironment.getInstance().getAndroidContext();
        // With no context set on GspEnvironment this reports "none" rather than failing.
        NetworkInfo info = context == null ? null : activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, such as ethernet, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager both callers treat the network as absent.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
