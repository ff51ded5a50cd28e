/*
 * Saves and restores a playlist as one JSON object in an app-private file. write flattens the
 * playlist given to the constructor into four parallel arrays with one entry per track and stamps
 * the time. read parses the file back into a PlaylistBuilder, fed through addTracks, together with
 * the current index. Another thread may set state to CANCELLED; read checks it before opening the
 * file and before marking DONE.
 */
package com.mivorio.dev86290.app235905;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A playlist saved as JSON in an app-private file: when it was written, the playlist's details,
 * its current track and its tracks as the four lists PlaylistBuilder.addTracks takes. The playlist
 * manager keeps state; a read that finds it CANCELLED does nothing, and one that cannot parse the
 * file sets ERROR.
 */
final class PlaylistFile {

    /**
     * Volatile so that a CANCELLED written on another thread is seen by read.
     */
    volatile TaskState state = TaskState.PENDING;

    /**
     * Milliseconds since the epoch, set by write and read back from "created".
     */
    long createdTime;

    /**
     * The current track read, -1 for none.
     */
    int currentIndex = -1;

    /**
     * What read found, for Playlist(PlaylistFile, Context).
     */
    PlaylistBuilder builder;

    private Playlist playlist;

    PlaylistFile() {
    }

    PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    /**
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    void read(Context context, String filename) throws IOException {
        if (isCancelled()) {
            return;
        }
        // The file is opened before state changes, so a missing file throws while state is still
        // PENDING.
        InputStream in = context.openFileInput(filename);
        state = TaskState.RUNNING;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The whole file is buffered in memory first, because JSONObject parses only complete
            // text.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // "created", "id" and the four arrays are required and throw JSONException when
            // missing; the other keys default to null, -1 or 0.
            createdTime = json.getLong("created");
            currentIndex = json.optInt("current", -1);
            // The builder keeps its own state, so cancelling this PlaylistFile does not stop its
            // addTracks loop.
            builder = new PlaylistBuilder(json.getString("id"), json.optString("title", null))
                    .setDescription(json.optString("description", null))
                    .setImage(json.optString("image", null))
                    .setAuthor(json.optString("author", null))
                    .setFlags(json.optInt("flags"))
                    .addTracks(strings(json, "files"), strings(json, "titles"), strings(json, "descriptions"), strings(json, "types"));
            // A cancel that arrives during parsing keeps CANCELLED, even though builder is already
            // filled.
            if (!isCancelled()) {
                state = TaskState.DONE;
            }
        } catch (JSONException e) {
            // An IOException while reading is passed to the caller and leaves state RUNNING.
            state = TaskState.ERROR;
        } finally {
            in.close();
        }
    }

    /**
     * Writes the playlist given to the constructor, stamped with the current time.
     */
    void write(DataOutputStream os) throws IOException {
        JSONArray files = new JSONArray();
        JSONArray titles = new JSONArray();
        JSONArray descriptions = new JSONArray();
        JSONArray types = new JSONArray();
        // One entry per track in each array, so index i of every array describes track i.
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            files.put(item.getUri());
            titles.put(item.getTitle());
            descriptions.put(item.getDescription());
            // Live streams are checked first, then assets; anything else is written as "podcast".
            types.put(item.isLiveStream() ? "stream" : item.isAsset() ? "asset" : "podcast");
        }
        // Set before the JSON is built, so the field and the file carry the same time.
        createdTime = System.currentTimeMillis();
        try {
            JSONObject json = new JSONObject()
                    .put("created", createdTime)
                    .put("id", playlist.getId())
                    .put("title", playlist.getTitle())
                    .put("description", playlist.getDescription())
                    .put("image", playlist.getImage())
                    .put("author", playlist.getAuthor())
                    .put("flags", playlist.getFlags())
                    .put("current", playlist.getCurrentIndex())
                    .put("files", files)
                    .put("titles", titles)
                    .put("descriptions", descriptions)
                    .put("types", types);
            // Raw UTF-8 bytes with no length prefix; read consumes the whole file, so nothing else
            // may follow.
            os.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * Throws JSONException when the key is missing or not an array, which read turns into ERROR.
     */
    private static String[] strings(JSONObject json, String name) throws JSONException {
        JSONArray array = json.getJSONArray(name);
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }
}
