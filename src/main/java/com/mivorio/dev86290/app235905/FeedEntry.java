/*
 * Parsed feed item whose text fields and entries list all start empty, so a new entry has no null
 * fields.
 */
package com.mivorio.dev86290.app235905;

import java.util.ArrayList;
import java.util.List;

final class FeedEntry {

    String title;

    String artist;

    String album;

    String uri;

    List entries;

    final FeedParser outer;

    FeedEntry(FeedParser outer) {
        this.outer = outer;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.uri = "";
        this.entries = new ArrayList();
    }
}
