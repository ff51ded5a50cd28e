/*
 * Holds the one shared AnalyticsManager, created when this class first loads.
 */
package com.mivorio.dev86290.app235905;

final class AnalyticsHolder {

    public static final AnalyticsManager instance = new AnalyticsManager();
}
