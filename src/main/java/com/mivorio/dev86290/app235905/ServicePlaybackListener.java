/*
 * Handles stream info for the service. After pending work is cancelled, a missing or empty stream,
 * or one without a URL, sends the service to its fallback source. A usable URL becomes the current
 * item's source, and a load is scheduled with a delay that depends on network speed.
 */
package com.mivorio.dev86290.app235905;

final class ServicePlaybackListener implements PlaybackListener {

    final AudioService service;

    ServicePlaybackListener(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onStreamInfo(StreamInfo stream) {
        service.cancelPending();
        if (stream == null || stream == StreamInfo.empty()) {
            if (service.fallbackSource != null) {
                service.prepareTrack(service.fallbackSource.getUri());
            }
        } else {
            String itemUrl = stream.getUrl();
            if (itemUrl == null || "".equals(itemUrl)) {
                if (service.fallbackSource != null) {
                    service.prepareTrack(service.fallbackSource.getUri());
                }
            } else {
                // The player is rebuilt only when the URL differs from the current item's, so
                // repeated info for the same stream keeps the existing player.
                if (service.currentItem == null || !itemUrl.equals(service.currentItem.getUri())) {
                    AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
                    builder.source = itemUrl;
                    service.currentItem = builder.build();
                    service.setPlayer(service.createPlayer());
                    service.refreshItem();
                }

                long streamDelay = NetworkChecker.isFastNetwork(service)
                        ? AudioService.STREAM_DELAY_FAST
                        : AudioService.STREAM_DELAY_SLOW;
                service.scheduleLoad(service.currentItem.getUri(), streamDelay);
            }
        }
    }
}
