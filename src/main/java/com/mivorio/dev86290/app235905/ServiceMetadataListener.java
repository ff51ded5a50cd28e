/*
 * For non-empty metadata, replaces the service's current item with a copy that uses the metadata's
 * source, then recreates the player and refreshes; in every case it then tells the service that
 * the metadata lookup is done.
 */
package com.mivorio.dev86290.app235905;

final class ServiceMetadataListener implements MetadataListener {

    final AudioService service;

    ServiceMetadataListener(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        if (metadata != null && metadata != Metadata.empty()) {
            AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
            builder.source = metadata.getSource();
            service.currentItem = builder.build();
            service.setPlayer(service.createPlayer());
            service.refreshItem();
        }
        service.onMetadataLookupDone();
    }
}
