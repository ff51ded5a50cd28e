/*
 * Runnable posted through the loader's handler when a requested icon is already cached; it looks
 * up the drawable at run time and passes it to the request's callback.
 */
package com.mivorio.dev86290.app235905;

import android.graphics.drawable.Drawable;

final class CachedDrawableDelivery implements Runnable {

    final IconLoaderTask loader;

    final IconRequest request;

    CachedDrawableDelivery(IconLoaderTask loader, IconRequest request) {
        this.loader = loader;
        this.request = request;
    }

    @Override
    public final void run() {
        if (this.request.callback != null) {
            final Drawable cachedDrawable = this.loader.owner.cache.getDrawable(this.request.iconIndex);
            // The cache entry may be gone by the time this runs, and in that case the callback is
            // not called.
            if (cachedDrawable != null) {
                this.request.callback.onDrawableLoaded(cachedDrawable);
            }
        }
    }
}
