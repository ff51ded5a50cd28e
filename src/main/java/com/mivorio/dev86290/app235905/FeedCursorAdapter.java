/*
 * Binds each cursor row to an inflated item view: it sets the title text and starts a network
 * image load for the row's uri. One static ImageLoader serves every instance, set once through
 * setImageLoader before rows are bound.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * Shows each feed entry of the cursor in the given layout: its title in feed_entry_title and its
 * image, loaded through the shared ImageLoader, in feed_entry_image. A layout may leave either out.
 */
final class FeedCursorAdapter extends ResourceCursorAdapter implements FeedAdapter {

    /**
     * Static, so a loader set once applies to every adapter; null until setImageLoader is called.
     */
    private static ImageLoader imageLoader = null;

    FeedCursorAdapter(Context context, Cursor cursor, int layoutId) {
        // Flags 0 asks for neither auto-requery nor a content observer.
        super(context, layoutId, cursor, 0);
    }

    static void setImageLoader(ImageLoader loader) {
        imageLoader = loader;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TextView titleView = (TextView) view.findViewById(R.id.feed_entry_title);
        if (titleView != null) {
            titleView.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        }
        final NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.feed_entry_image);
        if (imageView != null) {
            imageView.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("uri")), imageLoader);
        }
    }
}
