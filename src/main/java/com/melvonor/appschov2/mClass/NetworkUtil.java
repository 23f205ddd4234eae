/*
 * Reads the device's active network through ConnectivityManager and turns it into a yes-or-no
 * answer or a type number. Every check asks the system service again on each call, so nothing is
 * cached and a change of network shows up on the next call.
 */
package com.melvonor.appschov2.mClass;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static helpers about the device's network. The four "is" names all answer the same question:
 * is there an active network that is connected.
 */
public class NetworkUtil {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetwork(context);
        // A missing active network comes back as null and counts as not connected, and so does a
        // network that exists but is still connecting or already disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isConnected(context);
    }

    /**
     * The type of the active network as ConnectivityManager numbers it (1 for Wi-Fi), or -1 when
     * there is none.
     */
    public static int getConnectionType(Context context) {
        NetworkInfo networkInfo = getActiveNetwork(context);
        return networkInfo != null ? networkInfo.getType() : -1;
    }
}
