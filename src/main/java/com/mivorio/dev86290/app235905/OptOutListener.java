/*
 * Mirrors the analytics opt-out flag into Analytics, enabling it when opt-out is false and
 * disabling it when opt-out is true.
 */
package com.mivorio.dev86290.app235905;

final class OptOutListener implements com.google.analytics.tracking.android.as {

    final AnalyticsManager owner;

    OptOutListener(AnalyticsManager owner) {
        this.owner = owner;
    }

    @Override
    public final void a(boolean optOut) {
        Analytics.setEnabled(owner.appContext, !optOut);
    }
}
