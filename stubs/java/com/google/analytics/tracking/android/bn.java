// Stands in for the Google Analytics SDK v3 tracker (shipped as "bn"); every hit is dropped, nothing is sent anywhere.
package com.google.analytics.tracking.android;

public class bn {

    /** Anonymizes the sender's address. */
    public void a(boolean anonymizeIp) {
    }

    /** Sets the app version sent with hits. */
    public void b(String appVersion) {
    }

    /** A screen view. */
    public void c(String screenName) {
    }

    /** An event. */
    public void a(String category, String action, String label, Long value) {
    }
}
