/*
 * Runnable that defers service.prepareTrack, so the call can be posted to a handler or executor
 * and run later.
 */
package com.mivorio.dev86290.app235905;

/**
 * Defers service.prepareTrack with the url captured at construction.
 */
final class ServicePrepareTrackTask implements Runnable {

    final AudioService service;

    final String url;

    ServicePrepareTrackTask(AudioService service, String url) {
        this.service = service;
        this.url = url;
    }

    @Override
    public final void run() {
        service.prepareTrack(url);
    }
}
