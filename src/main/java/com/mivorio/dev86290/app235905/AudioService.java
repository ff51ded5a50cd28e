/*
 * onStartCommand turns action intents into play, pause, stop, skip, previous and rewind, and the
 * screens call the remaining methods directly. Every new track goes through startTrack. It drops
 * pending work, stops the old track, resets the per-track fields and builds an AudioPlayer. It
 * then chooses one of three starts: a stream URL lookup, a tag read that ends in
 * onMetadataLookupDone, or an immediate prepare. The player reports back through onPrepared,
 * onCompletion and onError. The state field is mirrored into the playlist by setPlayerState and
 * into the cache item by refreshCacheStatus. One Handler runs both the per-second updates and the
 * single pending load or retry.
 */
package com.mivorio.dev86290.app235905;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

/**
 * Plays the tracks of the playlist the screens hand over, one MediaPlayer at a time, and tells the
 * screens through broadcasts. An asset plays from the playlist's audio folder, a downloaded episode
 * from the cache's file, a remote one from its URL. A live stream plays once its URL and stream
 * status are looked up, and is tried again after a failure, as often and as late as the network's
 * speed allows.
 */
public class AudioService extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusListener {

    /**
     * Wait between a live stream's URL lookup and its status check.
     */
    static final long STREAM_DELAY_FAST = 500;
    static final long STREAM_DELAY_SLOW = 2000;

    /**
     * Wait before a stream that came up is checked again; wait before a failed one is retried.
     */
    static final long RETRY_DELAY_FAST = 4000;
    static final long RETRY_DELAY_SLOW = 15000;
    static final long ERROR_DELAY_FAST = 20000;
    static final long ERROR_DELAY_SLOW = 90000;

    /**
     * onUrlLookupDone picks one of these with NetworkChecker.isFastNetwork; once retryCount
     * reaches the pick and no player is prepared, the stream is given up.
     */
    static final int MAX_RETRIES_FAST = 5;
    static final int MAX_RETRIES_SLOW = 3;

    /**
     * The channel created in onCreate on Android O and later and used by every notification; both
     * places must name the same channel.
     */
    private static final String NOTIFICATION_CHANNEL = "playback";

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, so
     * updates, loads and retries all run on that thread.
     */
    final Handler handler = new Handler();

    /**
     * Posted while a track prepares or plays: broadcasts the position every second.
     */
    final Runnable updateRunnable = new ServiceTaskRunnable(this);

    /**
     * Null until the cache connection delivers it. Reads of it either check for null or, as in
     * createPlayer, rely on isDownloaded having already checked.
     */
    AudioCacheService cacheService;
    boolean cacheServiceBound;
    private final ServiceConnection cacheConnection = new ServiceCacheConnection(this);

    AudioFocusHelper audioFocusHelper;
    /**
     * Moved by requestAudioFocus, onFocusLost, onFocusGained and onPlaybackRelease; it starts as
     * if no focus were held.
     */
    FocusState focusState = FocusState.NoFocusNoDuck;

    /**
     * Told either the URL that played (from onPrepared) or null for a failure (from onCompletion
     * and onError), together with the fallback URI.
     */
    private final UrlListener urlListener = new ServiceUrlListener(this);

    private Playlist playlist;
    private RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * The track being played, null before the first; fallbackSource is the one to go back to
     * when a looked-up stream URL fails.
     */
    AudioItem currentItem;
    AudioItem fallbackSource;

    AudioPlayer player;
    PlayerState state = PlayerState.Stopped;

    /**
     * True once stopped; a lookup or retry still under way then starts nothing.
     */
    boolean playbackStopped;
    /**
     * Set to 0 by startTrack and compared with MAX_RETRIES_FAST or MAX_RETRIES_SLOW in
     * onUrlLookupDone.
     */
    int retryCount;

    /**
     * Set for each track in startTrack: streaming for live streams and for remote tracks that are
     * not downloaded, playingDownload for a downloaded track that is not live.
     */
    private boolean streaming;
    private boolean playingDownload;
    /**
     * active is true from startTrack until stop; userInitiated tells onFocusGained whether a pause
     * was the user's own.
     */
    private boolean active;
    private boolean userInitiated;
    private int playerType;
    /**
     * Where the current track starts, in milliseconds; createPlayer hands it to the new player.
     */
    private int startPosition;
    private String nowPlayingText = "";

    /**
     * At most one delayed load or retry; schedule replaces it and cancelPending drops it.
     */
    private Runnable pendingTask;
    /**
     * The running track-info lookup, kept so it can be cancelled when the track changes or
     * playback stops.
     */
    private Cancelable lookupTask;

    @Override
    public void onCreate() {
        super.onCreate();
        playerType = getServiceTypeId();
        nowPlayingText = getString(R.string.no_track);
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        // The channel must exist before showNotification posts to it on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // setPackage keeps the action within this app, and BIND_AUTO_CREATE starts the cache
        // service if it is not already running.
        bindService(new Intent("com.mivorio.dev86290.app235905.AudioCache.action.START").setPackage(getPackageName()), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // stop runs before unbinding, so the last status and position reach the cache service
        // while it is still bound.
        stop();
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            previous();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // The system does not restart the service after killing it, and an action not matched
        // above is ignored.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev86290.app235905.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev86290.app235905.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev86290.app235905.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev86290.app235905.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev86290.app235905.audio.action.PREVIOUS";
    }

    /**
     * Skipping moves to the next track.
     */
    public String getSkipAction() {
        return getNextAction();
    }

    public String getRewindAction() {
        return "com.mivorio.dev86290.app235905.audio.action.REWIND";
    }

    /**
     * The player type broadcast unless a PLAY intent names another; the screens follow type 2.
     */
    int getServiceTypeId() {
        return 2;
    }

    int getNotificationId() {
        return 1;
    }

    /**
     * PLAY: TRACK_INDEX (default the playlist's current track; without a playlist, the track
     * last played), SEEK_TO in milliseconds and PLAYER_TYPE. The track already loaded goes on
     * (a pause ends); any other starts.
     */
    void play(Intent intent) {
        // Every PLAY resets the player type, which every later state broadcast carries.
        playerType = intent.getIntExtra("com.mivorio.dev86290.app235905.extra.PLAYER_TYPE", getServiceTypeId());
        int position = intent.getIntExtra("com.mivorio.dev86290.app235905.extra.SEEK_TO", -1);
        // A TRACK_INDEX the playlist rejects ends the request; without the extra, the current
        // index is simply set again.
        if (playlist != null && !playlist.setCurrentIndex(intent.getIntExtra("com.mivorio.dev86290.app235905.extra.TRACK_INDEX", getTrackIndex()))) {
            return;
        }
        AudioItem item = (playlist != null) ? playlist.getCurrentItem() : currentItem;
        if (item == null) {
            return;
        }
        // With the same title and source while Preparing, Playing or Paused, only the position and
        // the pause change; for example, SEEK_TO 30000 on a paused track seeks and then resumes.
        if (player != null && state != PlayerState.Stopped && item.isSameAs(currentItem)) {
            if (position >= 0) {
                seekTo(position);
            }
            if (state == PlayerState.Paused) {
                resume();
            }
        } else {
            // A missing SEEK_TO arrives as -1 and starts the track at 0.
            startTrack(item, Math.max(position, 0));
        }
    }

    /**
     * URL: plays the URL in the FILE extra, outside any playlist.
     */
    void playUrl(Intent intent) {
        AudioItemBuilder builder = new AudioItemBuilder();
        builder.source = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILE");
        // The URL doubles as the title; every other field keeps the builder's default.
        builder.title = builder.source;
        startTrack(builder.build(), 0);
    }

    /**
     * Resumes the playlist's track when the playlist was left playing; a remote episode that is
     * not downloaded plays only when streaming is the chosen source.
     */
    void playTrack(PlaybackSource source) {
        // Acts only when the playlist was left Playing and this service has nothing loaded.
        if (playlist == null || playlist.getPlayerState() != PlayerState.Playing || state != PlayerState.Stopped) {
            return;
        }
        AudioItem item = playlist.getCurrentItem();
        // A remote, non-live episode that is not downloaded is skipped unless the source is
        // STREAM; assets, local files and live streams always pass this test.
        if (item == null || (source != PlaybackSource.STREAM && item.isCacheable() && !isDownloaded(item))) {
            return;
        }
        startTrack(item, savedPosition(item));
    }

    private boolean isDownloaded(AudioItem item) {
        // False while the cache service is not connected, so the track then streams.
        return cacheService != null && cacheService.isCached(item.getUri());
    }

    private void startTrack(AudioItem item, int position) {
        // An older lookup or retry is cancelled first, so it cannot start the previous track's URL
        // in place of the new one.
        cancelPending();
        // The old track is stopped while currentItem still names it, so onPlaybackStop saves its
        // status and position under its own URI.
        if (currentItem != null && state != PlayerState.Stopped) {
            setPlayerState(PlayerState.Stopped);
            onPlaybackStop();
        }
        // Computed before currentItem is replaced, so restarting the same track sends no
        // TRACK_CHANGED.
        boolean trackChanged = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        fallbackSource = item;
        retryCount = 0;
        playbackStopped = false;
        active = true;
        // A remote episode that is not downloaded streams; a downloaded one plays its file; an
        // asset does neither; a live stream always streams.
        playingDownload = !item.isLiveStream() && isDownloaded(item);
        streaming = item.isLiveStream() || (item.isRemote() && !playingDownload);
        // Must be set before createPlayer, which passes it to the new player's seekTo.
        startPosition = position;
        setPlayer(createPlayer());
        setPlayerState(PlayerState.Preparing);
        broadcastPlayerState();
        if (trackChanged && playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev86290.app235905.broadcast.TRACK_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev86290.app235905.extra.TRACK_INDEX", playlist.getCurrentIndex());
            sendBroadcast(intent);
        }
        // Focus is requested before any preparation begins.
        requestAudioFocus();
        if (item.isLiveStream()) {
            // the stream's URL first; ServicePlaybackListener then schedules its status check
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new ServicePlaybackListener(this));
            lookupTask = task;
            task.execute(item.getUri());
        } else if (item.isAsset() || playingDownload) {
            player.prepare();
        } else {
            // a file read from its URI has its tags read first; onMetadataLookupDone prepares it
            FileTrackInfoTask task = new FileTrackInfoTask(new ServiceMetadataListener(this));
            lookupTask = task;
            task.execute(item.getUri());
        }
    }

    /**
     * A player for the current item: an asset from the playlist's audio folder, a downloaded
     * episode from the cache's file, anything else from its URL.
     */
    AudioPlayer createPlayer() {
        AudioPlayer newPlayer;
        if (currentItem.isAsset()) {
            String folder = (playlist != null) ? playlist.getAudioFolder() : "";
            // For example, folder audio and URI intro.mp3 give audio/intro.mp3; with no playlist
            // or an empty folder the URI is used as it is.
            String path = (folder != null && folder.length() > 0) ? folder + "/" + currentItem.getUri() : currentItem.getUri();
            newPlayer = new AudioPlayer(this, path, true);
        } else if (playingDownload) {
            // cacheService is not null here, because playingDownload is true only when
            // isDownloaded found it connected.
            newPlayer = new AudioPlayer(this, cacheService.getPath(currentItem.getUri()), false);
        } else {
            newPlayer = new AudioPlayer(this, currentItem.getUri(), false);
        }
        // On a player that is not yet prepared this only stores the start, which onPrepared
        // applies.
        newPlayer.seekTo(startPosition);
        return newPlayer;
    }

    /**
     * The previous player is released.
     */
    void setPlayer(AudioPlayer newPlayer) {
        // Passing the current player again releases nothing; passing null releases it and leaves
        // no player.
        if (player != null && player != newPlayer) {
            player.release();
        }
        player = newPlayer;
    }

    /**
     * Checks a live stream's status; ServiceStreamListener starts it or shows why not.
     */
    void loadTrack(String url) {
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new ServiceStreamListener(this));
        lookupTask = task;
        task.execute(url);
    }

    /**
     * Plays a stream's URL as it is; nothing happens while a stream is up (playing or paused).
     */
    void prepareTrack(String url) {
        if (isPrepared()) {
            return;
        }
        // An unprepared player, such as one left by a failed attempt, is replaced, and setPlayer
        // releases it.
        setPlayer(new AudioPlayer(this, url, false));
        // The state is broadcast only when it changes, so repeated retries while Preparing send
        // nothing new.
        if (state != PlayerState.Preparing) {
            setPlayerState(PlayerState.Preparing);
            broadcastPlayerState();
        }
        player.prepare();
    }

    void scheduleLoad(String url, long delay) {
        schedule(new ServiceLoadTrackTask(this, url), delay);
    }

    void scheduleRetry(String url, long delay) {
        schedule(new ServicePrepareTrackTask(this, url), delay);
    }

    private void schedule(Runnable task, long delay) {
        // Only one delayed task exists at a time, so scheduling a load drops a pending retry and
        // the other way round.
        handler.removeCallbacks(pendingTask);
        pendingTask = task;
        handler.postDelayed(task, delay);
    }

    /**
     * Drops the scheduled load or retry and the lookup under way.
     */
    void cancelPending() {
        handler.removeCallbacks(pendingTask);
        pendingTask = null;
        if (lookupTask != null) {
            // The task is asked to cancel and then forgotten, so calling cancelPending again does
            // no harm.
            lookupTask.cancel(true);
            lookupTask = null;
        }
    }

    /**
     * The tags are read, or could not be: the track's player prepares.
     */
    void onMetadataLookupDone() {
        // Cleared so that a later cancelPending does not try to cancel a lookup that has finished.
        lookupTask = null;
        player.prepare();
    }

    /**
     * The stream's URL played: it is the one to fall back to from now on.
     */
    void onUrlResolved() {
        fallbackSource = currentItem;
    }

    /**
     * With the retries used up and nothing playing, the stream cannot be read.
     */
    void onUrlLookupDone() {
        // For example, on a slow network with 3 retries used and no prepared player, the error is
        // shown and playback stops; with 2 used, nothing happens here.
        int maxRetries = NetworkChecker.isFastNetwork(this) ? MAX_RETRIES_FAST : MAX_RETRIES_SLOW;
        if (!isPrepared() && retryCount >= maxRetries) {
            showError(getString(R.string.error_accessing_audio_file));
        }
    }

    /**
     * After a stream's URL played or failed: Playing while the player plays, otherwise Preparing
     * until a retry brings it up or an error stops it.
     */
    void resetState() {
        PlayerState playerState = isPrepared() ? PlayerState.Playing : PlayerState.Preparing;
        if (state != playerState) {
            setPlayerState(playerState);
            broadcastPlayerState();
        }
    }

    /**
     * The item's source changed: the screens hear of it.
     */
    void refreshItem() {
        setStatusText(getTitle());
        broadcastPlayerState();
    }

    /**
     * Called by the player once it is prepared and playing.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The title reaches the screens and the notification before onStarted broadcasts Playing.
        onStatus(getTitle());
        onStarted();
        if (currentItem.isLiveStream()) {
            // For a live stream, the URL that actually played is reported along with the item's
            // own URI.
            urlListener.onUrlResolved(player.source, fallbackSource.getUri());
        }
    }

    private void onStarted() {
        // Any start ends a pause caused by losing focus, so onFocusGained will not resume later on
        // its own.
        userInitiated = true;
        setPlayerState(PlayerState.Playing);
        refreshCacheStatus(false);
        broadcastPlayerState();
        // Removing the runnable first keeps a single update chain when playback resumes after a
        // pause.
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
    }

    /**
     * At the end of a track one track repeats, or the playlist moves on (wrapping when all tracks
     * repeat); at the end of the playlist playback stops. A live stream that ends is tried again.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (currentItem.isLiveStream()) {
            // The ended player is released before the failure is reported, so any retry starts
            // with no player.
            setPlayer(null);
            urlListener.onUrlResolved(null, fallbackSource.getUri());
            return;
        }
        // Stopped is set before startTrack runs, so startTrack skips onPlaybackStop and does not
        // overwrite the reset position.
        setPlayerState(PlayerState.Stopped);
        onPlaybackReset();
        setPlayer(null);
        if (repeatMode == RepeatMode.ONE_TRACK) {
            startTrack(currentItem, 0);
        } else if (playlist != null && playlist.moveToNext(AdvanceReason.MANUAL)) {
            // The next track resumes from its saved position.
            startTrack(playlist.getCurrentItem(), savedPosition(playlist.getCurrentItem()));
        } else {
            // The player is already null, so onPlaybackStop finds position -1 and sets only
            // STOPPED, keeping the 0 written above.
            stop();
        }
    }

    /**
     * A live stream's failure goes to its retries; any other track cannot be read.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (currentItem != null && currentItem.isLiveStream()) {
            setPlayer(null);
            urlListener.onUrlResolved(null, fallbackSource.getUri());
        } else {
            showError(getString(R.string.error_accessing_audio_file));
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private int savedPosition(AudioItem item) {
        // An unknown key gives -1 from the cache, which is clamped to 0.
        return (cacheService != null) ? Math.max(cacheService.getPosition(item.getUri()), 0) : 0;
    }

    void pause() {
        // Preparing, Paused and Stopped are left as they are.
        if (state == PlayerState.Playing) {
            player.pause();
            handler.removeCallbacks(updateRunnable);
            setPlayerState(PlayerState.Paused);
            // The position is saved with PAUSED before the broadcast goes out.
            onPlaybackPause();
            broadcastPlayerState();
        }
    }

    private void resume() {
        // Focus is requested again before playback restarts.
        requestAudioFocus();
        player.start();
        onStarted();
    }

    void stop() {
        playbackStopped = true;
        active = false;
        cancelPending();
        handler.removeCallbacks(updateRunnable);
        setPlayerState(PlayerState.Stopped);
        // onPlaybackStop runs while the player still exists, so the position it saves is real;
        // after setPlayer(null) it would be -1.
        onPlaybackStop();
        setPlayer(null);
        onPlaybackRelease();
        broadcastPlayerState();
    }

    void skip() {
        // Nothing happens when the playlist cannot move on.
        if (playlist != null && playlist.moveToNext(AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentItem(), savedPosition(playlist.getCurrentItem()));
        }
    }

    private void previous() {
        if (playlist != null && playlist.moveToPrevious()) {
            startTrack(playlist.getCurrentItem(), savedPosition(playlist.getCurrentItem()));
        }
    }

    void rewind() {
        seekTo(0);
    }

    /**
     * Before the track is prepared the position is where it will start.
     */
    void seekTo(int position) {
        // canPerform refuses a prepared live stream, whose duration is 0 or less.
        if (player != null && player.canPerform(PlaybackAction.SEEK_TO)) {
            player.seekTo(position);
            if (isPrepared()) {
                broadcastPosition(position);
            } else {
                // The service's own copy is kept in step with the start stored in the player.
                startPosition = position;
            }
        }
    }

    /**
     * Runs every second while a track prepares or plays; the position goes out while it plays.
     */
    void updateProgress() {
        if (state == PlayerState.Playing) {
            int position = getCurrentPosition();
            broadcastPosition(position);
            // The notification shows the formatted time after the title, with a progress bar once
            // the duration is known.
            onProgress(TimeFormat.formatMillis(position), getDuration());
        }
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            // Reposts only while Playing or Preparing, and ticks without broadcasting while
            // Preparing; any other state ends the chain until onStarted restarts it.
            handler.postDelayed(updateRunnable, 1000);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev86290.app235905.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers match the position to its track by the URI.
        intent.putExtra("com.mivorio.dev86290.app235905.extra.FILE", currentItem.getUri());
        intent.putExtra("com.mivorio.dev86290.app235905.extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    void broadcastPlayerState() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev86290.app235905.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev86290.app235905.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev86290.app235905.extra.PLAYER_TYPE", playerType);
        intent.putExtra("com.mivorio.dev86290.app235905.extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    /**
     * Stops playback and tells the screens why.
     */
    void showError(String message) {
        // stop runs first, so the Stopped state broadcast reaches the screens before the error
        // message.
        stop();
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev86290.app235905.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev86290.app235905.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * The now playing text.
     */
    void setStatusText(String text) {
        nowPlayingText = text;
        // The broadcast carries no text; receivers read it through getNowPlayingText.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev86290.app235905.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The cache item of the current track follows the player: STREAMING or PLAYING, PAUSED,
     * STOPPED, with the position when asked and known. Nothing changes while it prepares.
     */
    void refreshCacheStatus(boolean withPosition) {
        if (cacheService == null || currentItem == null || state == PlayerState.Preparing) {
            return;
        }
        CacheStatus status = CacheStatus.STOPPED;
        if (state == PlayerState.Playing) {
            // For example, Playing a remote episode that is not downloaded gives STREAMING, and
            // Playing a download or an asset gives PLAYING.
            status = streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING;
        } else if (state == PlayerState.Paused) {
            status = CacheStatus.PAUSED;
        }
        int position = getCurrentPosition();
        // The position is saved only when asked for and when a player reports one; otherwise only
        // the status changes and the stored position stays.
        if (withPosition && position >= 0) {
            cacheService.putTimed(currentItem.getUri(), position, status);
        } else {
            cacheService.setStatus(currentItem.getUri(), status);
        }
    }

    /**
     * A finished track starts from the beginning next time.
     */
    protected void onPlaybackReset() {
        if (cacheService != null) {
            // Called by onCompletion while currentItem is still the finished track.
            cacheService.putTimed(currentItem.getUri(), 0, CacheStatus.STOPPED);
        }
    }

    protected void onPlaybackStop() {
        refreshCacheStatus(true);
        setStatusText(getString(R.string.no_track));
    }

    protected void onPlaybackPause() {
        refreshCacheStatus(true);
    }

    /**
     * The player is gone: so are its notification and the audio focus.
     */
    protected void onPlaybackRelease() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
        // focusState changes only if abandoning the focus succeeds.
        if (focusState != FocusState.NoFocusNoDuck && audioFocusHelper.abandonFocus()) {
            focusState = FocusState.NoFocusNoDuck;
        }
    }

    /**
     * The now playing text, also shown in the notification.
     */
    protected void onStatus(String status) {
        setStatusText(status);
        showNotification(status, 0);
    }

    /**
     * The elapsed time, with the track's progress in the notification.
     */
    protected void onProgress(String message, long duration) {
        showNotification(getNowPlayingText() + " " + message, duration);
    }

    private void showNotification(String text, long duration) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing, so the user cannot swipe it away while the service shows it.
        builder.setSmallIcon(R.drawable.ic_launcher_icon).setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true);
        if (duration > 0) {
            // For example, duration 180000 and position 60000 fill a third of the bar; a position
            // of -1 before preparing shows as 0, and a duration of 0 shows no bar.
            builder.setProgress((int) duration, Math.max(getCurrentPosition(), 0), false);
        }
        // The id is always the same, so each call replaces the previous notification.
        manager.notify(getNotificationId(), builder.build());
    }

    void requestAudioFocus() {
        // Skipped while focus is held; the state changes only if the helper grants the request.
        if (focusState != FocusState.Focused && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * Ducking lowers the volume; otherwise playback pauses, to go on when the focus comes back
     * unless the user paused it meanwhile.
     */
    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            focusState = FocusState.NoFocusCanDuck;
            if (player != null) {
                // Ducking keeps playback going at a tenth of the volume.
                player.setVolume(0.1f);
            }
        } else {
            focusState = FocusState.NoFocusNoDuck;
            if (state == PlayerState.Playing) {
                pause();
                // Cleared after pause, which leaves it untouched, so onFocusGained knows this
                // pause was not the user's.
                userInitiated = false;
            }
        }
    }

    @Override
    public void onFocusGained() {
        focusState = FocusState.Focused;
        if (player != null) {
            // Full volume comes back whether the loss ducked playback or paused it.
            player.setVolume(1.0f);
        }
        if (state == PlayerState.Paused && !userInitiated) {
            resume();
        }
    }

    /**
     * Set by the screens before the user's own play, pause or stop; false only while a loss of
     * the audio focus holds playback paused.
     */
    void setUserInitiated(boolean userInitiated) {
        this.userInitiated = userInitiated;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The playlist handed over takes the player's state.
     */
    void refresh() {
        if (playlist != null) {
            // The playlist gets the state without a broadcast, and the cache item is updated
            // without the position.
            playlist.setPlayerState(state);
        }
        refreshCacheStatus(false);
    }

    /**
     * While stopped, the current item is the playlist's current track.
     */
    void reload() {
        if (playlist != null && state == PlayerState.Stopped) {
            currentItem = playlist.getCurrentItem();
        }
    }

    /**
     * Stops, so that the next PLAY starts afresh.
     */
    void reset() {
        stop();
        // Cleared after stop, so stop still saves under the old item; a later PLAY without a
        // playlist then finds no item and returns.
        currentItem = null;
    }

    /**
     * The playlist repeats one track here; the playlist itself wraps when all tracks repeat.
     */
    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            // The playlist gets the same mode, while onCompletion handles ONE_TRACK itself before
            // asking the playlist to move.
            playlist.setRepeatMode(repeatMode);
        }
    }

    ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    /**
     * Never null: AudioItem.empty() before the first track.
     */
    AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    String getTitle() {
        return getCurrentItem().getTitle();
    }

    int getTrackIndex() {
        // -1 when there is no playlist.
        return (playlist != null) ? playlist.getCurrentIndex() : -1;
    }

    void setPlayerState(PlayerState playerState) {
        state = playerState;
        if (playlist != null) {
            // Every state change goes through here, which keeps the playlist's copy in step.
            playlist.setPlayerState(playerState);
        }
    }

    PlayerState getPlayerState() {
        return state;
    }

    /**
     * The player type of the last PLAY.
     */
    int getPlayerType() {
        return playerType;
    }

    boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    boolean isPrepared() {
        // False both when there is no player and while one is still preparing.
        return player != null && player.prepared;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * Playing from the network, not from the cache or the assets.
     */
    boolean isStreaming() {
        return streaming;
    }

    boolean isPlayingDownload() {
        return playingDownload;
    }

    /**
     * In milliseconds; -1 when no track is prepared.
     */
    int getCurrentPosition() {
        // While the player is still preparing, its own -1 comes through.
        return (player != null) ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return (player != null) ? player.getDuration() : 0;
    }
}
