package com.mivorio.dev86290.app235905;

/**
 * String-keyed store of cache items, their statuses and small typed values, shared by the audio
 * cache callbacks.
 */
public interface CacheStore {

    String getPath(String key);

    String getUrl(String key);

    boolean isStale(String key);

    boolean hasKey(String key);

    CacheStatus getItemOrNull(String key);

    int getInt(String key);

    void putTimed(String key, int ttlSeconds, CacheStatus status);

    void putItem(String key, CacheStatus status);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    String getStringValue(String key);

    void addListener(CacheListener listener);

    String getName();

    CacheItem getItem(String key);
}
