/*
 * Checks single rules of the episode list, each through Host. They cover the playlist manager's
 * LOAD answer for saved files of various ages and forms, and its status queries read from shared
 * preferences. They also cover Playlist index moves under each repeat mode, the repeat indicator's
 * toasts, how share text is put together, and where a row's previous and next buttons act. Helpers
 * write the saved playlist file, start a LOAD and reduce the broadcast reply to a short string.
 */
package com.mivorio.dev86290.app235905;

import static com.mivorio.dev86290.app235905.ListScreenTest.contextItem;
import static com.mivorio.dev86290.app235905.ListScreenTest.option;
import static com.mivorio.dev86290.app235905.ListScreenTest.progressShown;
import static com.mivorio.dev86290.app235905.ListScreenTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The rules the episode list rests on: the saved playlist's age, the manager's status, index moves, share texts. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenRulesTest {
    /**
     * Prefix for the manager's actions and broadcasts; without its trailing dot it also names the
     * preferences the status queries read.
     */
    static final String PM = "com.mivorio.dev86290.app235905.Podcast3564.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev86290.app235905.PlaylistManager.extra.";
    /**
     * One hour in milliseconds, the unit for the playlist ages below.
     */
    static final long HOUR = 60L * 60 * 1000;

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @Test
    public void savedPlaylistLoadsOnlyWithinItsMaxAge() throws Exception {
        long now = System.currentTimeMillis();
        // With no MAX_AGE extra, a file 23 hours old loads and one 25 hours old is stale; a
        // creation time an hour in the future is stale too.
        assertEquals("PLAYLIST_LOADED", load(now - 23 * HOUR, null));
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(now - 25 * HOUR, null));
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(now + HOUR, null));
        // An explicit 2-hour limit makes a 3-hour-old file stale, while a limit of 0 lets a
        // 25-hour-old file load.
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(now - 3 * HOUR, 2 * HOUR));
        assertEquals("PLAYLIST_LOADED", load(now - 25 * HOUR, 0L));
        // With no file at all, the answer carries NOT_FOUND.
        new File(host.app.getFilesDir(), "Podcast3564_playlist.json").delete();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(null, null));
        // the screen expands a stale file again
        writePlaylist(now - 25 * HOUR);
        // Cleared so that sent() sees only the broadcasts caused by the screen started next.
        shadowOf(host.app).clearBroadcastIntents();
        Podcast3564 a = Robolectric.buildActivity(Podcast3564.class).setup().get();
        host.run();
        // The stale file's single entry is replaced by the expanded list of four episodes.
        assertEquals(4, a.getListAdapter().getCount());
        assertTrue(sent("broadcast.PLAYLIST_EXPANDED"));
        // A truncated JSON body still gets a NOT_LOADED answer; only that prefix is checked.
        write("{'created':");
        assertTrue(load(null, null).startsWith("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void statusQueriesCountExpandingAsLoadingAndSaving() {
        // The status is written straight into the preferences; commit() writes synchronously, so
        // each query sees the new value.
        SharedPreferences prefs = host.app.getSharedPreferences(PM.substring(0, PM.length() - 1), 0);
        for (ItemState state : ItemState.values()) {
            prefs.edit().putString("STATUS", state.name()).commit();
            boolean expanding = state == ItemState.EXPANDING;
            // EXPANDING counts as both loading and saving, LOADING and SAVING each count only as
            // themselves, and every other state counts as neither.
            assertEquals(state + "", expanding || state == ItemState.LOADING, Podcast3564_PlaylistManager.isLoading(host.app));
            assertEquals(state + "", expanding || state == ItemState.SAVING, Podcast3564_PlaylistManager.isSaving(host.app));
            assertEquals(state + "", expanding, Podcast3564_PlaylistManager.isExpanding(host.app));
        }
    }

    @Test
    public void indexMovesStopAtTheEndsUnlessAllTracksRepeat() {
        String[] three = {"a", "b", "c"};
        // Built from four arrays of three names; the current index starts at -1, before the first
        // track.
        Playlist p = new PlaylistBuilder("P/x", "x").addTracks(three, three, three, three).build();
        assertFalse(p.moveToPrevious());
        assertEquals(-1, p.getCurrentIndex());
        // The first manual next moves from -1 to 0; from 0 there is no previous.
        assertTrue(p.moveToNext(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.moveToPrevious());
        // The out-of-range indices 3 and -1 are refused and leave the index at 0.
        assertFalse(p.setCurrentIndex(3));
        assertFalse(p.setCurrentIndex(-1));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        // Under ONE_TRACK a manual next from the last index, 2, stays put; under ALL_TRACKS it
        // wraps 2 to 0, and previous wraps 0 back to 2.
        assertFalse(p.moveToNext(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertTrue(p.moveToNext(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
    }

    /** Each tap on the repeat indicator moves on from the playlist's mode; the shuffle mode is the playlist's. */
    @Test
    public void repeatIndicatorCyclesAndShuffleModeIsThePlaylists() throws Exception {
        Podcast3564 a = Robolectric.buildActivity(Podcast3564.class).setup().visible().get();
        host.run();
        // onClick dispatches on the view id, so a bare view with the indicator's id is enough to
        // act as a tap.
        View repeat = new View(a);
        repeat.setId(R.id.indicator_repeat_box);
        // Starting from the playlist's mode, four taps step through current song, all songs, off,
        // and back to current song.
        String[] messages = {"Repeating current song.", "Repeating all songs.", "Repeat is off.", "Repeating current song."};
        for (String message : messages) {
            a.onClick(repeat);
            assertEquals(message, ShadowToast.getTextOfLatestToast());
        }
        // The activity reports the shuffle mode set on its playlist.
        a.playlist.setShuffleMode(ShuffleMode.SHUFFLE);
        assertEquals(ShuffleMode.SHUFFLE, a.getShuffleMode());
    }

    @Test
    public void shareTextNamesTitleArtistAlbumDateAndUri() throws Exception {
        Podcast3564 a = Robolectric.buildActivity(Podcast3564.class).setup().visible().get();
        host.run();
        String uri = "http://podcast.example.com/episodes/episode2.wav";
        // Empty parts drop out of the parenthesis along with their commas, and the date 2013-03-05
        // shows as Mar 5, 2013; with no title and no date, the text is only the URI.
        assertEquals("Listening to T (Ar, Al, Mar 5, 2013) " + uri, share(a, "T", "Ar", "Al", "2013-03-05", uri));
        assertEquals("Listening to T (Al, Mar 5, 2013) " + uri, share(a, "T", "", "Al", "2013-03-05", uri));
        assertEquals("Listening to T (Mar 5, 2013) " + uri, share(a, "T", "", "", "2013-03-05", uri));
        assertEquals("Listening to " + uri, share(a, "", "Ar", "Al", "", uri));
    }

    @Test
    public void previousNextMoveHereUnlessThisPlaylistIsTheServicesAndRefreshErrorHidesProgress() throws Exception {
        Podcast3564 a = Robolectric.buildActivity(Podcast3564.class).setup().visible().get();
        host.run();
        // Index 1 is made current while the service holds this same playlist, so next is sent to
        // the audio service as a start with its next action.
        a.playlist.setCurrentIndex(1);
        a.updateListAdapter(a.getListView());
        host.run();
        row(a, 1).findViewById(R.id.next).performClick();
        assertEquals(a.audioService.getNextAction(), shadowOf(host.app).getNextStartedService().getAction());

        // Once the service holds a different playlist, previous and next only move the screen's
        // index and start no service.
        a.audioService.setPlaylist(new PlaylistBuilder("Other/x", "x").build());
        row(a, 1).findViewById(R.id.prev).performClick();
        host.run();
        assertEquals(0, a.playlist.getCurrentIndex());
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.buttons).getVisibility());
        row(a, 0).findViewById(R.id.next).performClick();
        assertEquals(1, a.playlist.getCurrentIndex());
        assertNull(shadowOf(host.app).getNextStartedService());
        View next = row(a, 0).findViewById(R.id.next);
        // With no playlist, a click shows the no-playlist error toast instead.
        a.playlist = null;
        next.performClick();
        assertEquals(a.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        option(a, R.id.refresh);
        assertTrue(progressShown(a.getWindow().getDecorView()));
        // Pops the refresh's own queued start, leaving the explicitly started EXPAND for Host to
        // deliver.
        shadowOf(host.app).getNextStartedService();
        host.app.startService(new Intent(PM + "action.EXPAND", null, host.app, Podcast3564_PlaylistManager.class));
        host.run();
        // The ERROR broadcast alone has to take the action bar's progress down.
        assertTrue(sent("broadcast.ERROR"));
        assertFalse(progressShown(a.getWindow().getDecorView()));
    }

    /**
     * Puts a one-item playlist built from the given fields on the activity, rebinds the list and
     * picks Share from row 0's context menu. It returns the EXTRA_TEXT of the activity that Share
     * starts.
     */
    private String share(Podcast3564 a, String title, String artist, String album, String date, String uri) throws Exception {
        AudioItemBuilder item = new AudioItemBuilder();
        item.title = title;
        item.artist = artist;
        item.album = album;
        item.date = date;
        item.source = uri;
        PlaylistBuilder builder = new PlaylistBuilder("P/share", "share");
        builder.items.add(item.build());
        a.playlist = builder.build();
        a.updateListAdapter(a.getListView());
        host.run();
        contextItem(a, 0, R.string.audio_context_menu_share);
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Loads the saved playlist (first written, created then, unless null): the manager's answer and status. */
    private String load(Long created, Long maxAge) throws Exception {
        if (created != null) {
            writePlaylist(created);
        }
        Intent intent = new Intent(PM + "action.LOAD", null, host.app, Podcast3564_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Podcast3564_playlist.json");
        if (maxAge != null) {
            // The cast unboxes to a primitive long, so the extra is stored as a long.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", (long) maxAge);
        }
        // Cleared so that findFirst below meets this load's reply rather than an earlier one.
        shadowOf(host.app).clearBroadcastIntents();
        host.app.startService(intent);
        host.run();
        // Only broadcasts carrying the manager's prefix count; get() throws if the manager sent
        // none.
        Intent result = shadowOf(host.app).getBroadcastIntents().stream().filter(i -> i.getAction().startsWith(PM)).findFirst().get();
        String status = result.getStringExtra(EXTRA + "STATUS");
        // Strips the prefix and "broadcast.", so PLAYLIST_NOT_LOADED with status STALE becomes
        // "PLAYLIST_NOT_LOADED STALE", and a reply with no status is the bare name.
        return result.getAction().substring(PM.length() + "broadcast.".length()) + (status != null ? " " + status : "");
    }

    private void writePlaylist(long created) throws Exception {
        // Single-quoted JSON holding one asset entry and the given creation time in milliseconds.
        write("{'created':" + created + ",'id':'Podcast3564/x','files':['a'],'titles':['A'],'descriptions':[''],'types':['asset']}");
    }

    private void write(String json) throws Exception {
        Files.write(new File(host.app.getFilesDir(), "Podcast3564_playlist.json").toPath(), json.getBytes("UTF-8"));
    }

    private boolean sent(String action) {
        // Compares the whole action, which is PM, then "broadcast.", then the name.
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> (PM + action).equals(i.getAction()));
    }
}
