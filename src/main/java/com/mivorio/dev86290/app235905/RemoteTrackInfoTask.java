/*
 * Fetches SHOUTcast statistics off the main thread and passes them to a PlaybackListener. execute
 * takes the stream URL as its first parameter. doInBackground opens /7.html on that URL's host,
 * reads the whole page and parses it into a StreamInfo. Any failure falls back to the shared empty
 * instance, so the listener never receives null. onPostExecute delivers the result on the main
 * thread unless the task was cancelled.
 */
package com.mivorio.dev86290.app235905;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's statistics from its SHOUTcast server's 7.html page:
 * <body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body>
 */
public final class RemoteTrackInfoTask extends AsyncTask implements CancelableTask {

    /**
     * Not final because onCancelled clears it.
     */
    private PlaybackListener callback;

    public RemoteTrackInfoTask(PlaybackListener listener) {
        this.callback = listener;
    }

    /**
     * Any read or parse failure yields StreamInfo.empty().
     */
    private static StreamInfo fetchStreamInfo(String streamUrl) {
        try {
            // Resolving an absolute path keeps the stream URL's scheme, host and port and replaces
            // its path. A stream served on port 8000 at path /live is therefore queried at /7.html
            // on the same host and port.
            URL url = new URL(new URL(streamUrl), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // Each timeout is 10 seconds, so a host that does not answer fails within bounded
                // time and yields the empty result.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // A SHOUTcast v1 server answers agents other than a browser with the stream itself.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder page = new StringBuilder();
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops the line breaks, so a page split over several lines is
                        // joined with no separator before it is parsed.
                        page.append(line);
                    }
                } finally {
                    reader.close();
                }
                return parse(streamUrl, page.toString());
            } finally {
                // Runs even when reading or parsing throws, so the connection is always released.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return StreamInfo.empty();
    }

    /**
     * Takes the text inside the body (or the whole page when there is none); fewer than six fields
     * or a field that is not a number yields StreamInfo.empty().
     */
    static StreamInfo parse(String streamUrl, String page) {
        String text = page;
        // The page is lowercased only to find the tags, so markup in either case is matched. The
        // slicing is still done on the original text.
        int start = text.toLowerCase(Locale.US).indexOf("<body>");
        if (start >= 0) {
            text = text.substring(start + "<body>".length());
        }
        int end = text.toLowerCase(Locale.US).indexOf("</body>");
        if (end >= 0) {
            text = text.substring(0, end);
        }
        // The song title may itself hold commas, so it stays one field.
        String[] fields = text.trim().split(",", 7);
        // Six fields are enough, so a page with no song title still parses.
        if (fields.length < 6) {
            return StreamInfo.empty();
        }
        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int status = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            // The page lists current listeners, status, peak, max, unique and bitrate, but the
            // constructor takes status first and unique before peak. For "12,1,40,100,30,128" this
            // gives status 1, current 12, unique 30, peak 40, max 100 and bitrate 128.
            return new StreamInfo(streamUrl, status, currentListeners, uniqueListeners, peakListeners,
                    maxListeners, bitrate);
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // params[0] must be the stream URL as a String.
        return fetchStreamInfo((String) params[0]);
    }

    @Override
    protected final void onCancelled() {
        // Dropping the callback means a cancelled task never reports.
        this.callback = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Both checks are needed: isCancelled covers a cancel that comes after the result is
        // ready, and the null check covers a callback already cleared in onCancelled.
        if (!isCancelled() && this.callback != null) {
            this.callback.onStreamInfo((StreamInfo) result);
        }
    }
}
