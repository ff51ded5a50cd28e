/*
 * Chooses between the two ways a remote episode reaches the player.
 */
package com.mivorio.dev86290.app235905;

/**
 * How a remote episode is played: streamed straight away, or downloaded to the cache first and
 * played once the download ends.
 */
enum PlaybackSource {
    STREAM,
    DOWNLOAD
}
