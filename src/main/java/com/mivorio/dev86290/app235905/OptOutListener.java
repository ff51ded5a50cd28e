package com.mivorio.dev86290.app235905;

final class OptOutListener implements com.google.analytics.tracking.android.as {

    final AnalyticsManager owner;

    OptOutListener(AnalyticsManager outer) {
        this.owner = outer;
    }

    @Override
    public final void a(boolean enabled) {
        // The received flag is inverted: true here turns analytics off.
        Analytics.setEnabled(owner.appContext, !enabled);
    }
}
