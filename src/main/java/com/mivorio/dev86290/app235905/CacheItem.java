package com.mivorio.dev86290.app235905;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cache entry: title holds the track's URL, count its saved position, source its status and
 * enabled whether the file is downloaded. Changes are made through a CacheItemBuilder copy.
 */
public final class CacheItem implements Parcelable {
    public static final Parcelable.Creator CREATOR = new CacheItemCreator();

    private static final CacheItem EMPTY;
    static {
        CacheItemBuilder builder = new CacheItemBuilder();
        builder.source = CacheStatus.NONE;
        EMPTY = builder.build();
    }

    final String title;
    final int count;
    final CacheStatus source;
    final boolean enabled;

    CacheItem(CacheItemBuilder builder, byte unused) {
        this.title = builder.title;
        this.count = builder.count;
        this.source = builder.source;
        this.enabled = builder.enabled;
    }

    CacheItem(Parcel parcel, byte unused) {
        this.title = parcel.readString();
        this.count = parcel.readInt();
        String status = parcel.readString();
        this.source = status != null ? CacheStatus.valueOf(status) : null;
        this.enabled = parcel.readInt() != 0;
    }

    public static CacheItem empty() {
        return EMPTY;
    }

    public CacheStatus getStatus() {
        return source;
    }

    public boolean isDownloaded() {
        return enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(count);
        dest.writeString(source != null ? source.name() : null);
        dest.writeInt(enabled ? 1 : 0);
    }
}
