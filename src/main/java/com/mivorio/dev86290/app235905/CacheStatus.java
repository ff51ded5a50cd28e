/*
 * Lists the states a cached track moves through, from download to playback, and ties each state to
 * a string resource for display.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;

/**
 * Download and playback state of one cached track, with the label the screens show for it.
 */
public enum CacheStatus {
    NONE(R.string.cache_status_none),
    READY(R.string.cache_status_ready),
    QUEUED(R.string.cache_status_queued),
    DOWNLOADING(R.string.cache_status_downloading),
    DOWNLOADED(R.string.cache_status_downloaded),
    CANCELLED(R.string.cache_status_cancelled),
    ERROR(R.string.cache_status_error),
    STREAMING(R.string.cache_status_streaming),
    PLAYING(R.string.cache_status_playing),
    PAUSED(R.string.cache_status_paused),
    STOPPED(R.string.cache_status_stopped);

    private final int labelId;

    CacheStatus(int labelId) {
        this.labelId = labelId;
    }

    /**
     * Resolves the resource on every call, so the label comes from whatever resources the given
     * context currently holds.
     */
    public String getLabel(Context context) {
        return context.getString(labelId);
    }
}
