/*
 * Wraps one ImageViewTouch and turns a double tap into a single animated zoomTo call.
 */
package com.mivorio.dev86290.app235905;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Double tap on an ImageViewTouch: steps the zoom as computeZoom says, eased over 200 ms.
 */
final class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private final ImageViewTouch view;

    GestureListener(ImageViewTouch view) {
        this.view = view;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        view.zoomTo(view.computeZoom(view.getScale(), view.getMaxZoom()), 200f);
        // Returning true marks the double tap as consumed.
        return true;
    }
}
