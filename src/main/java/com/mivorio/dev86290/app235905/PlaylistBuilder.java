/*
 * Collects a playlist's details and tracks through chained setters, then build passes itself to
 * the Playlist constructor. It also acts as a cancellable task: state moves from PENDING to
 * RUNNING on the first addTracks call and from RUNNING to DONE on build, while cancel may set
 * CANCELLED from another thread at any point. The state field is volatile so the loop in addTracks
 * sees a cancel promptly.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. As the playlist manager's expander it is PENDING until addTracks runs, and
 * cancel, from any thread, stops addTracks before its next track.
 */
final class PlaylistBuilder {

    String id;
    String title;
    String description;
    String image;
    String author;
    int flags;
    String activityClassName;
    /**
     * Defaults apply unless a setter changes them.
     */
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Filled only by addTracks and handed over with the builder when build creates the Playlist.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();

    private volatile TaskState state = TaskState.PENDING;

    /**
     * This constructor leaves id null until setKey is called.
     */
    PlaylistBuilder(Context context) {
        setContext(context);
    }

    PlaylistBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    PlaylistBuilder setKey(String key) {
        this.id = key;
        return this;
    }

    /**
     * The playlist takes the app's name as its title.
     */
    PlaylistBuilder setContext(Context context) {
        this.title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return this;
    }

    /**
     * MANUAL, the only mode, is how every playlist is built: tracks come only from addTracks.
     */
    PlaylistBuilder setExpandMode(ExpandMode expandMode) {
        return this;
    }

    PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /**
     * The activity that shows this playlist's tracks (Playlist.getOwnerClass()).
     */
    PlaylistBuilder setActivityClassName(String activityClassName) {
        this.activityClassName = activityClassName;
        return this;
    }

    PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    PlaylistBuilder setImage(String image) {
        this.image = image;
        return this;
    }

    PlaylistBuilder setAuthor(String author) {
        this.author = author;
        return this;
    }

    PlaylistBuilder setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    /**
     * Adds one item per file, with the title, description and type at the same index. The type
     * "stream" makes a live stream; the others ("podcast", "asset") play the file itself, whose
     * name tells a remote URL from a bundled asset.
     */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // Only PENDING advances, so a cancelled builder stays cancelled and a repeated call while
        // RUNNING changes nothing.
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
        // Cancellation is checked before each track; tracks added before it stay in items. titles,
        // descriptions and types must be at least as long as files, or the loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; (i < files.length) && !isCancelled(); i++) {
            AudioItemBuilder builder = new AudioItemBuilder();
            builder.source = files[i];
            builder.title = titles[i];
            builder.description = descriptions[i];
            // Comparing from the literal tolerates a null type, which keeps AudioItemBuilder's
            // default source type.
            if ("stream".equals(types[i])) {
                builder.sourceType = PlaylistSource.STREAM;
            }
            items.add(builder.build());
        }
        return this;
    }

    Playlist build() {
        // A builder that never ran addTracks stays PENDING, and a cancelled one stays CANCELLED.
        if (state == TaskState.RUNNING) {
            state = TaskState.DONE;
        }
        return new Playlist(this);
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    void cancel() {
        state = TaskState.CANCELLED;
    }
}
