package com.mivorio.dev86290.app235905;

/**
 * Defers service.prepareTrack with the track captured at construction.
 */
final class ServiceStringDeferred implements Runnable {

    final AudioService service;

    final String track;

    ServiceStringDeferred(AudioService service, String track) {
        this.service = service;
        this.track = track;
    }

    @Override
    public final void run() {
        service.prepareTrack(track);
    }
}
