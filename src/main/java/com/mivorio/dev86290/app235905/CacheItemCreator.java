/*
 * A Parcelable creator that rebuilds each CacheItem through CacheItem's Parcel constructor and
 * allocates typed CacheItem arrays.
 */
package com.mivorio.dev86290.app235905;

import android.os.Parcel;
import android.os.Parcelable;

final class CacheItemCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel source) {
        return new CacheItem(source);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new CacheItem[size];
    }
}
