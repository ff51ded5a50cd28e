/*
 * Immutable holder for one read of a stream's statistics, built by RemoteTrackInfoTask.parse. Only
 * empty() hands out EMPTY. A parsed page that happens to be all zeros still makes a separate
 * instance, so only identity tells a failed read apart.
 */
package com.mivorio.dev86290.app235905;

/**
 * A live stream's statistics as its SHOUTcast server reports them. empty() is one shared instance,
 * compared by identity.
 */
public final class StreamInfo {

    /**
     * Has a blank URL and status 0, so isOnline is false for it.
     */
    private static final StreamInfo EMPTY = new StreamInfo("", 0, 0, 0, 0, 0, 0);

    private final String url;
    private final int status;
    private final int currentListeners;
    private final int uniqueListeners;
    private final int peakListeners;
    private final int maxListeners;
    private final int bitrate;

    /**
     * The arguments follow this order, not the order of fields on the page.
     */
    StreamInfo(String url, int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate) {
        this.url = url;
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The stream URL the statistics were read for.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Always empty: 7.html carries no genre.
     */
    public String getGenre() {
        return "";
    }

    /**
     * 1 while a source feeds the stream, 0 otherwise.
     */
    public int getStatus() {
        return status;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    /**
     * In kbit/s.
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * Any nonzero status counts as online, not only 1.
     */
    public boolean isOnline() {
        return status != 0;
    }
}
