package com.mivorio.dev86290.app235905;

public final class CacheItemBuilder {
    String title = "";
    int count = 0;
    CacheStatus source;
    boolean enabled;

    public CacheItemBuilder() {
    }

    /**
     * Copies all four fields from item, which must not be null.
     */
    public CacheItemBuilder(final CacheItem item) {
        super();
        this.count = item.count;
        this.source = item.source;
        this.enabled = item.enabled;
        this.title = item.title;
    }

    public final CacheItem build() {
        return new CacheItem(this, (byte) 0);
    }
}
