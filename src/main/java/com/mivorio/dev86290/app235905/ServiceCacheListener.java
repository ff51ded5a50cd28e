/*
 * Reports a cache item change to the service as a status broadcast, then passes it to the
 * service's listener if one is set.
 */
package com.mivorio.dev86290.app235905;

final class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public final void onItemChanged(String key, CacheStatus status) {
        service.broadcastStatusChange(key, status);
        if (service.listener != null) {
            service.listener.onItemChanged(key, status);
        }
    }
}
