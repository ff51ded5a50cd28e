/*
 * Ties one transfer to the FileDownloader that reports its progress.
 */
package com.mivorio.dev86290.app235905;

/**
 * Links one HttpDownloader run to its FileDownloader: passes progress on as broadcasts for the uri,
 * and cancelled, set from the main thread, stops the transfer.
 */
final class DownloadCallback {
    final FileDownloader downloader;
    final String uri;
    /**
     * Volatile so that the downloading thread sees a cancel set by the main thread.
     */
    volatile boolean cancelled;

    DownloadCallback(FileDownloader downloader, String uri) {
        this.downloader = downloader;
        this.uri = uri;
    }

    void onProgress(long bytes, long totalBytes) {
        downloader.broadcastProgress(uri, bytes, totalBytes);
    }
}
