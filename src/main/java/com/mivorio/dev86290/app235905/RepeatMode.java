/*
 * Three repeat settings; their declaration order fixes the results of ordinal() and values().
 */
package com.mivorio.dev86290.app235905;

/**
 * Repeat modes; only ALL_TRACKS changes how a playlist moves past its ends.
 */
enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
