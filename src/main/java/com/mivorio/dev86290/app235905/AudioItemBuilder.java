/*
 * Mutable field holder for building an AudioItem, either from defaults or as a copy of an existing
 * item that is edited before build.
 */
package com.mivorio.dev86290.app235905;

public final class AudioItemBuilder {

    String title;

    String source;

    String artist;

    PlaylistSource sourceType;

    String album;

    String genre;

    String artwork;

    int duration;

    String description;

    String date;

    /**
     * Defaults are empty strings, zero duration and a URI source type, so no field starts as null.
     */
    public AudioItemBuilder() {
        this.title = "";
        this.source = "";
        this.artist = "";
        this.sourceType = PlaylistSource.URI;
        this.album = "";
        this.genre = "";
        this.artwork = "";
        this.duration = 0;
        this.description = "";
        this.date = "";
    }

    /**
     * base must be non-null; every field is copied from it.
     */
    public AudioItemBuilder(AudioItem base) {
        this.title = base.title;
        this.source = base.source;
        this.artist = base.artist;
        this.sourceType = base.sourceType;
        this.album = base.album;
        this.genre = base.genre;
        this.artwork = base.artwork;
        this.duration = base.duration;
        this.description = base.description;
        this.date = base.date;
    }

    /**
     * Each call builds a new AudioItem from the current fields, so one builder can produce several
     * items.
     */
    public final AudioItem build() {
        return new AudioItem(this);
    }
}
