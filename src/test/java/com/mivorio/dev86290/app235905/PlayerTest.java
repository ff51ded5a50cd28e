/*
 * Exercises AudioService, AudioCacheService and SoundboardService by sending them intents the way
 * the screens do, then reading back the broadcasts they emit. Time is moved forward by idling
 * Robolectric's main looper. Every action, extra and broadcast name is built from the X prefix.
 * send composes the action, the extra key and the value, while sent, last and states filter the
 * application's recorded broadcasts by their prefixed action. start must run first in each test,
 * because it creates the Host and obtains the services the helpers use. A stub content server is
 * started in the tests that need the episodes or the radio.
 */
package com.mivorio.dev86290.app235905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ContentServer;

/** The player service's rules; its playback through the list screen is in ListScreenTest. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Prefix shared by every action, extra and broadcast name the services use. It is the package
     * name followed by a dot.
     */
    private static final String X = "com.mivorio.dev86290.app235905.";
    private static final String EP1 = "http://podcast.example.com/episodes/episode1.wav";
    private static final String EP2 = "http://podcast.example.com/episodes/episode2.wav";
    private static final String RADIO = "http://radio.example.com:8000/";

    private Host host;
    private AudioService service;
    private AudioCacheService cache;

    private void start() throws Exception {
        host = new Host();
        service = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    /** Hands the service a playlist as the screens do. */
    private void playlist(String[] files, String[] types) {
        // Titles T0, T1 and so on are passed for both text arguments of addTracks; the tests only
        // need them to exist.
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "T" + i;
        }
        service.setPlaylist(new PlaylistBuilder("Podcast3564/test", "Test").addTracks(files, titles, titles, types).build());
    }

    /**
     * An Integer or a String is put under the prefixed extra key. A null value sends the action
     * with no extra, which is how the one-word actions such as PAUSE are sent. host.run afterwards
     * lets the started service handle the intent before the caller asserts.
     */
    private void send(String action, String extra, Object value) throws Exception {
        Intent intent = new Intent(action).setPackage(host.app.getPackageName());
        if (value instanceof Integer) {
            intent.putExtra(X + "extra." + extra, (Integer) value);
        } else if (value != null) {
            intent.putExtra(X + "extra." + extra, (String) value);
        }
        host.app.startService(intent);
        host.run();
    }

    private void audio(String action, Object... extra) throws Exception {
        // The optional arguments are the extra's short name and then its value. For example, PLAY
        // with TRACK_INDEX and 1 becomes the prefixed play action carrying the integer 1 under the
        // prefixed TRACK_INDEX key.
        send(X + "audio.action." + action, extra.length > 0 ? (String) extra[0] : null, extra.length > 1 ? extra[1] : null);
    }

    /** Advances the main looper clock a second at a time, running the host between, until done (at most max s). */
    private int advanceUntil(BooleanSupplier done, int max) throws Exception {
        // Checks done before each step and returns the seconds advanced. A condition that is
        // already true returns 0, and one that never holds returns max, so passing a constant
        // false simply advances max seconds.
        int seconds = 0;
        while (!done.getAsBoolean() && seconds < max) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.run();
            seconds++;
        }
        return seconds;
    }

    /** As advanceUntil, for work on the main looper alone (no lookup or service start under way). */
    private int tickUntil(BooleanSupplier done, int max) {
        // Leaves out host.run, so only main-looper work such as the services' handler timers moves
        // forward. The retry timing tests count these seconds.
        int seconds = 0;
        while (!done.getAsBoolean() && seconds < max) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            seconds++;
        }
        return seconds;
    }

    private List<Intent> sent(String action) {
        // Matches the full prefixed action and keeps the order of sending. The recorded list grows
        // until a test or states clears it.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((X + "broadcast." + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = sent(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private String states() {
        // Joins the STATE extras of every state broadcast since the last clear, separated by
        // spaces. It then clears all recorded broadcasts, so each call reports only the
        // transitions after the previous call. It returns an empty string when there were none.
        StringBuilder text = new StringBuilder();
        for (Intent intent : sent("STATE_CHANGED")) {
            text.append(intent.getStringExtra(X + "extra.STATE")).append(' ');
        }
        shadowOf(host.app).clearBroadcastIntents();
        return text.toString().trim();
    }

    @Test
    public void stateChangesAndTheirBroadcasts() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/server/content")).useAsProxy();
        try {
            start();
            // EP2 is downloaded first so that NEXT can later show a cached episode playing from
            // its local path, while EP1 stays uncached and streams.
            cache.download(EP2, false, false);
            host.runUntil(() -> cache.isCached(EP2));
            // Track 0 is an asset and tracks 1 and 2 are episodes. Track 3 names an asset that
            // does not exist, for the error case. Broadcasts are cleared afterwards so the
            // download's broadcasts do not count.
            playlist(new String[] {"welcome.wav", EP1, EP2, "missing.wav"}, new String[] {"asset", "podcast", "podcast", "asset"});
            shadowOf(host.app).clearBroadcastIntents();

            audio("PLAY", "TRACK_INDEX", 1);
            host.runUntil(service::isPlaying);
            assertEquals(1, last("TRACK_CHANGED").getIntExtra(X + "extra.TRACK_INDEX", -1));
            // Preparing may be broadcast more than once before Playing, so a pattern accepts one
            // or more of them.
            assertTrue(states().matches("Preparing( Preparing)* Playing"));
            // Two seconds of playback must yield a position broadcast of at least 1000 ms and mark
            // the uncached episode as streaming.
            advanceUntil(() -> false, 2);
            Intent position = last("POSITION_CHANGED");
            assertEquals(EP1, position.getStringExtra(X + "extra.FILE"));
            assertTrue(position.getIntExtra(X + "extra.SEEK_POSITION", -1) >= 1000);
            assertEquals(CacheStatus.STREAMING, cache.getStatus(EP1));

            audio("PAUSE");
            Intent paused = last("STATE_CHANGED");
            assertEquals("Paused", paused.getStringExtra(X + "extra.STATE"));
            assertEquals(2, paused.getIntExtra(X + "extra.PLAYER_TYPE", 0));
            assertEquals(EP1, ((AudioItem) paused.getParcelableExtra(X + "extra.CURRENT_ITEM")).getUri());
            // Pausing stores the player's current position against the episode in the cache
            // service.
            assertEquals(CacheStatus.PAUSED, cache.getStatus(EP1));
            assertEquals(service.getCurrentPosition(), cache.getPosition(EP1));

            shadowOf(host.app).clearBroadcastIntents();
            audio("PLAY", "SEEK_TO", 30000); // the same track goes on, from there
            assertEquals("Playing", states());
            assertTrue(service.getCurrentPosition() >= 30000);
            // REWIND moves to zero and reports it through a position broadcast.
            audio("REWIND");
            assertEquals(0, last("POSITION_CHANGED").getIntExtra(X + "extra.SEEK_POSITION", -1));

            audio("NEXT"); // a downloaded episode plays the cache's file
            host.runUntil(service::isPlaying);
            assertEquals(2, last("TRACK_CHANGED").getIntExtra(X + "extra.TRACK_INDEX", -1));
            // player.source is the data source handed to the media player. For the cached EP2 it
            // is the cache's file path, not the URL. Moving off EP1 marks that episode STOPPED.
            assertEquals(cache.getPath(EP2), service.player.source);
            assertEquals(CacheStatus.PLAYING, cache.getStatus(EP2));
            assertEquals(CacheStatus.STOPPED, cache.getStatus(EP1));
            audio("PREVIOUS");
            host.runUntil(service::isPlaying);
            assertEquals(1, last("TRACK_CHANGED").getIntExtra(X + "extra.TRACK_INDEX", -1));

            audio("STOP");
            assertEquals(PlayerState.Stopped, service.getPlayerState());
            assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(X + "extra.STATE"));
            assertEquals(CacheStatus.STOPPED, cache.getStatus(EP1));

            audio("PLAY", "TRACK_INDEX", 3); // an unreadable file
            // The failed open leaves the service stopped and broadcasts the text of the
            // file-access error resource.
            assertEquals(PlayerState.Stopped, service.getPlayerState());
            assertEquals(host.app.getString(R.string.error_accessing_audio_file),
                    last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheEnd() throws Exception {
        // The 70-second bounds are only limits on the waits. With repeat off, the end of the last
        // track stops the service, keeps index 1 and resets the saved position of EP1 to 0.
        start();
        playlist(new String[] {"welcome.wav", EP1}, new String[] {"asset", "podcast"});
        audio("PLAY", "TRACK_INDEX", 1);
        host.runUntil(service::isPlaying);
        tickUntil(() -> !service.isPlaying(), 70); // OFF: the last track ends, nothing follows
        host.run();
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        assertEquals(1, service.getTrackIndex());
        assertEquals(0, cache.getPosition(EP1));

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        audio("PLAY", "TRACK_INDEX", 1);
        host.runUntil(service::isPlaying);
        // With ALL_TRACKS, the end of the last track wraps around to index 0, the asset, and
        // playback continues.
        tickUntil(() -> service.getTrackIndex() == 0, 70);
        host.runUntil(service::isPlaying);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertEquals(0, service.getTrackIndex());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        shadowOf(host.app).clearBroadcastIntents();
        // The wait ends once, after the clear, a state broadcast has been sent and the position is
        // back under five seconds while playing, meaning the same track has started again. The
        // track index stays 0 and no TRACK_CHANGED is sent.
        tickUntil(() -> service.getCurrentPosition() < 5000 && !sent("STATE_CHANGED").isEmpty() && service.isPlaying(), 70);
        assertEquals(0, service.getTrackIndex());
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertTrue(sent("TRACK_CHANGED").isEmpty());
    }

    private void network(int type, int subtype) {
        // Installs a connected active network of the given type and subtype on the shadow
        // connectivity manager, which is where the service learns the network speed for its retry
        // policy.
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /** Plays the radio, whose stream cannot be opened; gives the seconds from the first failure to the error. */
    private int failingStream() throws Exception {
        // Clears broadcasts so that last("ERROR") sees only this run. The helper first advances
        // with host.run until the first retry is counted, then ticks the looper alone, so the
        // seconds it returns measure the retry schedule by itself. After the error it waits 70 s
        // more to show that playback does not start again.
        shadowOf(host.app).clearBroadcastIntents();
        audio("PLAY", "TRACK_INDEX", 0);
        advanceUntil(() -> service.retryCount > 0, 10);
        int seconds = tickUntil(() -> last("ERROR") != null, 400);
        assertEquals(host.app.getString(R.string.error_accessing_audio_file), last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        tickUntil(() -> false, 70); // no retry after the error
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        return seconds;
    }

    @Test
    public void streamRetriesFollowTheNetworkSpeed() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/server/content")).useAsProxy();
        try {
            start();
            // Every attempt to open the radio URL throws, so each prepare fails and the retry path
            // runs.
            ShadowMediaPlayer.addException(DataSource.toDataSource(RADIO), new IOException("cannot open"));
            playlist(new String[] {RADIO}, new String[] {"stream"});
            network(ConnectivityManager.TYPE_WIFI, 0); // fast: 5 tries, 20 s apart
            // Five tries 20 s apart leave four gaps, and 4 x 20 = 80 s from the first failure to
            // the error, allowing one second either way.
            assertEquals(80, failingStream(), 1);
            assertEquals(AudioService.MAX_RETRIES_FAST, service.retryCount);
            network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE); // slow: 3 tries, 60 s apart
            // Three tries 60 s apart leave two gaps, and 2 x 60 = 120 s.
            assertEquals(120, failingStream(), 1);
            assertEquals(AudioService.MAX_RETRIES_SLOW, service.retryCount);
        } finally {
            server.stop();
        }
    }

    @Test
    public void offlineAndUnreadableStreamsShowWhy() throws Exception {
        File root = Files.createTempDirectory("radio").toFile();
        File page = new File(root, "radio.example.com/7.html");
        page.getParentFile().mkdirs();
        // The radio's 7.html page is served from a temp root. Its second field is the status, 0 at
        // first, so the service reports the stream as offline and never reaches Playing.
        Files.write(page.toPath(), "<html><body>0,0,3,100,2,128,</body></html>".getBytes("UTF-8"));
        ContentServer server = ContentServer.start(root).useAsProxy();
        try {
            start();
            playlist(new String[] {RADIO}, new String[] {"stream"});
            audio("PLAY", "TRACK_INDEX", 0);
            advanceUntil(() -> last("ERROR") != null, 10);
            assertEquals(host.app.getString(R.string.shoutcast_stream_offline), last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
            assertEquals("Preparing Stopped", states());

            shadowOf(host.app).clearBroadcastIntents();
            // A status of 1 marks the stream online, so the lookup passes. Deleting the page once
            // the status check is scheduled makes that check fail to read, which ends in the
            // generic file-access error rather than the offline one.
            Files.write(page.toPath(), "<html><body>5,1,3,100,2,128,Show</body></html>".getBytes("UTF-8"));
            audio("PLAY", "TRACK_INDEX", 0);
            host.runUntil(() -> service.handler.hasMessages(0)); // URL looked up, status check scheduled
            assertTrue(page.delete()); // the status cannot be read
            advanceUntil(() -> last("ERROR") != null, 10);
            assertEquals(host.app.getString(R.string.error_accessing_audio_file), last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
            assertEquals(PlayerState.Stopped, service.getPlayerState());
        } finally {
            server.stop();
        }
    }

    @Test
    public void soundboardAnswersItsActions() throws Exception {
        // The soundboard has its own prefixed actions and its own player, and URL starts the given
        // file at once. A second PLAY while playing restarts from the start, PLAY after PAUSE
        // resumes, and PLAY after STOP starts again asynchronously, hence the wait. The audio
        // service stays stopped throughout.
        start();
        SoundboardService board = host.service(SoundboardService.class);
        String a = X + "soundboard.action.";
        send(a + "URL", "FILE", EP1);
        host.runUntil(board::isPlaying);
        assertEquals(EP1, board.player.source);
        assertEquals(1, last("STATE_CHANGED").getIntExtra(X + "extra.PLAYER_TYPE", 0));
        advanceUntil(() -> false, 3);
        send(a + "PLAY", null, null); // pressed again: from the start
        assertTrue(board.getCurrentPosition() < 1000);
        advanceUntil(() -> false, 3);
        send(a + "PAUSE", null, null);
        assertEquals(PlayerState.Paused, board.getPlayerState());
        send(a + "PLAY", null, null);
        assertEquals(PlayerState.Playing, board.getPlayerState());
        send(a + "REWIND", null, null);
        assertTrue(board.getCurrentPosition() < 1000);
        send(a + "STOP", null, null);
        assertEquals(PlayerState.Stopped, board.getPlayerState());
        send(a + "PLAY", null, null);
        host.runUntil(board::isPlaying);
        assertEquals(PlayerState.Playing, board.getPlayerState());
        assertEquals(PlayerState.Stopped, service.getPlayerState());
    }
}
