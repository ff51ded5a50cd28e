/*
 * Answers two yes/no questions for the cache: whether an active network is connected and whether
 * external storage is mounted. The network check needs the static context to be set first.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for the download cache. AudioCacheService.onCreate hands in the
 * application context; before that no network counts as connected.
 */
final class Connectivity {
    static Context context;

    static boolean isConnected() {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as not connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
