/*
 * Opens a connection and checks the response's MIME type against a refusal list. It then copies
 * the body into the file in 8 KB chunks, reports progress at most every half second and polls the
 * callback's cancelled flag between chunks. The connection is always disconnected, and an
 * unfinished file is deleted.
 */
package com.mivorio.dev86290.app235905;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HttpURLConnection, on the calling thread.
 */
final class HttpDownloader {
    /** Least time between two progress reports, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 500;

    private HttpDownloader() {
    }

    /**
     * Sends accept as the Accept header and refuses a response whose MIME type is in
     * unacceptableMimeTypes. A cancel stops the transfer and removes the partial file without an
     * exception; a failure during the transfer removes it too.
     */
    static void download(String from, File file, String accept, Collection unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            // Request headers must be set here, since getContentType below sends the request.
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            String mimeType = connection.getContentType();
            if (mimeType != null) {
                int end = mimeType.indexOf(';');
                // Drops parameters and lowers case with a fixed locale, so "Text/HTML;
                // charset=UTF-8" becomes "text/html"; list entries must be in that form.
                mimeType = (end >= 0 ? mimeType.substring(0, end) : mimeType).trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + from);
            }

            // Minus one when the server sends no length; passed to onProgress as is.
            long totalBytes = connection.getContentLength();
            // Throws for HTTP error statuses before the file is opened, so no file is created
            // then.
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            long bytes = 0;
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long lastReport = 0;
                int n;
                while (!callback.cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports.
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        callback.onProgress(bytes, totalBytes);
                        lastReport = now;
                    }
                }
                // An exception skips this line and leaves complete false, so the finally block
                // deletes the partial file.
                complete = !callback.cancelled;
            } finally {
                out.close();
                in.close();
                if (!complete)
                    file.delete();
            }
            // A last report carries the final count, which the throttle may have held back.
            if (complete)
                callback.onProgress(bytes, totalBytes);
        } finally {
            connection.disconnect();
        }
    }
}
