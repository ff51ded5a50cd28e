/*
 * Runs a MediaMetadataRetriever on a background thread and hands the artist, album and year to a
 * listener on the main thread, unless the task was cancelled.
 */
package com.mivorio.dev86290.app235905;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file (a path) or of a remote file (a URL).
 */
public final class FileTrackInfoTask extends AsyncTask implements CancelableTask {

    private MetadataListener callback;

    public FileTrackInfoTask(MetadataListener listener) {
        this.callback = listener;
    }

    /**
     * A file that cannot be read yields Metadata.empty().
     */
    private static Metadata extractMetadata(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A scheme separator marks a remote URL, which goes through the overload that takes
            // request headers, here none.
            if (uri.contains("://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            // Falls back to the album artist when no artist tag is present.
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                    ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            // Title, duration and genre are not read; source keeps the uri as given.
            return new MetadataBuilder()
                    .source(uri)
                    .artist(artist)
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .build();
        } catch (RuntimeException e) {
            // Any runtime failure, such as an unreadable source, falls through to the empty
            // result.
            e.printStackTrace();
        } finally {
            try {
                // Runs on both paths so the retriever is always released; its declared IOException
                // is only logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return Metadata.empty();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Only the first parameter is read, and it must be a String.
        return extractMetadata((String) params[0]);
    }

    @Override
    protected final void onCancelled() {
        // Dropping the callback means a cancelled task never reports.
        this.callback = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Both isCancelled and the cleared callback keep a cancelled task from reporting.
        if (!isCancelled() && this.callback != null) {
            this.callback.onMetadataLoaded((Metadata) result);
        }
    }
}
