/*
 * Static helpers that turn durations and byte counts into display text. Times use Locale.US, so
 * their digits are always ASCII. Sizes are formatted with the default locale, so the decimal
 * separator can differ.
 */
package com.mivorio.dev86290.app235905;

import java.util.Locale;

/**
 * Texts for playing times ("1:05", "1:02:03") and download sizes ("1.5 MB").
 */
final class TimeFormat {

    private static final String SIZE_FORMAT = "%.1f %s";

    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB" };

    private TimeFormat() {
    }

    static String formatMillis(int millis) {
        // Integer division drops the leftover milliseconds, so 65999 shows as "1:05".
        return formatSeconds(millis / 1000);
    }

    /**
     * Hours appear only from one hour on.
     */
    static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        if (hours > 0) {
            // 3723 seconds gives 1 hour, 62 % 60 = 2 minutes and 3 seconds, which is "1:02:03".
            // Below an hour, minutes do not wrap, so 3599 gives "59:59".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * format takes the two sizes as strings, e.g. "%1$s of %2$s".
     */
    static String formatProgress(long progressBytes, long totalBytes, String format) {
        return String.format(format, formatSize(progressBytes, SIZE_FORMAT), formatSize(totalBytes, SIZE_FORMAT));
    }

    /**
     * format takes the size in the largest unit that keeps it at 1 or more, then the unit.
     */
    static String formatSize(long bytes, String format) {
        double size = bytes;
        int unit = 0;
        // The loop stops at GB: 1572864 bytes becomes 1.5 with unit "MB", and 5 TB shows as
        // "5120.0 GB".
        while ((size >= 1024) && (unit < SIZE_UNITS.length - 1)) {
            size /= 1024;
            unit++;
        }
        return String.format(format, size, SIZE_UNITS[unit]);
    }

    static int toKilobytes(long bytes) {
        // Truncates, so 2047 bytes give 1.
        return (int) (bytes / 1024);
    }
}
