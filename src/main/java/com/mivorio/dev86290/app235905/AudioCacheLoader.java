/*
 * Runs on the IntentService worker thread, one request at a time. Each request opens the private
 * file named in the FILENAME extra, fills a fresh AudioCacheMap from it with read, and broadcasts
 * the outcome. A broadcast goes out even on failure, so a requester always hears back about that
 * file name.
 */
package com.mivorio.dev86290.app235905;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the named cache file written by AudioCacheSaver and answers with LOADED carrying the file
 * name and the loaded AudioCacheMap, or ERROR with the file name when reading fails. A file that
 * does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");

        // A fresh map for each request; a read that fails halfway is dropped, because the map is
        // attached only on success.
        AudioCacheMap cache = new AudioCacheMap();
        boolean failed = false;
        // FileNotFoundException is caught before IOException, its superclass, and that order is
        // what lets a missing file load as empty instead of ERROR.
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                cache.read(in);
            } finally {
                // A failure while closing is an IOException too, so it also turns the result into
                // ERROR.
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved under this name yet: the empty cache is loaded.
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }

        Intent result = new Intent(failed ? "com.mivorio.dev86290.app235905.AudioCacheLoader.broadcast.ERROR"
                : "com.mivorio.dev86290.app235905.AudioCacheLoader.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev86290.app235905.extra.FILENAME", fileName);
        // An ERROR carries only the file name; the map travels as a Parcelable only with LOADED.
        if (!failed)
            result.putExtra("com.mivorio.dev86290.app235905.extra.AUDIO_CACHE", cache);
        sendBroadcast(result);
    }
}
