/*
 * Image view that adds pinch zoom and gesture handling to ImageViewTouchBase. Every touch event
 * goes first to a version-specific scale controller; the gesture detector sees an event only when
 * no pinch is in progress. computeZoom steps the scale up by a third of the maximum zoom and then
 * wraps back to 1. After a finger is lifted, a scale outside 1 to the maximum zoom is animated
 * back into that range.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ImageViewTouch extends ImageViewTouchBase {
    TouchController scaleDetector;
    protected GestureDetector gestureDetector;
    protected int touchSlop;
    protected float currentScale;
    protected float zoomStep;
    protected int zoomState;

    protected ScaleListener scaleListener;
    protected GestureListener gestureListener;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With zoomStep 1 and maxScale 3: scale 1 gives 2 (1+2 ≤ 3); scale 2 sets zoomState to -1 and
     * gives 3; the next call resets zoomState to 1 and gives 1.
     */
    final protected float computeZoom(final float scale, final float maxScale) {
        if (zoomState == 1) {
            if ((scale + 2 * zoomStep) <= maxScale) {
                return scale + zoomStep;
            } else {
                zoomState = -1;
            }
        } else {
            zoomState = 1;
            return 1f;
        }
        return maxScale;
    }

    @Override
    protected final void initialize() {
        super.initialize();
        this.touchSlop = ViewConfiguration.getTouchSlop();
        this.gestureListener = new GestureListener(this);
        this.scaleListener = new ScaleListener(this);

        // Multi-touch scaling needs a different controller before Froyo
        Context context = getContext();
        TouchController touchController;
        // The scale controller and gesture detector are both chosen by whether the SDK level is
        // below Froyo.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            touchController = new EclairTouchController(context);
        } else {
            touchController = new FroyoTouchController(context);
        }
        touchController.listener = this.scaleListener;
        this.scaleDetector = touchController;
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            this.gestureDetector = new GestureDetector(getContext(), this.gestureListener);
        } else {
            // On Froyo and newer, the last argument makes the gesture detector ignore multi-touch,
            // leaving pinches to the scale controller.
            this.gestureDetector = new GestureDetector(getContext(), this.gestureListener, null, true);
        }

        this.currentScale = 1f;
        this.zoomState = 1;
    }

    @Override
    protected final void onZoomChanged(float scale) {
        super.onZoomChanged(scale);
        // During a pinch, currentScale keeps its value from before the pinch.
        if (!this.scaleDetector.isInProgress()) {
            this.currentScale = scale;
        }
    }

    @Override
    public final void setImage(ImageRef image, boolean isLazy) {
        super.setImage(image, isLazy);
        // Must run after super.setImage so that getMaxZoom reflects the new image.
        this.zoomStep = getMaxZoom() / 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.scaleDetector.onTouchEvent(event);

        if (!this.scaleDetector.isInProgress()) {
            this.gestureDetector.onTouchEvent(event);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                this.dragging = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Snaps back to 1 quickly (duration argument 50) or to the maximum zoom more
                // slowly (500).
                if (getScale() < 1f) {
                    zoomTo(1f, 50f);
                }
                if (getScale() > getMaxZoom()) {
                    zoomTo(getMaxZoom(), 500f);
                }
                break;
        }
        // Always returns true, so this view consumes every touch event.
        return true;
    }

    protected boolean dragging;
}
