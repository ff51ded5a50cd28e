/*
 * Wraps an analytics tracker behind one process-wide instance reached through getInstance. init
 * must run before tracking: it fills the context, analytics instance and tracker, and the tracking
 * and opt-out methods do nothing while those are null. Because enabled is false and nothing in
 * this class sets it, init leaves the tracker null and every tracking call is skipped.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;

public final class AnalyticsManager {

    private static boolean enabled = false;

    Context appContext;

    private com.google.analytics.tracking.android.ap analyticsInstance;

    private com.google.analytics.tracking.android.bn tracker;

    AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        return AnalyticsHolder.instance;
    }

    public final void init(Context context) {
        // Read before any assignment, so the crash-handler setup below runs only on calls made
        // while appContext is still null.
        boolean firstInitialization = appContext == null;
        if (context != null && enabled) {
            this.appContext = context.getApplicationContext();
            this.analyticsInstance = com.google.analytics.tracking.android.ap.a(context);
            this.tracker = this.analyticsInstance.a("UA-00000000-0");
            this.tracker.a(true);
            this.tracker.b("3.2.9");
        }
        if (firstInitialization) {
            if (this.tracker != null) {
                setListener(new OptOutListener(this));
                com.google.analytics.tracking.android.v.a().a(300);
                // The previous default uncaught-exception handler is passed to the new handler
                // before the new one is installed.
                final com.google.analytics.tracking.android.s handler = new com.google.analytics.tracking.android.s(tracker,
                        com.google.analytics.tracking.android.v.a(), Thread.getDefaultUncaughtExceptionHandler(), this.appContext);
                Thread.setDefaultUncaughtExceptionHandler(handler);
            }
        }
    }

    public final void setListener(com.google.analytics.tracking.android.as listener) {
        if (analyticsInstance != null) {
            analyticsInstance.a(listener);
        }
    }

    public final void trackScreen(String screenName) {
        if (this.tracker != null && enabled) {
            this.tracker.c(screenName);
        }
    }

    public final void trackEvent(String category, String action, String label, Long value) {
        if (this.tracker != null && enabled) {
            // Only a null label is replaced with the package name; an empty label is sent
            // unchanged.
            if (label == null) {
                label = "com.mivorio.dev86290.app235905";
            }
            this.tracker.a(category, action, label, value);
        }
    }

    public final void setOptOut(boolean optOutEnabled) {
        if (analyticsInstance != null) {
            analyticsInstance.b(optOutEnabled);
        }
    }

    public final void trackEmptyEvent() {
        trackEvent("", "", "", 0L);
    }
}
