/*
 * Seeds the app's default shared preferences from one preference XML resource.
 */
package com.mivorio.dev86290.app235905;

import android.app.Activity;
import android.preference.PreferenceManager;

final class AppSetup {
    /**
     * Stores the app settings' defaults on the first run; later runs keep what the user chose.
     */
    static void setup(Activity activity) {
        // With readAgain false, Android skips this work once the defaults have been applied.
        PreferenceManager.setDefaultValues(activity, R.xml.mivorio_preferences, false);
    }
}
