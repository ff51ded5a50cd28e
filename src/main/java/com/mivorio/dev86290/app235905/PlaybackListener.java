/*
 * Callback through which live stream statistics reach a caller.
 */
package com.mivorio.dev86290.app235905;

public interface PlaybackListener {

    /**
     * Receives a live stream's statistics; StreamInfo.empty() when they could not be read.
     */
    void onStreamInfo(StreamInfo info);
}
