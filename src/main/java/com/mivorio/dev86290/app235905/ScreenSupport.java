/*
 * Tells whether the system's animator duration scale allows animation.
 */
package com.mivorio.dev86290.app235905;

import android.app.Activity;
import android.provider.Settings;

final class ScreenSupport {
    /**
     * False when the user has turned animations off in the system settings.
     */
    static boolean canAnimate(Activity activity) {
        // A missing setting reads as 1.0, so animation is allowed unless the scale is exactly 0.
        return Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) != 0.0f;
    }
}
