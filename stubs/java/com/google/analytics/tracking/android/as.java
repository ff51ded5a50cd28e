// Stands in for the Google Analytics SDK v3 opt-out callback (shipped as "as").
package com.google.analytics.tracking.android;

public interface as {
    /** Receives the app's opt-out setting. */
    void a(boolean optOut);
}
