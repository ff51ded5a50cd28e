/*
 * Checks the list screen's track information flow. Podcast3564 takes the item to describe from
 * pendingTrackInfoItem when dialog 3 is requested and runs a background task kept in
 * trackInfoTask. It shows the result through trackInfoTitle, trackInfoArtist, trackInfoDescription
 * and trackInfoShoutcast, and sets showingTrackInfo. For a live stream the task fetches the
 * radio's 7.html statistics page, served here from a temp directory through a loopback proxy, and
 * RemoteTrackInfoTask.parse turns it into a StreamInfo. The last test calls the private setAsSound
 * by reflection and checks the media store row, the default sound and the broadcast from
 * SetRingtoneService.
 */
package com.mivorio.dev86290.app235905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import stubserver.ContentServer;

/** The list screen's track information dialogs (2 and 3) and setting an episode as a sound. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected statistics lines are joined with the platform separator, matching how the
     * dialog text is built.
     */
    private static final String NL = System.lineSeparator();

    private ContentServer server;
    private Host host;
    private Podcast3564 podcast;
    private File root;

    /** The list screen over a loopback radio server whose 7.html holds the given statistics. */
    private void startPodcast(String page) throws Exception {
        // Each test gets a fresh temp root holding only the radio host's page. Waiting for four
        // playlist items makes sure the playlist, with the live stream at index 3, is loaded
        // before the test uses it.
        root = Files.createTempDirectory("radio").toFile();
        new File(root, "radio.example.com").mkdirs();
        Files.writeString(new File(root, "radio.example.com/7.html").toPath(), page);
        server = ContentServer.start(root).useAsProxy();
        host = new Host();
        podcast = Robolectric.buildActivity(Podcast3564.class).setup().visible().get();
        host.runUntil(() -> podcast.playlist != null && podcast.playlist.size() == 4);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void liveStreamDialogShowsStatisticsAndCancellingDropsTheAnswer() throws Exception {
        // The fields are current listeners, status, peak, maximum, unique and bitrate, followed by
        // the title. The statistics text asserted below repeats them in that order.
        startPodcast("<html><body>12,1,40,100,10,128,Live show</body></html>");
        AudioItem live = podcast.playlist.getItem(3);
        podcast.pendingTrackInfoItem = live;
        // The request hands the pending item to a task. Once the answer is shown, both the pending
        // item and the task reference are cleared.
        podcast.showDialog(3);
        host.runUntil(() -> podcast.showingTrackInfo);

        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals("Status: online" + NL + "Current Listeners: 12 (10 unique)" + NL + "Peak Listeners: 40" + NL
                + "Max Listeners: 100" + NL + "Bitrate: 128", text(info, R.id.shoutcast_text));
        assertEquals("The podcast's live stream.", text(info, R.id.description_text));
        // A live item has no artist, so that row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertNull(podcast.pendingTrackInfoItem);
        assertNull(podcast.trackInfoTask);

        // Dismissing with the positive button resets showingTrackInfo.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertFalse(podcast.showingTrackInfo);

        // asked again, then the progress dialog is cancelled before the answer is handed over
        podcast.pendingTrackInfoItem = live;
        podcast.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) podcast.trackInfoTask;
        // Cancelling the progress dialog cancels the task and clears both references at once. The
        // task may still run to completion, but its late result must not bring up the dialog.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        assertTrue(task.isCancelled());
        assertNull(podcast.trackInfoTask);
        assertNull(podcast.pendingTrackInfoItem);
        host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(podcast.showingTrackInfo);
    }

    @Test
    public void statisticsParsing() {
        String url = "http://radio.example.com:8000/";
        // Fields after the sixth, including a title that itself holds a comma, do not disturb the
        // six numbers.
        StreamInfo info = RemoteTrackInfoTask.parse(url, "<HTML><BODY>12,1,40,100,10,128,Live, with commas</BODY></HTML>");
        assertEquals(url, info.getUrl());
        assertEquals(12, info.getCurrentListeners());
        assertTrue(info.isOnline());
        assertEquals(40, info.getPeakListeners());
        assertEquals(100, info.getMaxListeners());
        assertEquals(10, info.getUniqueListeners());
        assertEquals(128, info.getBitrate());

        // no body: the whole page; six fields suffice; status 0 is offline
        info = RemoteTrackInfoTask.parse(url, " 7,0,9,50,3,64 ");
        assertEquals(7, info.getCurrentListeners());
        assertEquals(64, info.getBitrate());
        assertFalse(info.isOnline());

        // Fewer than six fields, a field that is not a number, or a page without numbers all give
        // the one shared empty instance, hence assertSame.
        assertSame(StreamInfo.empty(), RemoteTrackInfoTask.parse(url, "<body>1,1,2,3,4</body>"));
        assertSame(StreamInfo.empty(), RemoteTrackInfoTask.parse(url, "<body>1,1,x,3,4,5,title</body>"));
        assertSame(StreamInfo.empty(), RemoteTrackInfoTask.parse(url, "<html>Not found</html>"));
    }

    @Test
    public void failuresShowTheFallbackOrTheErrorToast() throws Exception {
        startPodcast("<html><body>7,0,9,50,3,64,Quiet</body></html>");
        AudioItem live = podcast.playlist.getItem(3);

        // a server without 7.html: title and description only
        AudioItemBuilder silent = new AudioItemBuilder(live);
        // Pointing a copy of the item at a host with no page makes the statistics fetch fail. The
        // dialog still shows, with the statistics row hidden and the description visible.
        silent.source = "http://silent.example.com:8000/";
        podcast.pendingTrackInfoItem = silent.build();
        podcast.showDialog(3);
        host.runUntil(() -> podcast.showingTrackInfo);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());

        // an offline stream says so
        new TrackInfoCallback(podcast, live).onStreamInfo(RemoteTrackInfoTask.parse("", "7,0,9,50,3,64"));
        assertTrue(podcast.trackInfoShoutcast.startsWith("Status: offline"));

        // an asset that is not there: the fallback with title and description
        podcast.showingTrackInfo = false;
        // An asset copy whose file is missing still gives the fallback: the playlist's title and
        // description, an empty artist, and a cleared task reference.
        AudioItemBuilder missing = new AudioItemBuilder(podcast.playlist.getItem(0));
        missing.source = "missing.wav";
        podcast.pendingTrackInfoItem = missing.build();
        podcast.showDialog(3);
        host.run();
        assertTrue(podcast.showingTrackInfo);
        assertEquals("Welcome to the podcast", podcast.trackInfoTitle);
        assertEquals("", podcast.trackInfoArtist);
        assertEquals("A short welcome that comes with the app.", podcast.trackInfoDescription);
        assertNull(podcast.trackInfoTask);

        // no item: the error toast
        podcast.pendingTrackInfoItem = null;
        podcast.showDialog(3);
        host.run();
        assertEquals("Unable to get track info for that item.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundCopiesWhereTheTypeSaysAndMakesItTheDefault() throws Exception {
        // An empty page is enough because no stream is queried. setAsSound is private, so it is
        // made accessible and then invoked with a playlist index and a RingtoneManager type.
        startPodcast("");
        Method setAsSound = Podcast3564.class.getDeclaredMethod("setAsSound", int.class, int.class);
        setAsSound.setAccessible(true);
        long assetSize;
        try (InputStream in = podcast.getAssets().open("welcome.wav")) {
            assetSize = in.readAllBytes().length;
        }
        // The three arrays run in parallel: each sound type must land in its folder, with the
        // matching media store flag set to 1.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { "Ringtones/", "Notifications/", "Alarms/" };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM };
        for (int i = 0; i < types.length; i++) {
            setAsSound.invoke(podcast, 0, types[i]);
            host.run();
            assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(podcast, types[i]);
            try (Cursor row = podcast.getContentResolver().query(sound, new String[] {
                    MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, flags[i],
                    MediaStore.MediaColumns.DATA }, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(folders[i], row.getString(0));
                assertEquals("welcome.wav", row.getString(1));
                assertEquals(1, row.getInt(2));
                // The DATA path must point to a file the same size as the asset, which shows the
                // whole file was copied.
                assertEquals(assetSize, new File(row.getString(3)).length());
            }
        }

        // set again: the earlier copy is replaced, not kept beside it
        setAsSound.invoke(podcast, 0, RingtoneManager.TYPE_ALARM);
        host.run();
        // Exactly one row with this name in Alarms shows that the second copy replaced the first.
        assertEquals(1, rows("Alarms/", "welcome.wav"));

        // a remote episode is fetched from its URL
        File episode = new File(root, "podcast.example.com/episodes/episode1.wav");
        episode.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/content/podcast.example.com/episodes/episode1.wav").toPath(), episode.toPath());
        setAsSound.invoke(podcast, 1, RingtoneManager.TYPE_RINGTONE);
        host.run();
        assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
        try (Cursor row = podcast.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(podcast,
                RingtoneManager.TYPE_RINGTONE), new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(episode.length(), new File(row.getString(0)).length());
        }

        // a copy that fails (the server no longer has it) leaves no row
        episode.delete();
        // With the file deleted the fetch fails, so the service broadcasts ERROR and must not
        // leave a media store row behind.
        setAsSound.invoke(podcast, 1, RingtoneManager.TYPE_NOTIFICATION);
        host.run();
        assertEquals(SetRingtoneService.ERROR, lastBroadcast());
        assertEquals(0, rows("Notifications/", "episode1.wav"));

        // A type outside the three handled ones also ends in ERROR.
        setAsSound.invoke(podcast, 0, 99);
        host.run();
        assertEquals(SetRingtoneService.ERROR, lastBroadcast());

        // a live stream is refused on the screen, naming the type
        setAsSound.invoke(podcast, 3, RingtoneManager.TYPE_RINGTONE);
        // The request is refused before any service starts, so nothing is queued, and the toast
        // names the type as the ringtone.
        assertNull(shadowOf(podcast.getApplication()).peekNextStartedService());
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts media store audio rows that match both the relative folder and the display name.
     */
    private int rows(String folder, String name) {
        try (Cursor rows = podcast.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[] { folder, name }, null)) {
            return rows.getCount();
        }
    }

    private String lastBroadcast() {
        // Returns the action of the newest broadcast. With none recorded, the get call throws and
        // the test fails.
        List<Intent> sent = shadowOf(podcast.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }
}
