/*
 * Draws the bitmap through baseMatrix, which fits and centres it, followed by zoomMatrix, which
 * holds the zoom and any pan from centring. Every change ends in center, which keeps the image
 * against the view's edges and applies the product. Layout changes refit without touching the
 * zoom, and animated zooms post one direct zoomTo step per frame.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows an ImageRef fitted into the view and zoomed on top of that fit: scale 1 is
 * the fitted image.
 */
public class ImageViewTouchBase extends ImageView {
    // baseMatrix fits the image into the view, zoomMatrix holds the zoom applied after it.
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final Handler handler = new Handler();
    private ImageRef image;
    /**
     * Only the latest lazy setImage waits; an earlier one is replaced.
     */
    private Runnable onLayoutRunnable;
    private Runnable zoomRunnable;
    /**
     * Stays 1 until fitImage has a bitmap and a sized view.
     */
    private float maxZoom = 1f;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Called after each change of the zoom with the new scale.
     */
    protected void onZoomChanged(float scale) {
    }

    /**
     * Shows the image fitted into the view at scale 1. A lazy call on a view that has not been
     * laid out yet waits for the first layout, where the fit can be computed.
     */
    public void setImage(final ImageRef image, boolean isLazy) {
        // A non-lazy call on an unsized view still goes on, but fitImage then leaves the base
        // matrix as identity.
        if (isLazy && getWidth() <= 0) {
            onLayoutRunnable = new Runnable() {
                @Override
                public void run() {
                    setImage(image, false);
                }
            };
            return;
        }
        this.image = image;
        setImageBitmap(image.bitmap);
        zoomMatrix.reset();
        fitImage();
        onZoomChanged(getScale());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final Runnable pending = onLayoutRunnable;
        if (pending != null) {
            // Cleared before running so the pending image is set only once.
            onLayoutRunnable = null;
            pending.run();
        } else if (changed && image != null) {
            // New bounds need a new fit; the zoom is kept.
            fitImage();
        }
    }

    /**
     * The largest scale: four times the image's own pixel size, and never below the fit.
     */
    public float getMaxZoom() {
        return maxZoom;
    }

    public float getScale() {
        zoomMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Zooms to scale around the given point at once, keeping the image on screen.
     */
    protected void zoomTo(float scale, float centerX, float centerY) {
        final float delta = scale / getScale();
        // Scales relative to the current zoom: going from 2 to 3 gives a delta of 1.5, applied
        // about the given point.
        zoomMatrix.postScale(delta, delta, centerX, centerY);
        center();
        onZoomChanged(getScale());
    }

    /**
     * Zooms to scale around the view's centre over durationMs, eased with EasingMath.easeOutCubic.
     */
    public void zoomTo(final float scale, final float durationMs) {
        final float centerX = getWidth() / 2f;
        final float centerY = getHeight() / 2f;
        final float oldScale = getScale();
        final long startTime = SystemClock.uptimeMillis();
        handler.removeCallbacks(zoomRunnable);
        zoomRunnable = new Runnable() {
            @Override
            public void run() {
                // Elapsed time is capped at durationMs; the step at that time is the last, as no
                // further one is posted.
                final float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
                zoomTo(oldScale + EasingMath.easeOutCubic(currentMs, scale - oldScale, durationMs), centerX, centerY);
                if (currentMs < durationMs) {
                    // about one frame
                    handler.postDelayed(this, 16);
                }
            }
        };
        handler.post(zoomRunnable);
    }

    private void fitImage() {
        final Bitmap bitmap = image.bitmap;
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        baseMatrix.reset();
        maxZoom = 1f;
        if (bitmap != null && viewWidth > 0 && viewHeight > 0) {
            // For a view of 1080 by 1920 and a bitmap of 2000 by 1000, fit is min(0.54, 1.92) =
            // 0.54. The 540-pixel-high image moves down (1920 - 540) / 2 = 690, and maxZoom is 4 /
            // 0.54, about 7.4.
            final float fit = Math.min(viewWidth / bitmap.getWidth(), viewHeight / bitmap.getHeight());
            baseMatrix.setScale(fit, fit);
            baseMatrix.postTranslate((viewWidth - bitmap.getWidth() * fit) / 2f,
                    (viewHeight - bitmap.getHeight() * fit) / 2f);
            maxZoom = Math.max(1f, 4f / fit);
        }
        center();
    }

    /**
     * Centres the image on an axis where it is smaller than the view, otherwise closes any gap at
     * its edges; then applies the matrices.
     */
    private void center() {
        if (image != null && image.bitmap != null) {
            // The bitmap's bounds are mapped through base then zoom to find where it lies on
            // screen.
            final RectF rect = new RectF(0, 0, image.bitmap.getWidth(), image.bitmap.getHeight());
            displayMatrix.set(baseMatrix);
            displayMatrix.postConcat(zoomMatrix);
            displayMatrix.mapRect(rect);
            // The correction goes into zoomMatrix so baseMatrix stays the pure fit.
            zoomMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        }
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(zoomMatrix);
        setImageMatrix(displayMatrix);
    }

    private static float shift(float start, float end, int size) {
        // On a 1080 view, 100..700 is narrower and moves by 240 - 100 = 140 to 240..840.
        // -200..1000 leaves a gap on the right and moves by 80, and 50..1300 moves by -50.
        if (end - start < size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0f;
    }
}
