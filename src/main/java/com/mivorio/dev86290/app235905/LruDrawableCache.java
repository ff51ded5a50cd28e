/*
 * Stores icon drawables as bitmaps in an LRU cache keyed by the icon index as a decimal string,
 * and builds a BitmapDrawable on each read. Reads need the weakly held context for its Resources;
 * once the context is gone every read returns null, even when the bitmap is cached.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruDrawableCache implements DrawableCache {

    private final LruCache cache;

    private WeakReference contextRef;

    public LruDrawableCache(Context context) {
        this.cache = new LruCache(context);
        this.contextRef = new WeakReference<Context>(context);
    }

    @Override
    public final Drawable getDrawable(int iconIndex) {
        // Index 7 is stored under the key "7"; each call wraps the same cached bitmap in a new
        // BitmapDrawable.
        final Bitmap bitmap = this.cache.get(Integer.toString(iconIndex));
        Resources resources = null;
        if (this.contextRef != null) {
            final Context context = (Context) this.contextRef.get();
            if (context != null) {
                resources = context.getResources();
            }
        }
        if (bitmap == null || resources == null) {
            return null;
        }
        return new BitmapDrawable(resources, bitmap);
    }

    @Override
    public final void putDrawable(int iconIndex, Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // A non-bitmap drawable is rendered into a new ARGB_8888 bitmap at its intrinsic size;
            // a drawable with no intrinsic size, which reports -1, is drawn into a 1 by 1 bitmap.
            int width = drawable.getIntrinsicWidth();
            if (width <= 0) {
                width = 1;
            }
            int height = drawable.getIntrinsicHeight();
            if (height <= 0) {
                height = 1;
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        if (bitmap != null) {
            this.cache.set(Integer.toString(iconIndex), bitmap);
        }
    }

    /**
     * Checks only for the bitmap, so this can return true while getDrawable returns null for lack
     * of Resources.
     */
    @Override
    public final boolean containsDrawable(int iconIndex) {
        return this.cache.get(Integer.toString(iconIndex)) != null;
    }
}
