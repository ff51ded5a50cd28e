/*
 * IntentService that handles one request at a time on its worker thread and turns an AudioItem
 * into a system sound. onHandleIntent reads the item, the audio folder and the ringtone type, then
 * calls setAsSound. setAsSound maps the type to a shared folder and removes any earlier copy with
 * the same name. It then inserts a new MediaStore row, streams the audio into it, and only then
 * makes the row the default sound. Every outcome ends in exactly one broadcast, whose action alone
 * tells success or failure.
 */
package com.mivorio.dev86290.app235905;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio (an asset of the audio folder, a file or a URL) through MediaStore into the
 * shared folder of the ringtone type and makes it the default sound of that type.
 * Broadcasts RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra key for the Parcelable AudioItem to use.
     */
    static final String AUDIO_ITEM = "com.mivorio.dev86290.app235905.SetRingtoneService.AUDIO_ITEM";
    /**
     * Extra key for the asset subfolder that asset items are opened from; it may be absent.
     */
    static final String AUDIO_FOLDER = "com.mivorio.dev86290.app235905.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Extra key for the RingtoneManager type constant.
     */
    static final String RINGTONE_TYPE = "com.mivorio.dev86290.app235905.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.mivorio.dev86290.app235905.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev86290.app235905.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(AUDIO_FOLDER);
        // The default 0 matches none of the three types, so a missing extra ends in ERROR.
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        boolean done = false;
        try {
            // A null item gives false without an exception, so it also broadcasts ERROR.
            done = item != null && setAsSound(item, audioFolder, type);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // e.g. a SecurityException when the app may not change the system settings
            e.printStackTrace();
        }
        // The broadcast carries no extras; a receiver tells the outcome only from the action.
        sendBroadcast(new Intent(done ? RINGTONE_SET : ERROR));
    }

    private boolean setAsSound(AudioItem item, String audioFolder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // An unknown type returns before anything is written to MediaStore.
                return false;
        }
        // The display name is the last path segment of the item's URI, so "audio/bell.ogg" gives
        // "bell.ogg".
        String name = new File(item.getUri()).getName();

        // The copy goes to the type's shared folder through MediaStore, which names and owns the
        // file; a copy set before under the same name is replaced.
        String relativePath = directory + "/";
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Every row with the same folder and name is deleted, so duplicates left by earlier runs
        // are removed too. The query may return null, which the code skips.
        Cursor old = getContentResolver().query(contentUri, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[] { relativePath, name }, null);
        if (old != null) {
            try {
                while (old.moveToNext()) {
                    getContentResolver().delete(ContentUris.withAppendedId(contentUri, old.getLong(0)), null, null);
                }
            } finally {
                old.close();
            }
        }
        // "bell.ogg" gives the extension "ogg", which the MIME map looks up. An extension it does
        // not know gives a null MIME type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.Media.ARTIST, item.getArtist());
        // Exactly one of the three flags is true, matching the chosen type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The row exists before any bytes are written, which is why a failed copy must delete it.
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            return false;
        }

        // A copy that fails leaves no row behind.
        try {
            // Assets are found in the playlist's audio folder, as Podcast3564 opens them.
            InputStream in;
            // An item is checked in this order: asset first, then remote, then a local file path.
            if (item.isAsset()) {
                String path = item.getUri();
                // An empty folder is treated like a missing one. The folder "sounds" with
                // "bell.ogg" opens "sounds/bell.ogg".
                if (audioFolder != null && !"".equals(audioFolder)) {
                    path = audioFolder + "/" + path;
                }
                in = getAssets().open(path);
            } else if (item.isRemote()) {
                in = new URL(item.getUri()).openStream();
            } else {
                in = new FileInputStream(item.getUri());
            }
            try {
                OutputStream out = getContentResolver().openOutputStream(soundUri);
                try {
                    // Copies in 8 KB chunks until read returns -1, so the whole file is never held
                    // in memory.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // Removes the half-written row, then rethrows so onHandleIntent logs the error and
            // broadcasts ERROR.
            getContentResolver().delete(soundUri, null, null);
            throw e;
        }
        // Runs only after a complete copy, so the default sound never points at a partial file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }
}
