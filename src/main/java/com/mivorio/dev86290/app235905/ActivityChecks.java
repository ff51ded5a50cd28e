/*
 * Decides whether a banner may go into an activity, refusing one that is finishing.
 */
package com.mivorio.dev86290.app235905;

import android.app.Activity;

final class ActivityChecks {
    /**
     * A banner is placed only in a screen that is not finishing.
     */
    static boolean isEligible(Activity activity) {
        return !activity.isFinishing();
    }
}
