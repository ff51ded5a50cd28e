package com.mivorio.dev86290.app235905;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * purpose is to play sounds when button are pressed.
 */
public class SoundboardService extends AudioService {



//-----------------------------------
// Methods
//-----------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        //update state
        setPlayerState(PlayerState.Playing);

        //call base class method
        setStatusText(getTitle() + " (playing)");

        // broadcast player state
        broadcastPlayerState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final protected void onPlaybackReset() {
        // nop
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final protected void onPlaybackStop() {
        // nop
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final protected void onPlaybackPause() {
        // nop
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final protected void onPlaybackRelease() {
        // nop
    }

    /**
     * Called on play event.
     */
    @Override
    final void play(Intent intent) {

        //if already playing and seeking is possible, restart from the beginning
        if(state == PlayerState.Playing && player != null && player.canPerform(PlaybackAction.SEEK_TO)) {
            // Pressing the same sound again replays it from the start instead of being ignored;
            // this only happens when the player allows seeking.
            player.seekTo(0);
        }

        //do stuff
        super.play(intent);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    final void requestAudioFocus() {

        //already own focus or audio focus does not exist
        if(focusState != FocusState.Focused && audioFocusHelper != null) {

            // ask for the focus of the music stream
            if(audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {

                // set focus
                focusState = FocusState.Focused;
            }
        }
    }

    /**
     * Don't do anything.
     */
    @Override
    final protected void onProgress(String message, long duration) {
        // nop
    }

    /**
     * Don't do anything.
     */
    @Override
    final protected void onStatus(String status) {
        // nop
    }

    /**
     * Returns the service type id.
     *
     * @return service type id
     */
    @Override
    final int getServiceTypeId() {
        // The same constant is returned for every instance of this service.
        return 1;
    }

    /**
     * Returns the notification id.
     */
    @Override
    final int getNotificationId() {
        // The notification id is fixed, so repeated notifications from this service replace one
        // another.
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public String getPlayAction() {
        // onStartCommand compares intent actions with these exact strings, so any sender must use
        // the same text.
        return "com.mivorio.dev86290.app235905.soundboard.action.PLAY";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public String getPauseAction() {
        return "com.mivorio.dev86290.app235905.soundboard.action.PAUSE";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public String getStopAction() {
        return "com.mivorio.dev86290.app235905.soundboard.action.STOP";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public String getSkipAction() {
        return "com.mivorio.dev86290.app235905.soundboard.action.SKIP";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public String getRewindAction() {
        return "com.mivorio.dev86290.app235905.soundboard.action.REWIND";
    }


    /**
     * Service Binder, used by activity to communicate with the Service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action must not be null here. Actions that match nothing are ignored,
        // and the URL action is matched by its literal string.
        String action = intent.getAction();

        // handle action
        if(action.equals(getPlayAction())) {

            // play
            play(intent);
        }
        else if(action.equals(getPauseAction())) {

            // pause
            pause();
        }
        else if (action.equals(getSkipAction())) {

            // skip
            skip();
        }
        else if (action.equals(getStopAction())) {

            // stop
            stop();
        }
        else if (action.equals(getRewindAction())) {

            // rewind
            rewind();
        }
        else if(action.equals("com.mivorio.dev86290.app235905.soundboard.action.URL")) {

            // play new url
            playUrl(intent);
        }

        // 2 = start will not stay alive, if it's killed by low memory event.
        return START_NOT_STICKY;
    }
}
