/*
 * Reads tag metadata from an asset file descriptor on a background thread and hands the result to
 * a listener on the main thread. doInBackground passes the descriptor to extractMetadata, which
 * fills a Metadata through MetadataBuilder or returns Metadata.empty() when the descriptor is null
 * or the retriever throws a RuntimeException. Cancelling drops the listener, and onPostExecute
 * also checks isCancelled, so a cancelled task never delivers.
 */
package com.mivorio.dev86290.app235905;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class AssetTrackInfoTask extends AsyncTask implements CancelableTask {

    private MetadataListener callback;

    public AssetTrackInfoTask(MetadataListener listener) {
        this.callback = listener;
    }

    private static Metadata extractMetadata(AssetFileDescriptor... descriptors) {
        try {
            if (descriptors[0] != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    AssetFileDescriptor descriptor = descriptors[0];
                    retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    // The album artist is used when the artist tag is absent; when it is present,
                    // the artist key is read twice.
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                            ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                            : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    return new MetadataBuilder()
                            .title(title)
                            .artist(artist)
                            .album(album)
                            .year(year)
                            .duration(duration)
                            .genre(genre)
                            .build();
                } catch (RuntimeException e) {
                    // A RuntimeException from setDataSource or any read is printed and swallowed,
                    // so control falls through to the empty result.
                    e.printStackTrace();
                } finally {
                    // Runs on every exit from the try, including the successful return, so the
                    // retriever is released each time.
                    retriever.release();
                }
            }
            return Metadata.empty();
        } catch (Throwable throwable) {
            // Any other throwable, Errors included, leaves unchanged through rethrowUnchecked,
            // whose own throw means this throw is never reached; an empty descriptor array fails
            // at descriptors[0] outside the inner try and also ends up here.
            throw rethrowUnchecked(throwable);
        }
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // execute(afd) on this raw AsyncTask passes an Object[], so the descriptor is cast alone.
        return extractMetadata((AssetFileDescriptor)params[0]);
    }

    @Override
    protected final void onCancelled() {
        this.callback = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        final Metadata resultMetadata = (Metadata) result;
        if (!isCancelled() && this.callback != null) {
            this.callback.onMetadataLoaded(resultMetadata);
        }
    }
}
