/*
 * Drives the episode list activity end to end under Host, with a stub ContentServer started per
 * test and used as proxy. It covers the first start, a refresh and a later start. It also drives
 * playback, pause, next, share, go-to-current and the repeat menu through the rows, and a refresh
 * during playback. The static helpers find a row by adapter position, read a row's text, fire an
 * options item or a context item by its label, and look for the action bar's progress;
 * ListScreenRulesTest reuses them.
 */
package com.mivorio.dev86290.app235905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubserver.ContentServer;

/**
 * The episode list screen through the real activity, playlist manager, player, cache and adapter (via Host); its row
 * controls are also the player's playback through the list screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    /**
     * Full prefix of the manager's broadcast actions; callers append the name, because sent()
     * compares whole actions.
     */
    static final String PM = "com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.broadcast.";
    private static final String EP1 = "http://podcast.example.com/episodes/episode1.wav";

    private ContentServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Serves the files under stubs/server/content and is set as proxy before Host starts;
        // tearDown stops it after each test.
        server = ContentServer.start(new File("stubs/server/content")).useAsProxy();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartExpandsAndSavesRefreshShowsProgressLaterStartLoads() throws Exception {
        ActivityController<Podcast3564> first = start();
        Podcast3564 a = first.get();
        // A first start finds no saved file and then expands the playlist; both broadcasts arrive
        // within start()'s host.run().
        assertTrue(sent(PM + "PLAYLIST_NOT_LOADED") && sent(PM + "PLAYLIST_EXPANDED"));
        String[] titles = a.getResources().getStringArray(R.array.Podcast3564_track_titles);
        assertEquals(4, a.getListAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) a.getListAdapter().getItem(i)).getTitle());
        }
        assertEquals(titles[1], text(row(a, 1), R.id.title_text));
        assertEquals("", text(row(a, 1), R.id.status_text));
        // Expanding also writes the playlist file, which must hold the last title.
        String saved = new String(Files.readAllBytes(new File(a.getFilesDir(), "Podcast3564_playlist.json").toPath()), "UTF-8");
        assertTrue(saved, saved.contains(titles[3]));

        assertFalse(progressShown(a.getWindow().getDecorView()));
        // The refresh item shows progress at once and hides it after the expanded broadcast is
        // handled.
        option(a, R.id.refresh);
        assertTrue(progressShown(a.getWindow().getDecorView()));
        host.run();
        assertTrue(sent(PM + "PLAYLIST_EXPANDED"));
        assertFalse(progressShown(a.getWindow().getDecorView()));

        // The activity is torn down fully; the second start finds the saved file, loads it and
        // does not expand again.
        first.pause().stop().destroy();
        Podcast3564 b = start().get();
        assertTrue(sent(PM + "PLAYLIST_LOADED"));
        assertFalse(sent(PM + "PLAYLIST_EXPANDED"));
        assertEquals(titles[2], text(row(b, 2), R.id.title_text));
    }

    @Test
    public void rowControlsMenusAndTimersActOnTheEpisodes() throws Exception {
        ActivityController<Podcast3564> first = start();
        Podcast3564 a = first.get();
        // Before anything plays there is no current track, so the option only shows a toast.
        option(a, R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track_available), ShadowToast.getTextOfLatestToast());

        AudioCacheService cache = host.service(AudioCacheService.class);
        // Playing row 0 plays its asset by name and marks it PLAYING both in the cache service and
        // on the row.
        contextItem(a, 0, R.string.podcast_context_menu_play);
        host.run();
        assertTrue(a.audioService.isPlaying());
        assertEquals("welcome.wav", a.audioService.player.source);
        assertEquals(CacheStatus.PLAYING, cache.getStatus("welcome.wav"));
        assertEquals(a.getString(R.string.cache_status_playing), text(row(a, 0), R.id.status_text));
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.buttons).getVisibility());
        // Three seconds of looper time move the row's clock to 0:03, and the progress bar must
        // have reached at least 2000.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("0:03", text(row(a, 0), R.id.time_current));
        assertTrue(a.progressBar.getProgress() >= 2000);

        row(a, 0).findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(a.audioService.isPaused());
        assertEquals(CacheStatus.PAUSED, cache.getStatus("welcome.wav"));
        // Pausing leaves a cache position of at least 2000 for the track.
        assertTrue(cache.getPosition("welcome.wav") >= 2000);
        assertEquals(a.getString(R.string.cache_status_paused), text(row(a, 0), R.id.status_text));
        View time = row(a, 0).findViewById(R.id.time_current);
        // While paused, the time blinks: hidden after 500 ms, then shown again after another 500
        // ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        row(a, 0).findViewById(R.id.next).performClick();
        // Streaming the remote episode takes real time, so Host waits for playback rather than a
        // quiet spell; the previous asset turns STOPPED.
        host.runUntil(() -> a.audioService.isPlaying());
        assertEquals(1, a.audioService.getTrackIndex());
        assertEquals(EP1, a.audioService.player.source);
        assertEquals(CacheStatus.STREAMING, cache.getStatus(EP1));
        assertEquals(CacheStatus.STOPPED, cache.getStatus("welcome.wav"));
        assertEquals(a.getString(R.string.cache_status_streaming), text(row(a, 1), R.id.status_text));

        // For this episode, Share sends only the title and the URI, with no parenthesis.
        contextItem(a, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1: Getting started http://podcast.example.com/episodes/episode1.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        option(a, R.id.goto_current_track);
        // Go to current track now opens the episode screen at track index 1.
        Intent episode = shadowOf(a).getNextStartedActivity();
        assertEquals(Podcast3564_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        option(a, R.id.repeat_mode_all);
        // The repeat choice is saved under REPEAT_MODE in the SoundBoardActivity preferences.
        assertEquals("ALL_TRACKS", a.getSharedPreferences("com.mivorio.dev86290.app235905.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        // back on the screen while the episode plays, the loaded playlist is still on it
        first.pause().stop().destroy();
        Podcast3564 b = start().get();
        assertTrue(sent(PM + "PLAYLIST_LOADED"));
        // The reloaded playlist takes the service's current index, 1, and shows that row's
        // buttons.
        assertEquals(1, b.playlist.getCurrentIndex());
        assertEquals(1, b.audioService.getTrackIndex());
        assertEquals(View.VISIBLE, row(b, 1).findViewById(R.id.buttons).getVisibility());
    }

    @Test
    public void refreshWhileAnEpisodePlaysKeepsItsTrack() throws Exception {
        Podcast3564 a = start().get();
        // Streams row 2, waits for playback and then refreshes; the expanded list must keep index
        // 2 and that row's buttons.
        contextItem(a, 2, R.string.podcast_context_menu_stream);
        host.runUntil(() -> a.audioService.isPlaying());
        option(a, R.id.refresh);
        host.run();
        assertTrue(sent(PM + "PLAYLIST_EXPANDED"));
        assertEquals(2, a.audioService.getTrackIndex());
        assertEquals(View.VISIBLE, row(a, 2).findViewById(R.id.buttons).getVisibility());
        // Idling the full media length ends track 2, and the player moves on to track 3.
        ShadowLooper.idleMainLooper(Host.MEDIA_DURATION_MS, TimeUnit.MILLISECONDS);
        host.runUntil(() -> a.audioService.getTrackIndex() != 2);
        assertEquals(3, a.audioService.getTrackIndex());
    }

    /**
     * Clears broadcasts first so that sent() sees only this start's; setup() runs the activity
     * through onResume, and host.run() lets the manager answer.
     */
    private ActivityController<Podcast3564> start() throws Exception {
        shadowOf(host.app).clearBroadcastIntents();
        ActivityController<Podcast3564> controller = Robolectric.buildActivity(Podcast3564.class).setup().visible();
        host.run();
        return controller;
    }

    private boolean sent(String action) {
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    static View row(Podcast3564 a, int position) {
        ListView list = a.getListView();
        // getChildAt takes a child index, so the position is offset by the first visible one:
        // position 2 with position 1 first visible is child 1. Rows off screen give null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void option(Podcast3564 a, int id) {
        // Fails the test unless the options panel handled the item id.
        assertTrue(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
    }

    static void contextItem(Podcast3564 a, int position, int labelId) {
        // Reads the menu from the latest AlertDialog and clicks the item whose text equals the
        // label; a missing label fails the test.
        assertTrue(row(a, position).showContextMenu());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (a.getString(labelId).equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        fail(a.getString(labelId) + " not in the context menu");
    }

    /** The refresh item's progress in the action bar (the rows' seek bars are not plain ProgressBars). */
    static boolean progressShown(View view) {
        // Comparing with getClass() rather than instanceof is what leaves out subclasses; the
        // search is depth-first and stops at the first shown match.
        boolean shown = view.getClass() == ProgressBar.class && view.isShown();
        for (int i = 0; !shown && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown = progressShown(((ViewGroup) view).getChildAt(i));
        }
        return shown;
    }
}
