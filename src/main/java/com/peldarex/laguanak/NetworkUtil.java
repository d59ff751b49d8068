/*
 * Static checks of the device's active network through ConnectivityManager; when there is no
 * active network, both checks return false.
 */
package com.peldarex.laguanak;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the active network, using the context AndromoApplication keeps.
 */
public class NetworkUtil {
    public static boolean isAvailable() {
        NetworkInfo info = activeNetworkInfo();
        // This can be true while not yet connected; isConnected requires a link that can carry
        // data.
        return info != null && info.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
