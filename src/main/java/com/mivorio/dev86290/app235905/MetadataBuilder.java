package com.mivorio.dev86290.app235905;

/**
 * Collects tags for a Metadata; every field left unset stays null.
 */
public final class MetadataBuilder {

    String source;
    String title;
    String artist;
    String album;
    String year;
    String duration;
    String genre;

    public MetadataBuilder source(String source) {
        this.source = source;
        return this;
    }

    public MetadataBuilder title(String title) {
        this.title = title;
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
        this.duration = duration;
        return this;
    }

    public MetadataBuilder genre(String genre) {
        this.genre = genre;
        return this;
    }

    public Metadata build() {
        return new Metadata(this);
    }
}
