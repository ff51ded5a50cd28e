package com.mivorio.dev86290.app235905;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService that downloads one requested file at a time on its worker thread and reports each
 * stage as a CATEGORY_DEFAULT broadcast. A cancel request is handled in onStartCommand on the main
 * thread, so it can reach a download the worker is still running.
 */
public class FileDownloader extends IntentService {

    // Actions
    /** Cancels an active file download if already in progress */
    public static final String ACTION_CANCEL = "com.mivorio.dev86290.app235905.FileDownloader.action.CANCEL";

    // Broadcasts
    /** Indicates that a file is starting to download */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev86290.app235905.FileDownloader.broadcast.DOWNLOADING";
    /** Indicates that a file was successfully downloaded */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev86290.app235905.FileDownloader.broadcast.DOWNLOADED";
    /** Indicates the progress of a file download */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev86290.app235905.FileDownloader.broadcast.PROGRESS";
    /** Indicates that an error occurred while downloading a file */
    public static final String BROADCAST_ERROR = "com.mivorio.dev86290.app235905.FileDownloader.broadcast.ERROR";
    /** Indicates that a file download was cancelled */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev86290.app235905.FileDownloader.broadcast.CANCELLED";

    // Extras
    /** Describes from where to download a file */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev86290.app235905.extra.FROM_URI";
    /** Describes to where to download a file */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev86290.app235905.extra.TO_PATH";
    /** Contains progress information */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev86290.app235905.extra.PROGRESS_BYTES";
    /** Contains total progress information */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev86290.app235905.extra.TOTAL_BYTES";
    /** Details on an errors which occurred downloading a file */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev86290.app235905.extra.ERROR_MESSAGE";
    /** Specifies value for Accept header in HTTP request */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev86290.app235905.extra.ACCEPT_HEADER";
    /** A list of unacceptable mime types. */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev86290.app235905.extra.UNACCEPTABLE_MIME_TYPES";
    /** Indicates if destination file should be overwritten */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev86290.app235905.extra.OVERWRITE";
    /** Indicates that the file should be played immediately after downloading */
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev86290.app235905.extra.AUTOPLAY";

    /**
     * Written from the main thread (onStartCommand, onDestroy) and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI of the intent now being handled; a cancel request carrying a URI only takes effect when
     * it matches this.
     */
    private volatile String currentUri;

    public FileDownloader() {
        super("FileDownloader");
    }
    DownloadCallback downloadCallback;

    /**
     * Returns the destination file, or null if either argument is null or an IOException occurs.
     * When the file exists and overwrite is false, nothing is fetched and the existing file is
     * returned, which onHandleIntent then reports as downloaded.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection unacceptableMimeTypes, final boolean overwrite) {
        File file = null;
        if ((fromUri != null)&&(toPath != null)) {
            file = new File(toPath);
            // A directory target gets a guessed file name appended to it.
            if (file.isDirectory()) {
                // Determine filename
                final String fname = URLUtil.guessFileName(fromUri, null, null);
                // IllegalArgumentException is unchecked, so it is not handled by the IOException
                // catch below and leaves onHandleIntent.
                if (fname == null) {
                    throw new IllegalArgumentException("Could not determine filename.");
                }
                file = new File(file, fname);
            }

            // Should we overwrite existing file?
            if (overwrite || !file.exists()) {
                // Keep the WiFi radio on while the download runs
                final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = null;
                try {
                    wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference counted, so the single release() in the finally block
                        // frees the lock however often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A failed acquire is only logged; the download still goes ahead
                            // without the lock.
                            e.printStackTrace();
                        }
                    }
                    // Broadcast that the file has started downloading
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    // The resolved absolute path is sent, which differs from toPath when toPath
                    // named a directory.
                    downloadingIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                    sendBroadcast(downloadingIntent);

                    // Retrieve the file and save to a local file
                    downloadCallback = new DownloadCallback(this, fromUri);
                    HttpDownloader.download(fromUri,file,acceptHeader,unacceptableMimeTypes,downloadCallback);
                } catch (IOException e) {
                    // Log and notify of exception
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage());
                    // A null result suppresses the DOWNLOADED broadcast in onHandleIntent.
                    file = null;
                } finally {
                    // Runs on success, on IOException and on unchecked exceptions alike, so the
                    // radio lock never outlives this call.
                    if ((wifiLock != null) && (wifiLock.isHeld())) {
                        wifiLock.release();
                    }
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String message) {
        // Broadcast that an error has occurred
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(errorIntent);
    }

    final void broadcastProgress(final String fromUri, long bytes, long totalBytes) {
        // Broadcast that the progress has been made in downloading the file
        final Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(progressIntent);
    }

    @Override
    public void onDestroy() {
        // Marks both the service and the active callback as cancelled, so a worker still in a
        // download sees the flag when it returns.
        cancelled = true;
        if (downloadCallback != null){
            downloadCallback.cancelled = true;
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel request was handled in onStartCommand; it names no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Extract intent information
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Without both a source and a destination, only an error is broadcast; the URI in it may
        // be null.
        if ((currentUri == null) || (toPath == null)) {
            broadcastError(currentUri, "Invalid Parameters");
            return;
        }

        final File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // Cancellation is checked first, so a cancelled run reports CANCELLED even if a file was
        // returned.
        if (cancelled){
            broadcastCancelled(currentUri);
        } else if (file != null) {
            // Read only on success and passed through to receivers; defaults to false.
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // Broadcast that the file has been successfully downloaded
            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadedIntent.putExtra(EXTRA_FROM_URI, currentUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(downloadedIntent);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    // A cancel without a URI stops whatever is current; one with a non-empty URI
                    // only stops a matching download; an empty URI stops nothing.
                    if ((uri == null) || (uri.length() > 0 && uri.equals(currentUri))) {
                        cancelled = true;
                        if (downloadCallback != null){
                            downloadCallback.cancelled = true;
                        }
                        broadcastCancelled(currentUri);
                        // stopSelf() without a start id stops the service regardless of other
                        // start requests still queued.
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
