/*
 * Sets a loaded drawable on an ImageView only if the view still carries the expected Integer tag,
 * so a view that now shows another item is left alone.
 */
package com.mivorio.dev86290.app235905;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class ImageViewDrawableCallback implements DrawableCallback {

    private final SoftReference viewRef;

    private final int tag;

    public ImageViewDrawableCallback(ImageView imageView, int tag) {
        this.viewRef = new SoftReference<ImageView>(imageView);
        this.tag = tag;
    }

    @Override
    public final void onDrawableLoaded(Drawable drawable) {
        final ImageView view = (ImageView) this.viewRef.get();
        if (view != null) {
            final Object tagObj = view.getTag();
            if (!(tagObj instanceof Integer)) {
                return;
            }
            final Integer index = (Integer) tagObj;
            if (index.intValue() != tag) {
                return;
            }
            // Clearing the tag stops a later delivery with the same tag from replacing the image,
            // because a null tag fails the Integer check.
            view.setTag(null);
            view.setImageDrawable(drawable);
        }
    }
}
