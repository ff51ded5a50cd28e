/*
 * Requests and abandons music-stream audio focus for one listener, and turns system focus changes
 * into lost or gained callbacks.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;

    AudioFocusListener listener;

    public AudioFocusHelper(Context context, AudioFocusListener callback) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = callback;
    }

    /**
     * Both focus calls return true only when the system answers AUDIOFOCUS_REQUEST_GRANTED.
     */
    public final boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.abandonAudioFocus(this);
    }

    public final boolean requestFocus(int focusHint) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusHint);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // A null listener makes every focus change a no-op.
        if (this.listener != null) {
            // Full and transient losses report canDuck false and a duckable loss reports true; any
            // other change, such as a transient gain, is ignored.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    this.listener.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    this.listener.onFocusLost(true);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    this.listener.onFocusGained();
                    break;
            }
        }
    }

}
