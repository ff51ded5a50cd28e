/*
 * Two-valued source kind for playlist items; isLiveStream is true only for STREAM.
 */
package com.mivorio.dev86290.app235905;

/**
 * How an item's audio is reached: URI plays the item's own URI (a podcast episode, a bundled asset
 * or a file); STREAM names a live stream, whose playable URL is looked up remotely.
 */
public enum PlaylistSource {
    URI,
    STREAM;

    boolean isLiveStream() {
        return this == STREAM;
    }
}
