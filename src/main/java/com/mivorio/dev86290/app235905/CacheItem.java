/*
 * Holds one track's cache record (URL, saved position, status, downloaded flag) as an immutable
 * value that can cross process and component boundaries as a Parcelable. Instances are built from
 * a CacheItemBuilder, and the Parcel constructor rebuilds them field by field. The parcel format
 * is positional, so writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.mivorio.dev86290.app235905;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cache entry: the track's URL, its saved position, its status and whether the file is
 * downloaded. Changes are made through a CacheItemBuilder copy.
 */
public final class CacheItem implements Parcelable {
    /**
     * Unparcels through CacheItemCreator, which is expected to call the Parcel constructor below.
     */
    public static final Parcelable.Creator CREATOR = new CacheItemCreator();

    /**
     * A single shared instance with status NONE, so every call to empty() returns the same object.
     */
    private static final CacheItem EMPTY;
    static {
        CacheItemBuilder builder = new CacheItemBuilder();
        builder.status = CacheStatus.NONE;
        EMPTY = builder.build();
    }

    final String url;
    final int position;
    final CacheStatus status;
    final boolean downloaded;

    CacheItem(CacheItemBuilder builder) {
        this.url = builder.url;
        this.position = builder.position;
        this.status = builder.status;
        this.downloaded = builder.downloaded;
    }

    CacheItem(Parcel parcel) {
        this.url = parcel.readString();
        this.position = parcel.readInt();
        String statusName = parcel.readString();
        // A null name comes back as a null status; a name that matches no constant makes valueOf
        // throw.
        this.status = statusName != null ? CacheStatus.valueOf(statusName) : null;
        this.downloaded = parcel.readInt() != 0;
    }

    public static CacheItem empty() {
        return EMPTY;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: url, position, status name or null, then
        // downloaded as 1 or 0.
        dest.writeString(url);
        dest.writeInt(position);
        dest.writeString(status != null ? status.name() : null);
        dest.writeInt(downloaded ? 1 : 0);
    }
}
