/*
 * Checks connectivity through ConnectivityManager; context must be set first, because both methods
 * dereference it directly.
 */
package com.beldanix.songs.lasthits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService.onCreate hands it the context.
 */
public class NetworkChecker {

    static Context context;

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Applies no rule beyond connectivity, so any connected network allows a download.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
