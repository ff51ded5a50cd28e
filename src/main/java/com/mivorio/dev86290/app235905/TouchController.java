/*
 * Pinch detection for ImageViewTouch. One ScaleGestureDetector is built at construction, and an
 * inner listener forwards each of its callbacks to whatever the listener field holds at that
 * moment. The field can therefore be set or swapped after construction, but it must be non-null
 * before the first pinch reaches onTouchEvent.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch detection for ImageViewTouch: wraps a ScaleGestureDetector and passes its callbacks on to
 * listener, which is set after construction.
 */
abstract class TouchController {

    /**
     * Read on every callback rather than captured, so a later assignment takes effect at once.
     */
    ScaleGestureDetector.OnScaleGestureListener listener;

    private final ScaleGestureDetector detector;

    TouchController(Context context) {
        // The detector needs a listener at construction, before the subclass can set its own,
        // hence this forwarding object.
        this.detector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                return listener.onScale(d);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                return listener.onScaleBegin(d);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                listener.onScaleEnd(d);
            }
        });
    }

    boolean isInProgress() {
        return detector.isInProgress();
    }

    boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
