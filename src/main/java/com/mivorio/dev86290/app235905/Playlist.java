/*
 * Holds a fixed list of tracks copied at construction and a cursor into it; after construction the
 * cursor moves only through setCurrentIndex, so next and previous share one range check. Shuffle
 * and repeat modes steer those moves, and the player state is carried along. The object
 * round-trips through a Parcel with every field, cursor and state included, in one order shared by
 * writeToParcel and the parcel constructor.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AudioItems with a current track (-1 for none), shuffle and repeat modes and
 * the player's state. Playlists with the same id are the same playlist, whatever their items.
 */
public final class Playlist implements Parcelable {

    /**
     * Required by Parcelable; rebuilds a playlist through the private parcel constructor.
     */
    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    private final String id;
    private final String title;
    private final String description;
    private final String image;
    private final String author;
    private final int flags;
    private final String ownerClass;
    /**
     * A copy of the builder's list; no method here adds or removes tracks, so its size stays
     * fixed.
     */
    private final List<AudioItem> items;
    /**
     * After construction only setCurrentIndex changes it, so it stays -1 or an index into items.
     */
    private int currentIndex = -1;
    private ShuffleMode shuffleMode;
    private RepeatMode repeatMode;
    /**
     * Only a parcelled copy starts in another state.
     */
    private PlayerState playerState = PlayerState.Stopped;

    Playlist(PlaylistBuilder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.description = builder.description;
        this.image = builder.image;
        this.author = builder.author;
        this.flags = builder.flags;
        this.ownerClass = builder.activityClassName;
        this.items = new ArrayList<AudioItem>(builder.items);
        // writeToParcel calls name() on both modes, so they must be non-null before the playlist
        // is parcelled.
        this.shuffleMode = builder.shuffleMode;
        this.repeatMode = builder.repeatMode;
    }

    /**
     * The playlist that file read, on the current track it was saved with; the file holds all of
     * it, so the context is not needed.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.builder);
        // An out-of-range saved index is refused, leaving no current track.
        setCurrentIndex(file.currentIndex);
    }

    private Playlist(Parcel in) {
        // Reads in exactly the order writeToParcel writes; a field added to one must be added to
        // the other at the same place.
        this.id = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.image = in.readString();
        this.author = in.readString();
        this.flags = in.readInt();
        this.ownerClass = in.readString();
        this.items = in.createTypedArrayList(AudioItem.CREATOR);
        this.currentIndex = in.readInt();
        // valueOf throws IllegalArgumentException for a name no longer in the enum.
        this.shuffleMode = ShuffleMode.valueOf(in.readString());
        this.repeatMode = RepeatMode.valueOf(in.readString());
        this.playerState = PlayerState.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(title);
        out.writeString(description);
        out.writeString(image);
        out.writeString(author);
        // Uses this.flags, as the parameter of the same name shadows the field.
        out.writeInt(this.flags);
        out.writeString(ownerClass);
        out.writeTypedList(items);
        out.writeInt(currentIndex);
        out.writeString(shuffleMode.name());
        out.writeString(repeatMode.name());
        out.writeString(playerState.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True when the app lists tracks for the playlist manager to expand.
     */
    static boolean isExpandable(Context context) {
        // An empty track array gives false.
        return context.getResources().getStringArray(R.array.Podcast3564_track_files).length > 0;
    }

    String getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getImage() {
        return image;
    }

    String getAuthor() {
        return author;
    }

    int getFlags() {
        return flags;
    }

    /**
     * Bundled audio lies at the top of the assets, so asset items need no folder.
     */
    String getAudioFolder() {
        return "";
    }

    /**
     * Class name of the activity that shows this playlist's tracks, or null.
     */
    String getOwnerClass() {
        return ownerClass;
    }

    /**
     * The id up to its first '/': "Podcast3564" for "Podcast3564/podcast_playlist_…".
     */
    String getOwnerName() {
        int slash = id.indexOf('/');
        // An id with no slash is returned whole.
        return (slash < 0) ? id : id.substring(0, slash);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        // For three items, 0 to 2 are valid; -1 and 3 are not.
        return (index >= 0) && (index < items.size());
    }

    /**
     * Null for an index outside the list.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.getUri() : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list is refused and leaves the current track as it was.
     */
    boolean setCurrentIndex(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    boolean isCurrentIndex(int index) {
        // The validity check keeps -1 from matching when there is no current track.
        return isValidIndex(index) && (index == currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins; -1 when none matches.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item
            // without one.
            if (TextUtils.equals(uri, items.get(i).getUri())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stays on the first track unless all tracks repeat, which wraps to the last.
     */
    boolean moveToPrevious() {
        int index = currentIndex - 1;
        // With three items at index 0, -1 becomes 2 under ALL_TRACKS; otherwise setCurrentIndex
        // refuses -1, returns false and the index stays at 0.
        if ((index < 0) && (repeatMode == RepeatMode.ALL_TRACKS)) {
            index = items.size() - 1;
        }
        return setCurrentIndex(index);
    }

    /**
     * Shuffle picks any track; otherwise the next one, staying on the last unless all tracks
     * repeat, which wraps to the first. Every reason moves on, so repeating one track is left to
     * the player.
     */
    boolean moveToNext(AdvanceReason reason) {
        // Shuffle draws from 0 to size - 1 and may pick the current track again; with no items it
        // draws 0, which is refused.
        int index = (shuffleMode == ShuffleMode.SHUFFLE) ? (int) (Math.random() * items.size()) : currentIndex + 1;
        // With three items at index 2, 3 wraps to 0 under ALL_TRACKS; otherwise it is refused and
        // false is returned.
        if ((index >= items.size()) && (repeatMode == RepeatMode.ALL_TRACKS)) {
            index = 0;
        }
        return setCurrentIndex(index);
    }

    ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    boolean matches(Playlist other) {
        // Compared by id alone; two null ids also match.
        return (other != null) && TextUtils.equals(id, other.id);
    }

    boolean isDifferent(Playlist other) {
        return !matches(other);
    }
}
