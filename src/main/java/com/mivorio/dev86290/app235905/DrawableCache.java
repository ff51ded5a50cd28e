/*
 * Store of drawables keyed by icon index, which the icon loader uses to avoid reloading icons.
 */
package com.mivorio.dev86290.app235905;

import android.graphics.drawable.Drawable;

public interface DrawableCache {

    Drawable getDrawable(int iconIndex);

    void putDrawable(int iconIndex, Drawable drawable);

    boolean containsDrawable(int iconIndex);
}
