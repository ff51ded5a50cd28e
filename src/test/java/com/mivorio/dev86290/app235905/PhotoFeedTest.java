/*
 * Drives the photo grid screen, the RSS feed parser and the bitmap cache under Robolectric, with
 * the feed and images served from a stub content directory through a local proxy. Each screen test
 * goes through startFeed, which starts the proxy, builds Flickr3014 and pumps the Host until the
 * activity either has an adapter or has shown a toast. Later steps poll the host again with
 * runUntil until thumbnails, the opened photo or the save toast appear. The server field is shared
 * with the @After hook so the last proxy a test starts is always stopped. The parser and cache
 * tests call FeedParser and BitmapLruCache directly and start no server.
 */
package com.mivorio.dev86290.app235905;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoFeedTest {
    /**
     * Root of the stub server's files. Request paths map beneath it by host and then path, and the
     * save test relies on this when it reads the original image's length from this tree.
     */
    private static final File STUB_CONTENT = new File("stubs/server/content");
    /**
     * Holds the proxy from the latest startFeed call so stopServer can stop it even when an
     * assertion fails partway through a test.
     */
    private ContentServer server;
    private Host host;

    /**
     * Runs after every test. The null check covers the parser and cache tests, which never start a
     * server.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The proxy is started before the activity is built so the feed request the activity makes
     * goes through it. The wait ends on either outcome, an adapter for a loaded feed or a toast
     * for a failure, so the failure test gets its activity back instead of waiting for an adapter
     * that never comes.
     */
    private Flickr3014 startFeed(File content) throws Exception {
        server = ContentServer.start(content).useAsProxy();
        host = new Host();
        Flickr3014 activity = Robolectric.buildActivity(Flickr3014.class).setup().visible().get();
        host.runUntil(() -> activity.adapter != null || ShadowToast.getLatestToast() != null);
        return activity;
    }

    private static GridView grid(Flickr3014 activity) {
        return (GridView) activity.findViewById(R.id.gridview);
    }

    /**
     * True only when the grid has exactly count children and each of the first count has a
     * drawable. With count 0 the loop never runs, so it returns true even for an empty grid.
     */
    private static boolean thumbnailsShown(GridView grid, int count) {
        for (int i = 0; i < count; i++) {
            if (grid.getChildCount() != count || ((ImageView) grid.getChildAt(i)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void gridShowsTheFeedsPhotosATapOpensOneALongPressSavesIt() throws Exception {
        Flickr3014 activity = startFeed(STUB_CONTENT);
        GridView grid = grid(activity);
        // Thumbnails load asynchronously, so the host is pumped until all five cells have
        // drawables. The assertion then repeats the same check with a readable message.
        host.runUntil(() -> thumbnailsShown(grid, 5));
        assertTrue("five cells with their thumbnails", thumbnailsShown(grid, 5));
        assertEquals(4, grid.getNumColumns());

        // Clicks position 2, the third feed item. The click must start the photo screen and pass
        // that item's image URL in the CONTENT_URL extra.
        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSPhotoContentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://photos.example.com/images/sunset.png", opened.getStringExtra("CONTENT_URL"));
        // The captured intent is fed into a real RSSPhotoContentActivity so that its own image
        // load and title can be checked.
        RSSPhotoContentActivity photo = Robolectric.buildActivity(RSSPhotoContentActivity.class, opened).setup().get();
        ImageView photoView = (ImageView) photo.findViewById(R.id.photo_image);
        host.runUntil(() -> photoView.getDrawable() != null);
        assertNotNull("the photo is shown", photoView.getDrawable());
        assertEquals("Sunset & more", ((TextView) photo.findViewById(R.id.photo_title)).getText().toString());

        // The long-press listener is called directly on the first cell. The saved file's byte
        // length is compared with the stub original to show that the whole image was written into
        // the public Pictures directory under its own file name.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "harbour.png");
        // String.valueOf turns a missing latest toast into the text "null", so the wait does not
        // throw before any toast has appeared.
        host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Photo saved"));
        assertEquals("Photo saved to " + saved.getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals(new File(STUB_CONTENT, "photos.example.com/images/harbour.png").length(), saved.length());
    }

    @Test
    public void refreshLoadsTheFeedAgain() throws Exception {
        Flickr3014 activity = startFeed(STUB_CONTENT);
        // The first adapter is kept so the test can prove that refresh builds a new instance,
        // rather than refilling the old one, and that the grid is switched over to it.
        Object first = activity.adapter;
        assertNotNull(first);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.runUntil(() -> activity.adapter != first);
        assertNotSame(first, activity.adapter);
        assertSame(activity.adapter, grid(activity).getAdapter());
        assertEquals(5, activity.adapter.getCount());
    }

    @Test
    public void feedThatCannotBeFetchedOrParsedLeavesTheGridEmptyWithAMessage() throws Exception {
        // An empty directory gives the proxy nothing to serve, so the feed request fails. The
        // screen must then toast and leave the grid without any adapter.
        File content = Files.createTempDirectory("feed").toFile();
        Flickr3014 missing = startFeed(content);
        assertEquals("Unable to load the feed.", ShadowToast.getTextOfLatestToast());
        assertNull(grid(missing).getAdapter());
        // Stopped here because the next startFeed overwrites the field, and the after hook only
        // stops the last server.
        server.stop();

        // Cleared so the next assertion sees the toast from the second run, not the one left over
        // from the first.
        ShadowToast.reset();
        File feed = new File(content, "photos.example.com/feed/rss.xml");
        feed.getParentFile().mkdirs();
        // A page that is served but is HTML rather than RSS covers the parse-failure path, which
        // must produce the same message.
        Files.write(feed.toPath(), "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8));
        Flickr3014 html = startFeed(content);
        assertEquals("Unable to load the feed.", ShadowToast.getTextOfLatestToast());
        assertNull(grid(html).getAdapter());
    }

    @Test
    public void photoFeedLeavesOutItemsWithoutImages() throws Exception {
        File content = Files.createTempDirectory("feed").toFile();
        File feed = new File(content, "photos.example.com/feed/rss.xml");
        feed.getParentFile().mkdirs();
        // The feed has one text-only item and one item with an image enclosure. Only the second
        // should reach the adapter, whose items are cursor rows read by column name.
        Files.write(feed.toPath(), ("<rss version=\"2.0\"><channel><title>Channel</title>"
                + "<item><title>Text only</title></item>"
                + "<item><title>Photo</title><enclosure url=\"http://photos.example.com/a.png\" type=\"image/png\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        Flickr3014 activity = startFeed(content);
        assertEquals(1, activity.adapter.getCount());
        Cursor row = (Cursor) activity.adapter.getItem(0);
        assertEquals("Photo", row.getString(row.getColumnIndexOrThrow("title")));
    }

    @Test
    public void parserTakesEachItemsPhotoInOrderAndDecodesEntities() throws Exception {
        // Four items cover which URL wins. The first has a thumbnail, an image enclosure and media
        // content, and yields the media content URL. The second has only an audio enclosure and a
        // padded thumbnail, and yields the trimmed thumbnail. The third has a thumbnail and an
        // image enclosure, and yields the enclosure. The fourth has nothing usable and yields an
        // empty URI, but it is still kept. The channel's own image never becomes an entry.
        String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<title>Channel &amp; co</title><image><url>http://x/logo.png</url></image>"
                + "<item><title> Rock &amp; Roll &#233; &lt;3 </title>"
                + "<media:thumbnail url=\"http://x/t1.png\"/><enclosure url=\"http://x/e1.jpg\" type=\"image/jpeg\"/>"
                + "<media:content url=\"http://x/c1.jpg\"/></item>"
                + "<item><title>Audio</title><enclosure url=\"http://x/a.mp3\" type=\"audio/mpeg\"/>"
                + "<media:thumbnail url=\" http://x/t2.png \"/></item>"
                + "<item><title>Enclosure</title><media:thumbnail url=\"http://x/t3.png\"/>"
                + "<enclosure url=\"http://x/e3.png\" type=\"image/png\"/></item>"
                + "<item><title>None</title><enclosure url=\"http://x/b.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
        FeedEntry feed = new FeedParser().parse(new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)));
        assertEquals(4, feed.entries.size());
        // Titles are trimmed, and both named and numeric entities are decoded, as the first row
        // shows.
        String[][] expected = {
                {"Rock & Roll \u00e9 <3", "http://x/c1.jpg"},
                {"Audio", "http://x/t2.png"},
                {"Enclosure", "http://x/e3.png"},
                {"None", ""},
        };
        for (int i = 0; i < expected.length; i++) {
            // entries is a raw list, so each element is cast back to FeedEntry.
            FeedEntry item = (FeedEntry) feed.entries.get(i);
            assertEquals(expected[i][0], item.title);
            assertEquals(expected[i][1], item.uri);
        }
    }

    @Test
    public void bitmapCacheCountsKilobytesUpToAQuarterOfTheHeap() {
        // The cache is a shared singleton, so it is emptied first to keep bitmaps from other tests
        // out of the size count.
        BitmapLruCache cache = BitmapLruCache.getInstance();
        cache.evictAll();
        // The limit is in kilobytes: the maximum heap divided by 1024, then divided by 4.
        assertEquals((int) (Runtime.getRuntime().maxMemory() / 1024L) / 4, cache.maxSize());
        cache.putBitmap("a", Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        cache.putBitmap("b", Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888));
        // Sizes are counted in whole kilobytes, rounded down. 1000 x 1000 x 4 bytes is 4,000,000,
        // and 4,000,000 / 1024 gives 3906. 100 x 10 x 4 bytes is 4000, and 4000 / 1024 gives 3.
        assertEquals(3906 + 3, cache.size());
    }

    @Test
    public void bitmapsOf2048PxOrMoreAreCachedAs1024Square() {
        BitmapLruCache cache = BitmapLruCache.getInstance();
        // A side of 2048 or more on either axis triggers scaling to a 1024 x 1024 bitmap whatever
        // the aspect ratio, as the 2048 x 10 and 10 x 3000 cases show. This test does not clear
        // the shared cache and relies on its keys being distinct.
        cache.putBitmap("wide", Bitmap.createBitmap(2048, 10, Bitmap.Config.ARGB_8888));
        cache.putBitmap("tall", Bitmap.createBitmap(10, 3000, Bitmap.Config.ARGB_8888));
        Bitmap below = Bitmap.createBitmap(2047, 2047, Bitmap.Config.ARGB_8888);
        cache.putBitmap("below", below);
        for (String key : new String[] {"wide", "tall"}) {
            assertEquals(1024, cache.getBitmap(key).getWidth());
            assertEquals(1024, cache.getBitmap(key).getHeight());
        }
        // Just under the threshold, the very same instance is stored, not a copy.
        assertSame(below, cache.getBitmap("below"));
        // scaleIfNecessary passes a null bitmap straight through as null.
        assertNull(BitmapLruCache.scaleIfNecessary(null));
    }
}
