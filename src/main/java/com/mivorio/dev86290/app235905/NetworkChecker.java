/*
 * Classifies the active network through ConnectivityManager, needing only a Context; the rule is a
 * fixed list of slow mobile subtypes.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Tells fast networks from slow ones, so waits and retries can follow the network's speed.
 */
final class NetworkChecker {

    /**
     * Holds only a static check, so it is never instantiated.
     */
    private NetworkChecker() {
    }

    /**
     * Wi-Fi, Ethernet and 3G or better are fast; no connection, GPRS, EDGE, CDMA, 1xRTT and iDEN
     * are slow.
     */
    static boolean isFastNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any non-mobile type counts as fast, not only Wi-Fi and Ethernet.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            // Unknown and newer subtypes land here and count as fast.
            default:
                return true;
        }
    }
}
