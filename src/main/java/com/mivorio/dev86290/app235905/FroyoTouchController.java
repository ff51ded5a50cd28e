/*
 * Adds nothing to TouchController; it only passes the context to its constructor.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;

/**
 * The TouchController ImageViewTouch picks from Froyo on.
 */
final class FroyoTouchController extends TouchController {

    FroyoTouchController(Context context) {
        super(context);
    }
}
