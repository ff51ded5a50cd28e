/*
 * Callback for audio focus changes, where canDuck is true only for a transient loss that allows
 * ducking.
 */
package com.mivorio.dev86290.app235905;

public interface AudioFocusListener {

    void onFocusLost(boolean canDuck);

    void onFocusGained();
}
