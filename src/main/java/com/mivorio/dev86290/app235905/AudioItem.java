/*
 * An immutable track record shared between the playlist, the player service and broadcast intents.
 * Every field is final and set once, either from an AudioItemBuilder or from a Parcel, so any
 * change means building a new item. The source string decides how the service plays the track:
 * isRemote, isLocalFile and isAsset classify it by its prefix, and isCacheable combines remote
 * with the source type's live-stream flag.
 */
package com.mivorio.dev86290.app235905;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track; AudioItemBuilder makes changed copies. The source is the item's URI and its cache
 * key: an http or https URL is remote, an absolute path or file: URI is a local file, and any
 * other name is a bundled asset. Duration is in seconds.
 */
public final class AudioItem implements Parcelable {

    public static final Parcelable.Creator<AudioItem> CREATOR = new AudioItemCreator();

    /**
     * Built once from a builder with no fields set; empty() always returns this same instance.
     */
    private static final AudioItem EMPTY = new AudioItemBuilder().build();

    final String title;
    final String source;
    final String artist;
    final PlaylistSource sourceType;
    final String album;
    final String genre;
    final String artwork;
    final int duration;
    final String description;
    final String date;

    AudioItem(AudioItemBuilder builder) {
        this.title = builder.title;
        this.source = builder.source;
        this.artist = builder.artist;
        this.sourceType = builder.sourceType;
        this.album = builder.album;
        this.genre = builder.genre;
        this.artwork = builder.artwork;
        this.duration = builder.duration;
        this.description = builder.description;
        this.date = builder.date;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the source type travels as
     * its enum name.
     */
    AudioItem(Parcel in) {
        this.title = in.readString();
        this.source = in.readString();
        this.artist = in.readString();
        this.sourceType = PlaylistSource.valueOf(in.readString());
        this.album = in.readString();
        this.genre = in.readString();
        this.artwork = in.readString();
        this.duration = in.readInt();
        this.description = in.readString();
        this.date = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(source);
        out.writeString(artist);
        out.writeString(sourceType.name());
        out.writeString(album);
        out.writeString(genre);
        out.writeString(artwork);
        out.writeInt(duration);
        out.writeString(description);
        out.writeString(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * One shared item with every field at the builder's defaults.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same item, but a null and an item do not, in either order,
        // because isSameAs rejects a null argument.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    /**
     * Same title and source; an item whose source was replaced by a looked-up URL is another item.
     */
    boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two null titles or two null sources as equal; artist, duration
        // and every other field are ignored.
        return (other != null) && TextUtils.equals(title, other.title) && TextUtils.equals(source, other.source);
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getUri() {
        return source;
    }

    PlaylistSource getType() {
        return sourceType;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getDate() {
        return date;
    }

    int getDuration() {
        return duration;
    }

    boolean isRemote() {
        // The prefix checks are case-sensitive, so a scheme written in capitals counts as neither
        // remote nor local.
        return source.startsWith("http://") || source.startsWith("https://");
    }

    boolean isLocalFile() {
        return source.startsWith("/") || source.startsWith("file:");
    }

    boolean isAsset() {
        return (source.length() > 0) && (source.indexOf("://") < 0) && !isLocalFile();
    }

    boolean isLiveStream() {
        return sourceType.isLiveStream();
    }

    /**
     * Only remote files can be downloaded to the cache; live streams never end.
     */
    boolean isCacheable() {
        return isRemote() && !isLiveStream();
    }
}
