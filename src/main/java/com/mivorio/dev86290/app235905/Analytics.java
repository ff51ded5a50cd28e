/*
 * Keeps the tracking switch and all analytics calls in one place. init must come first: it sets up
 * the AnalyticsManager singleton and turns the stored choice into its opt-out. setEnabled later
 * writes the preference and the opt-out together. Tracking counts as on until the user turns it
 * off. Event and screen calls all end at the manager, while the session and stop calls do nothing.
 */
package com.mivorio.dev86290.app235905;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Static front over AnalyticsManager. Whether the user allows tracking is kept in the default
 * preferences, under the key MivorioPreferencesActivity's checkbox writes.
 */
final class Analytics {

    static final String TRACKING_ENABLED_KEY = "analytics_enabled";

    /**
     * Set only by init and never cleared, so callers can check it to initialise once.
     */
    private static boolean initialized = false;

    static void init(Context context) {
        AnalyticsManager.getInstance().init(context);
        AnalyticsManager.getInstance().setOptOut(!isTrackingEnabled(context));
        initialized = true;
    }

    static boolean isInitialized() {
        return initialized;
    }

    static boolean isTrackingEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TRACKING_ENABLED_KEY, true);
    }

    static void setEnabled(Context context, boolean enabled) {
        // commit writes synchronously, so the choice is stored before the opt-out changes, and a
        // later init reads it back through isTrackingEnabled.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(TRACKING_ENABLED_KEY, enabled).commit();
        AnalyticsManager.getInstance().setOptOut(!enabled);
    }

    static void trackEvent(String category, String action, String label) {
        AnalyticsManager.getInstance().trackEvent(category, action, label, null);
    }

    /**
     * logEvent and logPageView both send a plain event, so a page view is not reported as a
     * screen.
     */
    static void logEvent(String category, String action, String label) {
        trackEvent(category, action, label);
    }

    static void logPageView(String category, String action, String label) {
        trackEvent(category, action, label);
    }

    static void startSession(Context context, String screenName) {
        AnalyticsManager.getInstance().trackScreen(screenName);
    }

    static void activityStart(Activity activity, String screenName) {
        AnalyticsManager.getInstance().trackScreen(screenName);
    }

    /**
     * The manager keeps no session state, so there is nothing to close.
     */
    static void endSession(Context context) {
    }

    static void activityStop(Activity activity) {
    }
}
