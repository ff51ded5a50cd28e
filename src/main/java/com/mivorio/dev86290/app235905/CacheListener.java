/*
 * Callback that receives a cache item's key together with its new status.
 */
package com.mivorio.dev86290.app235905;

public interface CacheListener {

    void onItemChanged(String key, CacheStatus status);
}
