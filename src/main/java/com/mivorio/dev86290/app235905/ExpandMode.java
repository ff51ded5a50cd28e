/*
 * Lists the ways a playlist's tracks may be added; manual is the only one.
 */
package com.mivorio.dev86290.app235905;

/**
 * MANUAL: a playlist's tracks are added only when it is expanded on request (the playlist
 * manager's EXPAND).
 */
enum ExpandMode {
    MANUAL
}
