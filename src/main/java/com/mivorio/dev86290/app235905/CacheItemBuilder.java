/*
 * A mutable holder for a CacheItem's url, position, status and downloaded flag, which build hands
 * to CacheItem's constructor. Defaults are an empty url and position 0, and the copy constructor
 * loads all four fields.
 */
package com.mivorio.dev86290.app235905;

public final class CacheItemBuilder {
    String url = "";
    int position = 0;
    CacheStatus status;
    boolean downloaded;

    public CacheItemBuilder() {
    }

    public CacheItemBuilder(final CacheItem item) {
        super();
        this.position = item.position;
        this.status = item.status;
        this.downloaded = item.downloaded;
        this.url = item.url;
    }

    public final CacheItem build() {
        return new CacheItem(this);
    }
}
