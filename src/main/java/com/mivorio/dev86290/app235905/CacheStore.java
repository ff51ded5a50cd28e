package com.mivorio.dev86290.app235905;

/**
 * String-keyed store of cache items (status, saved position, downloaded flag and URL per key),
 * shared by the audio cache callbacks.
 */
public interface CacheStore {

    String getPath(String key);

    String getUrl(String key);

    boolean isCached(String key);

    boolean hasKey(String key);

    CacheStatus getStatus(String key);

    int getPosition(String key);

    void putTimed(String key, int position, CacheStatus status);

    void setStatus(String key, CacheStatus status);

    void setPosition(String key, int value);

    void setCached(String key, boolean value);

    void putString(String key, String value);

    String getStringValue(String key);

    void addListener(CacheListener listener);

    String getFolder();

    CacheItem getItem(String key);
}
