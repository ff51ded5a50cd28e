/*
 * Drains the owner's request queue: each icon is served from the cache when present, or else
 * loaded from the icon TypedArray, cached and delivered through the owner's handler. run holds
 * this task's lock for the whole drain and returns once the queue is empty.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconLoaderTask implements Runnable {

    final IconLoader owner;

    IconLoaderTask(IconLoader owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        synchronized (this) {
            while (true) {
                if (owner.queue.size() <= 0) {
                    break;
                }
                IconRequest request = (IconRequest) owner.queue.remove(0);
                if (request != null) {
                    // A cache hit needs both a present key and a non-null drawable; in any other
                    // case the icon is loaded from resources.
                    if (!owner.cache.containsDrawable(request.iconIndex) || owner.cache.getDrawable(request.iconIndex) == null) {
                        Context ctx = null ;
                        if (owner.contextRef != null) {
                            ctx = (Context) owner.contextRef.get();
                        }
                        TypedArray array = null ;
                        if (owner.iconArrayRef != null) {
                            array = (TypedArray) owner.iconArrayRef.get();
                        }
                        // The array is held weakly, so a cleared array is rebuilt from the
                        // context's resources before the request is given up.
                        if (array == null && ctx != null) {
                            owner.reloadIcons(ctx.getResources());
                            if (owner.iconArrayRef != null) {
                                array = (TypedArray) owner.iconArrayRef.get();
                            }
                        }
                        if (ctx != null && array != null) {
	                        // Negative indices, indices at or above 16777215 and indices past the
	                        // array's end are dropped without a callback; for a 10-entry array,
	                        // index 10 is skipped.
	                        if (request.iconIndex >= 0 && request.iconIndex < 16777215) {
		                        if (request.iconIndex < array.length()) {
				                        try {
					                        Drawable resolved = array.getDrawable(request.iconIndex);
					                        if (resolved != null) {
						                        owner.cache.putDrawable(request.iconIndex, resolved);
						                        owner.handler.post(new DrawableDelivery(this, request, resolved));
					                        }
				                        } catch (Resources.NotFoundException exception) {
					                        // Icon does not exist
				                        }
		                        }
	                        }
                        }
                    } else {
                        owner.handler.post(new CachedDrawableDelivery(this, request));
                    }
                }
            }
        }
    }
}
