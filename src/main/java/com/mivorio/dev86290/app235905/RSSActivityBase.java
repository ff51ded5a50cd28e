/*
 * Shared base for the feed screens: subclasses supply the URL, layout, list, adapter and detail
 * activity, and this class does the fetching, navigation and entry actions. onCreate and the
 * refresh item start loadFeed, which runs readFeed on a background thread between onLoadStart and
 * onLoadEnd. It then shows the cursor through showFeed on the UI thread. viewContent and
 * saveContent read the cursor that showFeed keeps by list position, so they do nothing until a
 * feed has loaded. savePhoto is static and works with any activity.
 */
package com.mivorio.dev86290.app235905;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the feed screens: loads the feed at getFeedUrl() off the main thread into a cursor with
 * the columns _id, title and uri (the entry's image), and hands it to createAdapter. A feed that
 * cannot be fetched or parsed leaves the entries as they were and shows a message.
 */
public abstract class RSSActivityBase extends SherlockActivity {

    /**
     * Columns are 0 _id, 1 title and 2 uri; viewContent and saveContent read them by these
     * indices.
     */
    private Cursor cursor = null;

    /**
     * Set in onCreate; onStart uses it to reselect this screen's tab.
     */
    private int activityIndex = -1;

    protected abstract ContentType getContentType();

    protected abstract int getLayoutId();

    protected abstract ListView getListView();

    protected abstract String getFeedTitle();

    protected abstract boolean hasFeedData();

    protected abstract void onLoadStart();

    protected abstract void onLoadEnd();

    protected abstract String getFeedUrl();

    protected abstract FeedAdapter createAdapter(Cursor cursor);

    protected abstract void addExtras(Intent intent);

    protected abstract void setFeedAdapter(FeedAdapter feedAdapter);

    /** A photo feed leaves out the entries that have no image. */
    protected abstract boolean isPhotoFeed();

    protected abstract Class getDetailActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getFeedTitle());
        // The action bar lists the app's sections, as on the podcast screen.
        activityIndex = ActivityNavigationHelper.getActivityIndex(this);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityNavigationHelper.configureActionBar(actionBar, false);
            ActivityNavigationHelper.setupNavigationSpinner(actionBar, activityIndex);
        }
        // When the subclass already reports data, no load starts and only refresh fetches the
        // feed.
        if (!hasFeedData()) {
            loadFeed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reselects on every start, so returning to this screen marks its own tab again.
        ActivityNavigationHelper.setSelectedTab(getSupportActionBar(), activityIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActivityNavigationHelper.inflateMenus(getSupportMenuInflater(), menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            loadFeed();
            return true;
        }
        // Refresh is handled here; any other item goes to the shared helper first, then to the
        // superclass.
        return ActivityNavigationHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /** Dialog 0 is the About dialog that the shared options menu opens. */
    @Override
    protected Dialog onCreateDialog(int id) {
        return (id == 0) ? AboutDialogHelper.create(this) : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 0) {
            // The About dialog is reused, so its notice is updated each time it is shown.
            AboutDialogHelper.updateAnalyticsNotice(dialog);
        }
    }

    private void loadFeed() {
        // onLoadStart runs before the thread starts and onLoadEnd always runs on the UI thread, on
        // failure too, so the two calls always pair up.
        onLoadStart();
        final String feedUrl = getFeedUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Network and parsing stay off the main thread; only the finished cursor crosses
                // back.
                final Cursor feedCursor = readFeed(feedUrl);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoadEnd();
                        // On failure the previous cursor and adapter stay in place and only a
                        // toast appears.
                        if (feedCursor == null) {
                            Toast.makeText(RSSActivityBase.this, "Unable to load the feed.", Toast.LENGTH_LONG).show();
                        }
                        else {
                            showFeed(feedCursor);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs off the main thread. Returns null when the feed cannot be fetched or parsed.
     */
    private Cursor readFeed(String feedUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // 15000 ms, i.e. 15 s, for both connecting and reading; a timeout is an IOException
            // and yields null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final FeedEntry feed = new FeedParser().parse(connection.getInputStream());
            final MatrixCursor feedCursor = new MatrixCursor(new String[] { "_id", "title", "uri" });
            // feed.entries is untyped, so each element is cast to FeedEntry.
            for (Object entry : feed.entries) {
                final FeedEntry item = (FeedEntry) entry;
                // Photo feeds drop entries with an empty uri; e.g. 5 entries of which 2 lack an
                // image give 3 rows.
                if (!isPhotoFeed() || item.uri.length() > 0) {
                    // _id comes from the current row count, so ids stay 0, 1, 2 after filtering
                    // and match list positions.
                    feedCursor.addRow(new Object[] { feedCursor.getCount(), item.title, item.uri });
                }
            }
            return feedCursor;
        } catch (IOException e) {
            // A malformed URL also arrives here, because MalformedURLException is an IOException.
            return null;
        } catch (XmlPullParserException e) {
            return null;
        } finally {
            // Runs on success and failure alike, releasing the connection once the stream is
            // parsed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void showFeed(Cursor feedCursor) {
        // Kept for viewContent and saveContent, which look entries up by list position.
        cursor = feedCursor;
        final FeedAdapter feedAdapter = createAdapter(feedCursor);
        setFeedAdapter(feedAdapter);
        final ListView listView = getListView();
        // The subclass's list may not exist yet; the adapter is still handed over through
        // setFeedAdapter.
        if (listView != null) {
            listView.setAdapter(feedAdapter);
        }
    }

    /**
     * Opens the entry at position in the detail activity, with its title and image uri as
     * CONTENT_TITLE and CONTENT_URL and whatever addExtras adds.
     */
    protected final void viewContent(int position) {
        // Taps open a detail view only for SHOW_RSS_CONTENT; an out-of-range position makes
        // moveToPosition return false and nothing happens.
        if (cursor != null && cursor.moveToPosition(position) && getContentType() == ContentType.SHOW_RSS_CONTENT) {
            final Intent intent = new Intent(this, getDetailActivity());
            intent.putExtra("CONTENT_TITLE", cursor.getString(1));
            intent.putExtra("CONTENT_URL", cursor.getString(2));
            addExtras(intent);
            startActivity(intent);
        }
    }

    /** Saves the image of the entry at position to external storage. */
    protected final void saveContent(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            savePhoto(this, cursor.getString(2));
        }
    }

    /**
     * Downloads the photo at url into the external Pictures folder off the main thread, then says
     * in a toast where it went or that it failed.
     */
    static void savePhoto(final Activity activity, final String url) {
        // Without mounted external storage nothing is fetched; the user gets a toast at once.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(activity, "Unable to save the photo: no external storage.", Toast.LENGTH_LONG).show();
            return;
        }
        final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String name = Uri.parse(url).getLastPathSegment();
                final File file = new File(folder, (name == null) ? "photo.jpg" : name);
                String message;
                HttpURLConnection connection = null;
                try {
                    // The result is ignored; a folder that cannot be created makes
                    // FileOutputStream throw, which ends in the failure message.
                    folder.mkdirs();
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    final InputStream in = connection.getInputStream();
                    final OutputStream out = new FileOutputStream(file);
                    try {
                        final byte[] buffer = new byte[8192];
                        // Copies until read returns -1, i.e. the end of the stream.
                        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        // Closing in finally releases the file even when the copy fails partway.
                        out.close();
                    }
                    // Lets the gallery find the new file.
                    MediaScannerConnection.scanFile(activity, new String[] { file.getPath() }, null, null);
                    message = "Photo saved to " + file.getPath();
                } catch (IOException e) {
                    // Removes a partly written file; when the failure came before the file
                    // existed, delete simply returns false.
                    file.delete();
                    message = "Unable to save the photo.";
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // A final copy is needed for the UI-thread Runnable, since message is assigned on
                // more than one path.
                final String text = message;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }
}
