/*
 * Holds one Bitmap, which ImageViewTouchBase reads directly through the package-visible field.
 */
package com.mivorio.dev86290.app235905;

import android.graphics.Bitmap;

/**
 * An image handed to ImageViewTouchBase.setImage: the bitmap it shows.
 */
public final class ImageRef {

    final Bitmap bitmap;

    public ImageRef(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
