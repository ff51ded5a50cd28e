/*
 * Wraps a single MediaPlayer that is used once: AudioService builds one per source, calls prepare,
 * and later releases it through setPlayer. Preparation is asynchronous. onPrepared marks the
 * player prepared, applies any stored start position, starts playback and only then tells the
 * service. Completion and errors go straight to the service, which implements both listeners.
 */
package com.mivorio.dev86290.app235905;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * One MediaPlayer for one source: a file in the assets, a file path or a URL. prepare() opens the
 * source and starts playback once it is prepared; the service hears of that, of the end and of
 * errors as the MediaPlayer's listener.
 */
final class AudioPlayer implements MediaPlayer.OnPreparedListener {

    final MediaPlayer mediaPlayer = new MediaPlayer();

    final String source;

    private final boolean asset;

    private final AudioService service;

    /**
     * Set by onPrepared and cleared by release; the service reads it through isPrepared.
     */
    boolean prepared;

    /**
     * Where playback starts, in milliseconds; a seek before the player is prepared lands here.
     */
    private int startPosition;

    AudioPlayer(AudioService service, String source, boolean asset) {
        this.service = service;
        this.source = source;
        this.asset = asset;
        // The listeners are set before any data source, so every callback from prepareAsync
        // reaches them.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /**
     * A source that cannot be opened is reported to the service like an error while preparing.
     */
    void prepare() {
        try {
            if (asset) {
                // An asset is opened as a descriptor with its offset and length because it lives
                // inside the APK; the descriptor can be closed once setDataSource has taken it.
                AssetFileDescriptor descriptor = service.getAssets().openFd(source);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(source);
            }
            // Returns at once; onPrepared follows when the source is ready, or the error listener
            // fires instead.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A synchronous failure takes the same path as an asynchronous one, so the service
            // handles both in the same way.
            service.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A start at 0 needs no seek.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        service.onPrepared(mp);
    }

    /**
     * A position can be given before preparing, or to a prepared track that has a length.
     */
    boolean canPerform(PlaybackAction action) {
        // Every other action is refused; once prepared, a duration of 0 or less, as a live stream
        // has, blocks seeking.
        return (action == PlaybackAction.SEEK_TO) && (!prepared || mediaPlayer.getDuration() > 0);
    }

    void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        } else {
            startPosition = position;
        }
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * -1 until prepared.
     */
    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * 0 until prepared; a live stream has none.
     */
    int getDuration() {
        return prepared ? Math.max(mediaPlayer.getDuration(), 0) : 0;
    }

    void release() {
        // prepared is cleared first, so isPrepared reads false once the player is gone.
        prepared = false;
        mediaPlayer.release();
    }
}
