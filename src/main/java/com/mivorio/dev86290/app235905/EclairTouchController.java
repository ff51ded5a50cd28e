/*
 * Provides the base TouchController behaviour under a separate type.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;

/**
 * The TouchController ImageViewTouch picks on releases before Froyo.
 */
final class EclairTouchController extends TouchController {

    EclairTouchController(Context context) {
        super(context);
    }
}
