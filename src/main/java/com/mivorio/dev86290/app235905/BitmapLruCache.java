/*
 * A process-wide in-memory bitmap cache keyed by URL, used by Volley's ImageLoader through
 * getBitmap and putBitmap. Capacity and entry sizes are both measured in kilobytes. LruCache
 * evicts the least recently used entries once the total passes a quarter of the maximum heap. A
 * bitmap with either side of 2048 pixels or more is rescaled before it is stored.
 */
package com.mivorio.dev86290.app235905;

import android.graphics.Bitmap;

public class BitmapLruCache extends android.support.v4.util.LruCache<String, Bitmap> implements com.android.volley.toolbox.ImageLoader.ImageCache {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile BitmapLruCache instance = null;

    private BitmapLruCache() {
        // A quarter of the maximum heap in kilobytes, the same unit sizeOf returns. A 256 MB heap gives
        // 65536.
        this((int)(Runtime.getRuntime().maxMemory() / 1024L) / 4);
    }

    private BitmapLruCache(final int size) {
        super(size);
    }

    public static Bitmap scaleIfNecessary(Bitmap bitmap) {
        if (bitmap == null) {
            return bitmap;
        }
        // Either side at 2048 or more triggers a fixed 1024x1024 scale that ignores aspect ratio,
        // so 4000x2000 becomes 1024x1024; if scaling returns null, the original is kept.
        if (bitmap.getHeight() >= 2048 || bitmap.getWidth() >= 2048) {
            final int width = 1024;
            final int height = 1024;
            final boolean filter = true;
            final Bitmap sizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, filter);
            if (sizedBitmap != null) {
                bitmap = sizedBitmap;
            }
        }
        return bitmap;
    }

    public static BitmapLruCache getInstance() {
        if (BitmapLruCache.instance == null) {
            synchronized (BitmapLruCache.class) {
                if (BitmapLruCache.instance == null) {
                    BitmapLruCache.instance = new BitmapLruCache();
                }
            }
        }
        return BitmapLruCache.instance;
    }

    @Override
    public final Bitmap getBitmap(final String url) {
        return this.get(url);
    }

    @Override
    public final void putBitmap(final String url, Bitmap bitmap) {
        bitmap = scaleIfNecessary(bitmap);
        if (bitmap != null) {
            this.put(url, bitmap);
        }
    }

    @Override
    protected final int sizeOf(final String url, final Bitmap value) {
        // Row bytes times height, truncated to KB: a 1024x1024 ARGB_8888 bitmap gives
        // 4096*1024/1024 = 4096. A bitmap under 1 KB counts as 0.
        return value.getRowBytes() * value.getHeight() / 1024;
    }
}
