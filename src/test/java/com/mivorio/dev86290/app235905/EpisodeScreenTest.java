/*
 * Robolectric tests of Podcast3564_Episode against the real AudioService and AudioCacheService,
 * with a ContentServer set up as the proxy before each test and stopped after it. Screens are
 * opened with an intent carrying TRACK_INDEX and PLAYLIST, and the host is run before any check.
 * The helpers read back what the screen shows: visible texts, menu items the screen keeps in
 * fields (read by reflection), and the titles of the context menu behind a long press on play.
 * Tests drive the screen through clicks, menu selections, broadcasts and cache status changes,
 * then check that the texts, buttons, menus and player state follow.
 */
package com.mivorio.dev86290.app235905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.ContentServer;

/** The episode screen (Podcast3564_Episode) with the real player and cache services and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * In playlist(), EPISODE1 is track index 1 and EPISODE2 is track index 2.
     */
    private static final String EPISODE1 = "http://podcast.example.com/episodes/episode1.wav";
    private static final String EPISODE2 = "http://podcast.example.com/episodes/episode2.wav";

    private ContentServer server;
    private Host host;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(new File("stubs/server/content")).useAsProxy();
        host = new Host();
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The text a view shows, null when it is not visible. */
    private static String text(Podcast3564_Episode episode, int id) {
        View view = episode.findViewById(id);
        // Returns null rather than the text when the view is not VISIBLE, so a hidden field
        // compares equal to null. A visible view that is not a TextView would throw
        // ClassCastException.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static boolean visible(Podcast3564_Episode episode, int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A playlist as the list hands over: an asset, two remote episodes (the first with a date, a duration, an artist). */
    private static Playlist playlist(String date) {
        PlaylistBuilder builder = new PlaylistBuilder("Podcast3564/test", "Test");
        String[] files = {"welcome.wav", EPISODE1, EPISODE2};
        for (int i = 0; i < files.length; i++) {
            AudioItemBuilder item = new AudioItemBuilder();
            item.source = files[i];
            item.title = "Track " + i;
            // Only track 1 gets a date, a 90-second duration and an artist. The others get empty
            // strings and 0, and their artist text is then hidden, as followsThePlayingTrack
            // checks.
            item.date = i == 1 ? date : "";
            item.duration = i == 1 ? 90 : 0;
            item.artist = i == 1 ? "The Host" : "";
            builder.items.add(item.build());
        }
        return builder.build();
    }

    private Podcast3564_Episode open(Playlist playlist, int index) throws Exception {
        Intent intent = new Intent(host.app, Podcast3564_Episode.class).putExtra("TRACK_INDEX", index)
                .putExtra("PLAYLIST", playlist);
        Podcast3564_Episode episode = Robolectric.buildActivity(Podcast3564_Episode.class, intent).setup().visible().get();
        host.run();
        return episode;
    }

    /** An item of the options menu the window built and prepared; the screen keeps it in the named field. */
    private static MenuItem item(Podcast3564_Episode episode, String field) throws Exception {
        // getDeclaredField throws NoSuchFieldException when the screen has no field of that name;
        // setAccessible lets a private field be read.
        Field item = Podcast3564_Episode.class.getDeclaredField(field);
        item.setAccessible(true);
        return (MenuItem) item.get(episode);
    }

    private static boolean shown(Podcast3564_Episode episode, String field) throws Exception {
        return item(episode, field).isVisible();
    }

    /** The context menu a long press on the play button shows. */
    private static List<String> contextMenu(Podcast3564_Episode episode) {
        // The long press opens the menu as an AlertDialog whose adapter items are read as strings.
        // The dialog is then dismissed so the next call reads a new one.
        episode.findViewById(R.id.play).performLongClick();
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    private void untilPlaying() throws Exception {
        host.runUntil(player::isPlaying);
        // Repeats the wait's condition, so a wait that ends without playback fails here.
        assertTrue(player.isPlaying());
    }

    /**
     * The list's item click opens the episode; play streams it, pause keeps the position, a seek moves it; the paused
     * time's blink ends with the screen.
     */
    @Test
    public void openedFromListPlaysPausesAndSeeks() throws Exception {
        Podcast3564 list = Robolectric.buildActivity(Podcast3564.class).setup().get();
        // Waits until the list holds at least four rows; position 1 then opens the second of four
        // tracks, hence "2 of 4".
        host.runUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() >= 4);
        list.onListItemClick(list.getListView(), null, 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<Podcast3564_Episode> screen = Robolectric.buildActivity(Podcast3564_Episode.class, intent);
        Podcast3564_Episode episode = screen.setup().visible().get();
        host.run();
        assertEquals("Episode 1: Getting started", text(episode, R.id.title_text));
        assertEquals("2 of 4", text(episode, R.id.track_text));
        assertEquals("The first episode, streamed or downloaded from the podcast's server.", text(episode, R.id.description_text));
        assertTrue(visible(episode, R.id.play));
        assertFalse(visible(episode, R.id.pause));

        episode.findViewById(R.id.play).performClick();
        untilPlaying();
        assertTrue(player.isStreaming());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals("1:00", text(episode, R.id.time_total));
        assertFalse(visible(episode, R.id.play));
        assertTrue(visible(episode, R.id.pause));

        // 3.5 seconds of main-looper time move playback on, so the seek bar reaches at least 3000
        // ms and the current-time text matches TimeFormat of its progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals(TimeFormat.formatMillis(seekBar.getProgress()), text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(player.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertTrue(visible(episode, R.id.play));
        int paused = player.getCurrentPosition();
        assertTrue(paused >= seekBar.getProgress());
        // Pause stores the position in the cache under the episode's URL.
        assertEquals(paused, cache.getPosition(EPISODE1));

        // A user change to 30000 ms through the listener moves both the player and the cached
        // position; 30000 ms shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals(30000, cache.getPosition(EPISODE1));
        assertEquals("0:30", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());

        episode.findViewById(R.id.play).performClick();
        untilPlaying();
        // Playback resumes from 30000 ms and stays below 40000 ms within this run.
        assertTrue(player.getCurrentPosition() >= 30000 && player.getCurrentPosition() < 40000);
        assertTrue(visible(episode, R.id.pause));

        episode.findViewById(R.id.pause).performClick();
        host.run();
        // After the screen is destroyed, the time text's visibility is sampled four times at 500
        // ms steps and must never change.
        screen.pause().stop().destroy();
        int shown = episode.timeCurrent.getVisibility();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(shown, episode.timeCurrent.getVisibility());
        }
    }

    /** A TRACK_CHANGED broadcast loads the playing track; "go to current track" goes back to it. */
    @Test
    public void followsThePlayingTrack() throws Exception {
        // A date three hours back, in the feed date pattern with English names, must read as "3 h…
        // ago".
        String threeHoursAgo = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
                .format(new Date(System.currentTimeMillis() - 3 * 3600 * 1000L));
        Podcast3564_Episode episode = open(playlist(threeHoursAgo), 1);
        assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).matches("3 h.* ago"));
        assertEquals("The Host", text(episode, R.id.artist_text));
        // The 90-second duration shows as 1:30.
        assertEquals("1:30", text(episode, R.id.time_total));
        episode.findViewById(R.id.play).performClick();
        untilPlaying();

        // The skip action, started in this package, moves the player on to track 2. The screen
        // follows to "3 of 3", and track 2 has no artist.
        host.app.startService(new Intent(player.getSkipAction()).setPackage(host.app.getPackageName()));
        host.run();
        untilPlaying();
        assertEquals("Track 2", text(episode, R.id.title_text));
        assertEquals("3 of 3", text(episode, R.id.track_text));
        assertNull(text(episode, R.id.artist_text));

        // Showing track 0 while track 2 plays makes "go to current track" visible; selecting it
        // returns to track 2 and hides the item again.
        episode.onNewIntent(new Intent(host.app, Podcast3564_Episode.class).putExtra("TRACK_INDEX", 0));
        host.run();
        assertEquals("Track 0", text(episode, R.id.title_text));
        assertTrue(shown(episode, "gotoCurrentItem"));
        episode.onOptionsItemSelected(item(episode, "gotoCurrentItem"));
        host.run();
        assertEquals("Track 2", text(episode, R.id.title_text));
        assertFalse(shown(episode, "gotoCurrentItem"));
    }

    /** Remote episodes stream, or with "download first" (set in the preferences) download and then play; assets play at once. */
    @Test
    public void streamsOrDownloadsFirst() throws Exception {
        Podcast3564_Episode episode = open(playlist(""), 1);
        episode.findViewById(R.id.play).performClick();
        untilPlaying();
        assertTrue(player.isStreaming());
        assertEquals(CacheStatus.STREAMING, cache.getStatus(EPISODE1));
        assertFalse(cache.isCached(EPISODE1));

        // Preferences open from this screen's menu; setting value index 1 of the playback source
        // switches later plays to downloading first.
        shadowOf(episode).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(episode).getNextStartedActivity()).setup().get();
        ListPreference source = (ListPreference) preferences.findPreference(PodcastPreferences.PLAYBACK_SOURCE_KEY);
        assertEquals("Stream", source.getEntry());
        source.setValueIndex(1);
        episode = open(playlist(""), 2);
        episode.findViewById(R.id.play).performClick();
        // With download first, play only queues the file; the player is still idle until the host
        // runs the download.
        assertEquals(CacheStatus.QUEUED, cache.getStatus(EPISODE2));
        assertFalse(player.isPlaying());
        host.run();
        untilPlaying();
        assertTrue(cache.isCached(EPISODE2));
        assertTrue(player.isPlayingDownload());
        assertEquals("Playing", text(episode, R.id.status_text));
        assertFalse(visible(episode, R.id.download_progress));

        // Index 0 is the asset welcome.wav, which plays without streaming.
        episode = open(playlist(""), 0);
        episode.findViewById(R.id.play).performClick();
        host.run();
        untilPlaying();
        assertEquals("Track 0", player.getTitle());
        assertFalse(player.isStreaming());
    }

    /** Download and cancel follow the shown track's cache status, in the options and the context menu. */
    @Test
    public void menusFollowCacheStatus() throws Exception {
        Podcast3564_Episode episode = open(playlist(""), 1);
        // These are parallel arrays holding, for each status, whether download and cancel should
        // show. Download shows for NONE, CANCELLED, ERROR and STREAMING; cancel shows only for
        // QUEUED and DOWNLOADING; PLAYING shows neither.
        CacheStatus[] statuses = {CacheStatus.NONE, CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.CANCELLED,
                CacheStatus.ERROR, CacheStatus.STREAMING, CacheStatus.PLAYING};
        boolean[] download = {true, false, false, true, true, true, false};
        boolean[] cancel = {false, true, true, false, false, false, false};
        for (int i = 0; i < statuses.length; i++) {
            cache.setStatus(EPISODE1, statuses[i]);
            host.run();
            assertEquals(statuses[i].getLabel(host.app), text(episode, R.id.status_text));
            // The status name is the assertion message, so a failure names the status that broke.
            assertEquals(statuses[i].name(), download[i], shown(episode, "downloadItem"));
            assertEquals(statuses[i].name(), cancel[i], shown(episode, "cancelDownloadItem"));
        }
        cache.setStatus(EPISODE1, CacheStatus.NONE);
        host.run();
        assertEquals(List.of("Download and play", "Download", "Stream"), contextMenu(episode));

        // the cache file loaded at last says the episode is downloaded
        cache.setCached(EPISODE1, true);
        cache.broadcastLoaded(Podcast3564_Episode.AUDIO_CACHE_FILENAME);
        host.run();
        assertFalse(shown(episode, "downloadItem"));
        assertFalse(shown(episode, "cancelDownloadItem"));
        assertEquals(List.of("Play", "Delete download"), contextMenu(episode));

        // The asset track offers neither download nor cancel, and its context menu holds only
        // Play.
        episode = open(playlist(""), 0);
        assertFalse(shown(episode, "downloadItem"));
        assertFalse(shown(episode, "cancelDownloadItem"));
        assertEquals(List.of("Play"), contextMenu(episode));

        // no track index: no track is shown, and both menus still open
        episode = open(playlist(""), -1);
        assertFalse(shown(episode, "downloadItem"));
        assertEquals(List.of("Play"), contextMenu(episode));
    }

    /** FileDownloader's progress shows in the status text and the bar, which hides at the end. */
    @Test
    public void showsDownloadProgress() throws Exception {
        Podcast3564_Episode episode = open(playlist(""), 1);
        FileDownloader downloader = host.service(FileDownloader.class);
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        // For 8192 of 16384 bytes, the bar counts whole KB (max 16, progress 8), and the text
        // reads 8.0 KB of 16.0 KB.
        downloader.broadcastProgress(EPISODE1, 8192, 16384);
        host.run();
        assertEquals("Downloading 8.0 KB of 16.0 KB", text(episode, R.id.status_text));
        assertTrue(visible(episode, R.id.download_progress));
        assertEquals(16, bar.getMax());
        assertEquals(8, bar.getProgress());

        // Progress reported for another episode leaves this screen's text unchanged.
        downloader.broadcastProgress(EPISODE2, 1024, 16384);
        host.run();
        assertEquals("Downloading 8.0 KB of 16.0 KB", text(episode, R.id.status_text));

        // When bytes equal the total, the bar hides.
        downloader.broadcastProgress(EPISODE1, 16384, 16384);
        host.run();
        assertFalse(visible(episode, R.id.download_progress));

        // A total of 0 gives a text with the byte count alone, 1536 bytes shown as 1.5 KB.
        downloader.broadcastProgress(EPISODE1, 1536, 0);
        host.run();
        assertEquals("Downloading 1.5 KB", text(episode, R.id.status_text));

        downloader.broadcastProgress(EPISODE1, 8192, 16384);
        // A DOWNLOADED broadcast right after a mid-way progress report still hides the bar and
        // sets the status to Downloaded.
        cache.broadcastDownloaded(EPISODE1, cache.getPath(EPISODE1), false);
        host.run();
        assertFalse(visible(episode, R.id.download_progress));
        assertEquals("Downloaded", text(episode, R.id.status_text));
    }
}
