/*
 * Holds per-track cache records in memory and moves them in two formats. A Parcel (folder plus
 * entries) carries them in intents, and a DataOutputStream layout carries them to and from the
 * saver and loader services. Records are immutable CacheItems: every change copies the current one
 * through CacheItemBuilder, edits a field and puts the result back. Only setStatus and putTimed
 * notify the listener; URL, position and the downloaded flag change silently.
 */
package com.mivorio.dev86290.app235905;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The CacheStore behind AudioCacheService: one CacheItem per track key (the track's URL). The
 * folder is the one on external storage where downloads go; each key's file is named after its
 * URL. Status changes are passed to the single listener. CacheRefreshTask reaches the map from a
 * background thread, hence the synchronized methods.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final Parcelable.Creator CREATOR = new AudioCacheMapCreator();

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Fixed at construction, so a copy rebuilt from a parcel keeps the sender's folder instead of
     * computing its own.
     */
    private final String folder;
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * At most one listener is held, and none travels in a parcel, so an unparceled copy starts
     * without one.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        // Resolves to the Podcasts folder under the external storage root as it stands when the
        // map is built.
        folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * Reads in exactly the order writeToParcel writes: the folder, the count, then a key and a
     * CacheItem for each entry. A change to one side must change the other.
     */
    AudioCacheMap(Parcel parcel) {
        folder = parcel.readString();
        int n = parcel.readInt();
        for (int i = 0; i < n; i++) {
            String key = parcel.readString();
            items.put(key, new CacheItem(parcel));
        }
    }

    /**
     * A copy of the key's item to change, or of the empty item (status NONE).
     */
    private CacheItemBuilder edit(String key) {
        return new CacheItemBuilder(getItem(key));
    }

    private void changed(String key, CacheStatus status) {
        // Runs inside the caller's synchronized method, so the listener is called while the map's
        // lock is held.
        if (listener != null)
            listener.onItemChanged(key, status);
    }

    @Override
    public synchronized void addListener(CacheListener listener) {
        // Replaces any earlier listener rather than adding another one.
        this.listener = listener;
    }

    @Override
    public String getFolder() {
        return folder;
    }

    @Override
    public synchronized boolean hasKey(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized String getUrl(String key) {
        CacheItem item = items.get(key);
        // Falls back to the key itself when there is no record or its URL is null or empty; for
        // example, an unknown key k gives k.
        return item != null && item.url != null && item.url.length() > 0 ? item.url : key;
    }

    @Override
    public String getPath(String key) {
        // Takes no lock because it reads only the final folder and the key. The file name comes
        // from the URL text alone, so the result does not depend on whether the key has a record.
        return new File(folder, URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /**
     * True when the key's file is downloaded.
     */
    @Override
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key yields CacheItem.empty() rather than null, and nothing is stored.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * NONE for a key the cache does not hold.
     */
    @Override
    public synchronized CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.getStatus() : CacheStatus.NONE;
    }

    @Override
    public synchronized void setStatus(String key, CacheStatus status) {
        // edit starts from the stored item or the empty one, so the first setStatus for a new key
        // creates its record with the other fields at their defaults.
        CacheItemBuilder builder = edit(key);
        builder.status = status;
        items.put(key, builder.build());
        changed(key, status);
    }

    /**
     * Stores the position (milliseconds) together with the status.
     */
    @Override
    public synchronized void putTimed(String key, int position, CacheStatus status) {
        CacheItemBuilder builder = edit(key);
        // Position and status change in one copy and one notification.
        builder.position = position;
        builder.status = status;
        items.put(key, builder.build());
        changed(key, status);
    }

    @Override
    public synchronized void setCached(String key, boolean value) {
        CacheItemBuilder builder = edit(key);
        builder.downloaded = value;
        // No notification is sent, so a listener learns of a download only through a later status
        // change.
        items.put(key, builder.build());
    }

    /**
     * The saved position, or -1 for a key the cache does not hold.
     */
    @Override
    public synchronized int getPosition(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.position : -1;
    }

    @Override
    public synchronized void setPosition(String key, int value) {
        CacheItemBuilder builder = edit(key);
        builder.position = value;
        // Silent like setCached; use putTimed when the listener must hear of the change.
        items.put(key, builder.build());
    }

    @Override
    public synchronized String getStringValue(String key) {
        CacheItem item = items.get(key);
        // Returns the raw stored URL, unlike getUrl, which falls back to the key; an unknown key
        // gives an empty string.
        return item != null ? item.url : "";
    }

    @Override
    public synchronized void putString(String key, String value) {
        CacheItemBuilder builder = edit(key);
        builder.url = value;
        items.put(key, builder.build());
    }

    /**
     * The file format of AudioCacheSaver and AudioCacheLoader: the entry count, then per entry
     * key, URL, position, status name and downloaded flag.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many entries follow; entries come in whatever
        // order the HashMap yields.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.url);
            out.writeInt(item.position);
            // The status is stored by its enum name, so renaming a CacheStatus constant makes
            // files written earlier fail in valueOf when read back.
            out.writeUTF(item.getStatus().name());
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Adds to the entries already present rather than clearing them; a key that is already present
     * is overwritten. Fields are read in write's order.
     */
    synchronized void read(DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            CacheItemBuilder builder = new CacheItemBuilder();
            builder.url = in.readUTF();
            builder.position = in.readInt();
            builder.status = CacheStatus.valueOf(in.readUTF());
            builder.downloaded = in.readBoolean();
            items.put(key, builder.build());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same order that the Parcel constructor reads.
        dest.writeString(folder);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }
}
