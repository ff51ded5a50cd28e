/*
 * Declares one callback that receives a view needing a fallback ad.
 */
package com.mivorio.dev86290.app235905;

import android.view.View;

/**
 * Loads the next ad network's banner into a view when the current one has none.
 */
interface AdViewHandler {
    void loadFallbackAd(View view);
}
