/*
 * Receives stream info for AudioService and decides between reporting an error and starting
 * playback. A null, empty or offline stream shows an error. If playback has not been stopped, it
 * schedules the update runnable, prepares the player and broadcasts state. A stop that comes
 * before the info arrives also shows the access error.
 */
package com.mivorio.dev86290.app235905;

final class ServiceStreamListener implements PlaybackListener {
    final AudioService service;

    ServiceStreamListener(final AudioService service) {
        this.service = service;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            this.service.showError(this.service.getString(R.string.error_accessing_audio_file));
        }
        else if (!streamInfo.isOnline()) {
            this.service.showError(this.service.getString(R.string.shoutcast_stream_offline));
        }
        else if (!this.service.playbackStopped) {
            // The update runnable first runs 100 ms later and is queued before the player is
            // prepared.
            this.service.handler.postDelayed(this.service.updateRunnable, 100L);
            this.service.player.prepare();
            this.service.broadcastPlayerState();
        }
        else {
            this.service.showError(this.service.getString(R.string.error_accessing_audio_file));
        }
    }
}
