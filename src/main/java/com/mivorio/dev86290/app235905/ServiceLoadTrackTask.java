/*
 * Runnable that defers service.loadTrack, so the call can be posted to a handler or executor and
 * run later.
 */
package com.mivorio.dev86290.app235905;

/**
 * Defers service.loadTrack with the url captured at construction.
 */
final class ServiceLoadTrackTask implements Runnable {

    final AudioService service;

    final String url;

    ServiceLoadTrackTask(AudioService service, String url) {
        this.service = service;
        this.url = url;
    }

    @Override
    public final void run() {
        service.loadTrack(url);
    }
}
