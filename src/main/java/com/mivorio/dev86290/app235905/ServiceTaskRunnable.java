/*
 * Wraps the service's progress update in a Runnable so it can be handed to a Handler or a thread.
 */
package com.mivorio.dev86290.app235905;

/**
 * Runs service.updateProgress when posted or scheduled.
 */
final class ServiceTaskRunnable implements Runnable {

    final AudioService service;

    ServiceTaskRunnable(AudioService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.updateProgress();
    }
}
