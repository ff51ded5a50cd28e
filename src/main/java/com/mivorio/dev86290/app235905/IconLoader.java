/*
 * Owns the state it shares with IconLoaderTask: a queue of IconRequests, a drawable cache, a
 * handler for delivering results, and weak references to the context and the icon TypedArray. The
 * task drains the queue on loaderThread, and when the weakly held array has been cleared it calls
 * reloadIcons to obtain a new one.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class IconLoader {

    final Handler handler;

    final IconLoaderTask loaderTask;

    final ArrayList queue;

    final DrawableCache cache;

    WeakReference contextRef;

    WeakReference iconArrayRef;

    private int iconArrayResId;

    Thread loaderThread;

    IconLoader(DrawableCache drawableCache, Context context) {
        // new Handler() binds to the looper of the thread running this constructor, so posted
        // deliveries run on that thread.
        this.handler = new Handler();
        this.loaderTask = new IconLoaderTask(this);
        this.loaderThread = new Thread(loaderTask);
        this.cache = drawableCache;
        this.queue = new ArrayList<IconRequest>();
        this.iconArrayResId = R.array.activity_icons;
        this.contextRef = new WeakReference<Context>(context);
        final Resources resources = context.getResources();
        if (resources != null) {
            this.iconArrayRef = new WeakReference<TypedArray>(resources.obtainTypedArray(R.array.activity_icons));
        }
    }

    /**
     * Recycling makes the array unusable, which is why reloadIcons obtains a new one right after
     * this call.
     */
    public final void recycleIcons() {
        if (iconArrayRef != null) {
            TypedArray array = (TypedArray) iconArrayRef.get();
            if (array != null) {
                array.recycle();
            }
        }
    }

    public final void reloadIcons(Resources resources) {
        recycleIcons();
        if (resources != null) {
            iconArrayRef = new WeakReference<TypedArray>(resources.obtainTypedArray(iconArrayResId));
        }
    }
}
