/*
 * Robolectric tests of the episode download cache, run through AudioCacheService, FileDownloader,
 * the list and episode screens, and their menus. Most tests start a ContentServer on
 * stubs/server/content as the proxy, so each episode URL is served from a file under that folder.
 * The cancel test instead points the JVM's http proxy properties at a local HttpServer, which
 * sends half the body and then blocks on the release latch. Outcomes are read from service state,
 * from files on disk and from the AudioCache broadcasts the shadow application recorded.
 */
package com.mivorio.dev86290.app235905;

import static com.mivorio.dev86290.app235905.ListScreenTest.contextItem;
import static com.mivorio.dev86290.app235905.ListScreenTest.row;
import static com.mivorio.dev86290.app235905.ListScreenTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcelable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import stubserver.ContentServer;

/** The download cache: download, download and play, cancel, delete and restart through the screens and services. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Row 1 of the list is EP1 and row 2 is EP2, as the context-menu tests check.
     */
    private static final String EP1 = "http://podcast.example.com/episodes/episode1.wav";
    private static final String EP2 = "http://podcast.example.com/episodes/episode2.wav";
    /**
     * Folder the ContentServer answers from; a URL's host and path become a path under it, which
     * the byte comparisons rely on.
     */
    private static final File STUB = new File("stubs/server/content");

    private ContentServer server;
    private HttpServer stalling;
    /**
     * Holds the stalling handler between the two halves of its body. It is counted down in the
     * cancel test, and again in stopServers.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void stopServers() {
        // Released first, so a handler still blocked on the latch can finish before its server is
        // stopped.
        release.countDown();
        if (server != null) server.stop();
        if (stalling != null) stalling.stop(0);
    }

    private static Podcast3564 openList() {
        return Robolectric.buildActivity(Podcast3564.class).setup().visible().get();
    }

    private static List<Intent> broadcasts(Host host, String action) {
        // The action is the AudioCache broadcast prefix plus a suffix such as DOWNLOADED, DELETED,
        // ERROR or ALREADY_IN_CACHE; only intents with exactly that action are kept.
        String name = "com.mivorio.dev86290.app235905.AudioCache.broadcast." + action;
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> name.equals(i.getAction()))
                .collect(Collectors.toList());
    }

    /** Proxy for every plain-http URL: answers with the type given, sends half the body and waits for release. */
    private String[] stallingServer(String type) throws Exception {
        // A one-slot array lets the handler lambda, which cannot assign a captured local, hand
        // back the Accept header it received.
        String[] accept = new String[1];
        // Port 0 takes any free port; the port actually chosen is read back below for the proxy
        // setting.
        stalling = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stalling.createContext("/", exchange -> {
            accept[0] = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of 200000 is announced, but only the first 100000 bytes go out before the
            // wait. Progress therefore stays at 100000 of 200000, strictly between 0 and the
            // total.
            exchange.sendResponseHeaders(200, 200000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100000]);
                out.flush();
                // The wait lasts at most 20 seconds, so the handler still ends if nothing counts
                // the latch down.
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[100000]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        stalling.start();
        // These settings are JVM-wide, so every plain-http connection made afterwards goes to this
        // server. An empty nonProxyHosts lets no host bypass it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stalling.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        return accept;
    }

    @Test
    public void downloadFromTheListMenu() throws Exception {
        server = ContentServer.start(STUB).useAsProxy();
        Host host = new Host();
        Podcast3564 list = openList();
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);

        // The context menu on row 1 marks EP1 QUEUED at once, before the host has run; the fetch
        // itself completes inside the runUntil.
        contextItem(list, 1, R.string.podcast_context_menu_download);
        assertEquals(CacheStatus.QUEUED, cache.getStatus(EP1));
        host.runUntil(() -> cache.getStatus(EP1) == CacheStatus.DOWNLOADED);
        host.run();

        File file = new File(cache.getPath(EP1));
        // The downloaded file lies under external storage and holds the same bytes as the server's
        // file.
        assertTrue(file.getPath().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
        assertArrayEquals(Files.readAllBytes(new File(STUB, "podcast.example.com/episodes/episode1.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(EP1));
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(EP1));
        assertEquals("Downloaded", text(row(list, 1), R.id.status_text));
        // A plain download does not start playback.
        assertFalse(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void downloadAndPlayFromTheListMenu() throws Exception {
        server = ContentServer.start(STUB).useAsProxy();
        Host host = new Host();
        Podcast3564 list = openList();
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);

        // The wait needs both conditions together: the file cached and the player playing.
        contextItem(list, 2, R.string.podcast_context_menu_download_and_play);
        host.runUntil(() -> cache.isCached(EP2) && player.isPlaying());
        host.run();

        assertTrue(new File(cache.getPath(EP2)).isFile());
        assertEquals(EP2, player.getCurrentItem().getUri());
        // isPlayingDownload separates playback from the cached file from streaming, which
        // streamsOrDownloadsFirst checks with isStreaming.
        assertTrue(player.isPlayingDownload());
        assertEquals("Playing", text(row(list, 2), R.id.status_text));
    }

    /** The episode screen's menu: the download shows its progress, is fetched as audio/*, and cancels cleanly. */
    @Test
    public void cancelARunningDownloadFromTheEpisodeMenu() throws Exception {
        // audio/wav passes the download's type check, unlike the text/html answer in
        // refusedMimeTypeEndsInError.
        String[] accept = stallingServer("audio/wav");
        Host host = new Host();
        Podcast3564 list = openList();
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Track index 2 of the list's playlist is EP2, whose file is watched below.
        Intent open = new Intent(list, Podcast3564_Episode.class)
                .putExtra("TRACK_INDEX", 2).putExtra("PLAYLIST", (Parcelable) list.playlist);
        Podcast3564_Episode episode = Robolectric.buildActivity(Podcast3564_Episode.class, open).setup().visible().get();
        host.run();
        File file = new File(cache.getPath(EP2));

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        View progress = episode.findViewById(R.id.download_progress);
        // Waits until the partial file exists and the progress bar shows. The stalled server holds
        // the download at half, which is what makes the strict range check on the bar hold.
        host.runUntil(() -> file.exists() && progress.getVisibility() == View.VISIBLE);
        assertEquals(CacheStatus.DOWNLOADING, cache.getStatus(EP2));
        assertEquals("audio/*", accept[0]);
        ProgressBar bar = (ProgressBar) progress;
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());
        TextView status = (TextView) episode.findViewById(R.id.status_text);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Downloading"));

        // Cancel is chosen while the server is still blocked, and the latch is released only after
        // CANCELLED is seen. The rest of the body then arrives after the cancel, and the partial
        // file must still be removed.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download));
        host.runUntil(() -> cache.getStatus(EP2) == CacheStatus.CANCELLED);
        release.countDown();
        host.runUntil(() -> !file.exists());
        host.run();

        assertFalse(file.exists());
        assertEquals(CacheStatus.CANCELLED, cache.getStatus(EP2));
        assertFalse(cache.isCached(EP2));
        // A cancelled download never sends DOWNLOADED.
        assertTrue(broadcasts(host, "DOWNLOADED").isEmpty());
        assertEquals("Download cancelled", status.getText().toString());
    }

    @Test
    public void deleteFromTheListMenu() throws Exception {
        server = ContentServer.start(STUB).useAsProxy();
        Host host = new Host();
        Podcast3564 list = openList();
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Called directly on the service. Per alreadyDownloaded, the third argument becomes the
        // AUTOPLAY extra of ALREADY_IN_CACHE.
        cache.download(EP1, false, false);
        host.runUntil(() -> cache.isCached(EP1));
        File file = new File(cache.getPath(EP1));
        assertTrue(file.exists());

        contextItem(list, 1, R.string.podcast_context_menu_delete);
        // Deletion is awaited through the DELETED broadcast, whose FROM_URI extra must be EP1.
        host.runUntil(() -> !broadcasts(host, "DELETED").isEmpty());
        host.run();

        assertFalse(file.exists());
        assertFalse(cache.isCached(EP1));
        // After delete the status goes back to READY, not NONE.
        assertEquals(CacheStatus.READY, cache.getStatus(EP1));
        assertEquals(EP1, broadcasts(host, "DELETED").get(0).getStringExtra("com.mivorio.dev86290.app235905.extra.FROM_URI"));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The service saves its cache when it ends; the next one loads it when the list binds it again: statuses,
     * positions and downloaded flags come back.
     */
    @Test
    public void statusesAndPositionsSurviveTheServiceRestart() throws Exception {
        server = ContentServer.start(STUB).useAsProxy();
        Host host = new Host();
        ActivityController<Podcast3564> first = Robolectric.buildActivity(Podcast3564.class).setup();
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("Podcast3564_cache.dat", cache.loadedFile);   // no file yet: loaded as an empty cache
        cache.download(EP1, false, false);
        host.runUntil(() -> cache.isCached(EP1));
        // EP1 gets position 12345 ms. EP2 gets a PAUSED entry at 5000 ms without ever being
        // downloaded, so both kinds of entry must survive the restart.
        cache.setPosition(EP1, 12345);
        cache.putTimed(EP2, 5000, CacheStatus.PAUSED);
        first.pause().stop().destroy();
        // onDestroy is called directly, so the save finishes before a new Host is built.
        cache.onDestroy();
        host.run();

        // With a fresh Host and list, the new service instance holds only what the list's binding
        // loads from the saved file; hence the wait on isCached.
        Host restarted = new Host();
        Podcast3564 list = openList();
        AudioCacheService again = restarted.service(AudioCacheService.class);
        restarted.runUntil(() -> again.isCached(EP1));
        restarted.run();

        assertEquals(CacheStatus.DOWNLOADED, again.getStatus(EP1));
        assertTrue(again.isCached(EP1));
        assertEquals(12345, again.getPosition(EP1));
        assertEquals(CacheStatus.PAUSED, again.getStatus(EP2));
        assertEquals(5000, again.getPosition(EP2));
        assertFalse(again.isCached(EP2));
        assertEquals("Downloaded", text(row(list, 1), R.id.status_text));
        assertEquals("Paused", text(row(list, 2), R.id.status_text));
    }

    /** A file already downloaded is not fetched again; one gone from storage is. */
    @Test
    public void alreadyDownloaded() throws Exception {
        server = ContentServer.start(STUB).useAsProxy();
        Host host = new Host();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.download(EP1, false, false);
        host.runUntil(() -> cache.isCached(EP1));

        // With the file present, download returns true but starts no service and leaves the status
        // READY. It only broadcasts ALREADY_IN_CACHE, with the path and the autoplay flag given.
        assertTrue(cache.download(EP1, false, true));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(CacheStatus.READY, cache.getStatus(EP1));
        Intent already = broadcasts(host, "ALREADY_IN_CACHE").get(0);
        assertEquals(cache.getPath(EP1), already.getStringExtra("com.mivorio.dev86290.app235905.extra.TO_PATH"));
        assertTrue(already.getBooleanExtra("com.mivorio.dev86290.app235905.extra.AUTOPLAY", false));

        // Removing the file by hand makes the next download queue a real fetch.
        assertTrue(new File(cache.getPath(EP1)).delete());
        assertTrue(cache.download(EP1, false, false));
        assertEquals(CacheStatus.QUEUED, cache.getStatus(EP1));
        host.runUntil(() -> cache.getStatus(EP1) == CacheStatus.DOWNLOADED);
        assertTrue(new File(cache.getPath(EP1)).exists());
    }

    /** A folder as the destination: the file in it takes its name from the URL. */
    @Test
    public void downloadIntoAFolderNamesTheFileAfterTheUrl() throws Exception {
        server = ContentServer.start(STUB).useAsProxy();
        Host host = new Host();
        File folder = Files.createTempDirectory("episodes").toFile();
        // With a folder as TO_PATH, the last segment of the URL, episode1.wav, becomes the file
        // name inside that folder.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, EP1).putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath()));
        File file = new File(folder, "episode1.wav");
        host.runUntil(file::isFile);
        host.run();
        assertArrayEquals(Files.readAllBytes(new File(STUB, "podcast.example.com/episodes/episode1.wav").toPath()),
                Files.readAllBytes(file.toPath()));
    }

    /** An HTML answer (a portal page, say) to an episode's URL is refused: ERROR with the reason, nothing kept. */
    @Test
    public void refusedMimeTypeEndsInError() throws Exception {
        File root = Files.createTempDirectory("content").toFile();
        // An index.html inside a folder named like the episode makes the episode URL answer with
        // this HTML page.
        File page = new File(root, "podcast.example.com/episodes/episode1.wav/index.html");
        assertTrue(page.getParentFile().mkdirs());
        Files.write(page.toPath(), "<html>Sign in first</html>".getBytes());
        server = ContentServer.start(root).useAsProxy();
        Host host = new Host();
        AudioCacheService cache = host.service(AudioCacheService.class);

        assertTrue(cache.download(EP1, false, true));
        host.runUntil(() -> cache.getStatus(EP1) == CacheStatus.ERROR);
        host.run();

        Intent error = broadcasts(host, "ERROR").get(0);
        assertEquals(EP1, error.getStringExtra("com.mivorio.dev86290.app235905.extra.FILE"));
        // The error message names the refused type text/html, and no file remains at the episode's
        // path.
        assertTrue(error.getStringExtra("com.mivorio.dev86290.app235905.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache.getPath(EP1)).exists());
        assertFalse(cache.isCached(EP1));
        assertTrue(broadcasts(host, "DOWNLOADED").isEmpty());
    }

    /** Delete only acts on a downloaded item; when its file is already gone the item is simply reset. */
    @Test
    public void deleteOfAMissingFile() throws Exception {
        Host host = new Host();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Delete returns false for an item that was never downloaded.
        assertFalse(cache.delete(EP1));

        // Marks EP1 as downloaded with no file on disk; delete still returns true, resets the
        // entry and sends no DELETED broadcast.
        cache.setStatus(EP1, CacheStatus.DOWNLOADED);
        cache.setCached(EP1, true);
        assertTrue(cache.delete(EP1));
        host.run();

        assertFalse(cache.isCached(EP1));
        assertEquals(CacheStatus.READY, cache.getStatus(EP1));
        assertTrue(broadcasts(host, "DELETED").isEmpty());
    }

    @Test
    public void offlineNothingIsQueued() throws Exception {
        Host host = new Host();
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.run();
        // With no active network, download refuses at once: it returns false, adds no cache key,
        // starts no service and leaves the status NONE.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(cache.download(EP1, false, false));
        assertEquals(CacheStatus.NONE, cache.getStatus(EP1));
        assertFalse(cache.hasKey(EP1));
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
