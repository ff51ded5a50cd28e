// Stands in for the Google Analytics SDK v3 service manager (shipped as "v"); it dispatches nothing.
package com.google.analytics.tracking.android;

public class v {

    private static final v instance = new v();

    public static v a() {
        return instance;
    }

    /** Sets the dispatch period in seconds. */
    public void a(int dispatchPeriodSeconds) {
    }
}
