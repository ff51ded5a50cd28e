/*
 * Fluent setters store into package-visible fields that the Metadata constructor reads. Each
 * returns this, and a repeated call overwrites the earlier value.
 */
package com.mivorio.dev86290.app235905;

/**
 * Collects tags for a Metadata; every field left unset stays null. A title, duration or genre is
 * accepted but not kept: nothing reads them.
 */
public final class MetadataBuilder {

    /**
     * Read directly by Metadata's constructor.
     */
    String source;
    String artist;
    String album;
    String year;

    public MetadataBuilder source(String source) {
        this.source = source;
        return this;
    }

    public MetadataBuilder title(String title) {
        return this;
    }

    public MetadataBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    public MetadataBuilder album(String album) {
        this.album = album;
        return this;
    }

    public MetadataBuilder year(String year) {
        this.year = year;
        return this;
    }

    public MetadataBuilder duration(String duration) {
        return this;
    }

    public MetadataBuilder genre(String genre) {
        return this;
    }

    public Metadata build() {
        // Each call gives a new snapshot, so one builder can build several Metadata.
        return new Metadata(this);
    }
}
