package com.mivorio.dev86290.app235905;

/**
 * Defers service.loadTrack with the track captured at construction.
 */
final class ServiceStringTask implements Runnable {

    final AudioService service;

    final String track;

    ServiceStringTask(AudioService service, String track) {
        this.service = service;
        this.track = track;
    }

    @Override
    public final void run() {
        service.loadTrack(track);
    }
}
