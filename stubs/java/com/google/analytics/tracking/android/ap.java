// Stands in for the Google Analytics SDK v3 (GoogleAnalytics, shipped as "ap"); nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.content.Context;

public class ap {

    private static ap instance;

    private boolean optOut;

    public static ap a(Context context) {
        if (instance == null) {
            instance = new ap();
        }
        return instance;
    }

    /** The tracker for a property id. */
    public bn a(String trackingId) {
        return new bn();
    }

    /** Reports the app's opt-out setting to the listener. */
    public void a(as listener) {
        listener.a(optOut);
    }

    /** Sets the app's opt-out. */
    public void b(boolean optOut) {
        this.optOut = optOut;
    }
}
