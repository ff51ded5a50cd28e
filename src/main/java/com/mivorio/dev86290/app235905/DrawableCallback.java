/*
 * Receives a drawable once an icon request has been resolved.
 */
package com.mivorio.dev86290.app235905;

import android.graphics.drawable.Drawable;

public interface DrawableCallback {

    void onDrawableLoaded(Drawable drawable);
}
