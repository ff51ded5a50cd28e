package com.mivorio.dev86290.app235905;

import android.widget.ListAdapter;

/**
 * The adapter a feed screen shows its entries through.
 */
interface FeedAdapter extends ListAdapter {
}
