/*
 * Turns each pinch step into a zoom of the ImageViewTouch, and keeps the running scale in that
 * view's currentScale field.
 */
package com.mivorio.dev86290.app235905;

import android.view.ScaleGestureDetector;

/**
 * Pinch on an ImageViewTouch: multiplies its scale by each step of the pinch, around the fingers.
 * The limits are applied on release, in ImageViewTouch.onTouchEvent.
 */
final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    private final ImageViewTouch view;

    ScaleListener(ImageViewTouch view) {
        this.view = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // onZoomChanged does not record the scale during a pinch, so it is kept here.
        view.currentScale *= detector.getScaleFactor();
        // Factors compound: from a scale of 2.0, steps of 1.1 and then 0.9 give 2.2 and then 1.98,
        // each centred on the current focus point.
        view.zoomTo(view.currentScale, detector.getFocusX(), detector.getFocusY());
        return true;
    }
}
