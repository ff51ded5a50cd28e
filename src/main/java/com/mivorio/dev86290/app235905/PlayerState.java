/*
 * Four playback states: stopped, preparing, playing and paused.
 */
package com.mivorio.dev86290.app235905;

enum PlayerState {
    Stopped,
    Preparing,
    Playing,
    Paused
}
