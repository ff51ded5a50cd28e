/*
 * Forwards a cache item change to the service as a status broadcast, then to the service's
 * listener when one is set, reaching the service through a loader receiver.
 */
package com.mivorio.dev86290.app235905;

final class LoadCallback implements CacheListener {

    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoadCallback(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onItemChanged(String key, CacheStatus status) {
        receiver.service.broadcastStatusChange(key, status);
        if (receiver.service.listener != null) {
            receiver.service.listener.onItemChanged(key, status);
        }
    }
}
