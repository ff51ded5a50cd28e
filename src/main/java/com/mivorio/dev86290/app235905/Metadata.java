/*
 * Immutable holder of four tags copied from a MetadataBuilder; the getters return them unchanged,
 * and any may be null.
 */
package com.mivorio.dev86290.app235905;

/**
 * A track's tags, built by MetadataBuilder. empty() is one shared instance, compared by identity.
 */
public final class Metadata {

    /**
     * Every field is null, source included, while each read file sets source to its uri.
     */
    private static final Metadata EMPTY = new MetadataBuilder().build();

    private final String source;
    private final String artist;
    private final String album;
    private final String year;

    Metadata(MetadataBuilder builder) {
        // Copied at construction, so later builder calls do not change this instance.
        this.source = builder.source;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
    }

    public static Metadata empty() {
        return EMPTY;
    }

    /**
     * The file or URL the tags were read from; null when not known.
     */
    public String getSource() {
        return source;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
