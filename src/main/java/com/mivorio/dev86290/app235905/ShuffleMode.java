/*
 * Two playback orders; SEQUENTIAL is declared first, so its ordinal is 0.
 */
package com.mivorio.dev86290.app235905;

/**
 * Order in which a playlist moves to its next track.
 */
enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE
}
