/*
 * Handles the result of deleting a cached file: on success it marks the key as not cached, resets
 * its status to READY and broadcasts the deletion; on failure it broadcasts an error naming the
 * path.
 */
package com.mivorio.dev86290.app235905;

final class DeleteCallback implements DeleteResultCallback {

    final AudioCacheService service;

    final String key;

    final String path;

    DeleteCallback(AudioCacheService service, String key, String path) {
        this.service = service;
        this.key = key;
        this.path = path;
    }

    @Override
    public final void onDeleteResult(boolean result) {
        if (result) {
            service.cache.setCached(key, false);
            service.cache.setStatus(key, CacheStatus.READY);
            service.broadcastDeleted(key, path);
            return;
        }
        service.broadcastErrorMessage(key, "Unable to delete file: '" + path + "'");
    }
}
