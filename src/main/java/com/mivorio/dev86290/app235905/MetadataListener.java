/*
 * Callback through which FileTrackInfoTask delivers tags on the main thread.
 */
package com.mivorio.dev86290.app235905;

public interface MetadataListener {

    /**
     * Receives a track's tags; Metadata.empty() when they could not be read.
     */
    void onMetadataLoaded(Metadata metadata);
}
