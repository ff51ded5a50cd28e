/*
 * Only one action, seeking, can be asked about.
 */
package com.mivorio.dev86290.app235905;

/**
 * What a player is asked whether it can do; a live stream has no position to seek to.
 */
enum PlaybackAction {
    SEEK_TO
}
