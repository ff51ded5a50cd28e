/*
 * Tries a fixed list of date formats in turn and returns the first one that consumes the entire
 * string.
 */
package com.mivorio.dev86290.app235905;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates tracks carry: a feed's RFC 822 date, an ISO date or a bare year.
 */
final class DateParser {

    private static final String[] PATTERNS = { "EEE, d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd", "yyyy" };

    private DateParser() {
    }

    /**
     * Null unless one pattern reads the whole text.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            ParsePosition position = new ParsePosition(0);
            // A new SimpleDateFormat on every attempt, because those instances are not
            // thread-safe; Locale.US keeps English day and month names readable on any device.
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(text, position);
            // Requiring the whole string stops partial matches. "2011-05-04x" stops at index 10 of
            // 11 under yyyy-MM-dd and at index 4 under yyyy, so it gives null.
            if ((date != null) && (position.getIndex() == text.length())) {
                return date;
            }
        }
        return null;
    }
}
