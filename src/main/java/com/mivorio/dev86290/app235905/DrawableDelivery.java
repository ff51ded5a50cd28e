/*
 * Runnable that hands a newly loaded drawable to a request's callback; IconLoaderTask posts it to
 * the loader's handler, so the callback runs on that handler's thread.
 */
package com.mivorio.dev86290.app235905;

import android.graphics.drawable.Drawable;

final class DrawableDelivery implements Runnable {

    final IconLoaderTask loader;

    final Drawable drawable;

    final IconRequest request;

    DrawableDelivery(IconLoaderTask loader, IconRequest request, Drawable drawable) {
        this.loader = loader;
        this.request = request;
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        if (request.callback != null) {
            request.callback.onDrawableLoaded(this.drawable);
        }
    }
}
