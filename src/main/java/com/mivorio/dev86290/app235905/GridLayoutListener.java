/*
 * Runs once after the grid's first layout, when its width is known. It writes spacing and column
 * width back into the activity, then hands over any adapter the activity held back.
 */
package com.mivorio.dev86290.app235905;

import android.view.ViewTreeObserver;
import android.widget.GridView;

/**
 * Waits for the photo grid's first layout: then sizes its columns and attaches the adapter that
 * was kept until the grid was laid out.
 */
final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final Flickr3014 activity;

    GridLayoutListener(Flickr3014 activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        final GridView gridView = (GridView) activity.findViewById(R.id.gridview);
        // Only the first layout is needed.
        gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        final int columns = gridView.getNumColumns();
        activity.spacing = gridView.getHorizontalSpacing();
        // The width left after padding and gaps is split evenly. For example, width 1080, padding
        // 8 on each side, 3 columns and spacing 12 give (1080 - 16 - 24) / 3 = 346 by integer
        // division.
        activity.columnWidth = (gridView.getWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight() - (columns - 1) * activity.spacing) / columns;
        gridView.setColumnWidth(activity.columnWidth);

        activity.gridLaidOut = true;
        if (activity.adapter != null) {
            activity.setFeedAdapter(activity.adapter);
        }
    }
}
