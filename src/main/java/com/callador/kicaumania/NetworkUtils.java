/*
 * Answers network questions for downloads by reading the active network from ConnectivityManager.
 * The application context is stored once by init and read by every query. isAvailable and isWifi
 * require a connected active network, and isDownloadAllowed adds a Data Saver check on top of
 * isAvailable.
 */
package com.callador.kicaumania;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network state for downloads, read from ConnectivityManager through the application Context
 * that AudioCacheService sets once in onCreate. Before that every answer is false.
 */
public final class NetworkUtils {
    private static volatile Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // Only the application context is kept, so a service or activity passed in is not held by
        // this static field.
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager getManager() {
        Context context = appContext;
        return (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    //  the active network if it is connected, else null
    private static NetworkInfo getConnectedNetwork() {
        ConnectivityManager manager = getManager();
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return ((info != null) && info.isConnected()) ? info : null;
    }

    public static boolean isAvailable() {
        return getConnectedNetwork() != null;
    }

    public static boolean isWifi() {
        NetworkInfo info = getConnectedNetwork();
        // Reports only the active network's type, so a Wi-Fi link that is up but not the active
        // network gives false.
        return (info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True when connected, unless the network is metered and Data Saver keeps this app off it.
     */
    public static boolean isDownloadAllowed() {
        if (!isAvailable()) {
            return false;
        }
        ConnectivityManager manager = getManager();
        // Before Android N there is no Data Saver status, so a metered network is allowed. From N
        // on, only RESTRICT_BACKGROUND_STATUS_ENABLED blocks; whitelisted or disabled status
        // allows the download.
        return !manager.isActiveNetworkMetered() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                || (manager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }
}
