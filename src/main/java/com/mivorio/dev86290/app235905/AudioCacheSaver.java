/*
 * Runs each save on the IntentService worker thread. It takes the file name and the parceled
 * AudioCacheMap from the intent, writes the map with AudioCacheMap.write into a private file, and
 * broadcasts the result. Requests are handled one after another, so two saves never write at the
 * same time.
 */
package com.mivorio.dev86290.app235905;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap passed by AudioCacheService to the named file in the app's private
 * files and answers with SAVED, or ERROR when writing fails, each carrying the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev86290.app235905.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev86290.app235905.extra.AUDIO_CACHE");

        String action = "com.mivorio.dev86290.app235905.AudioCacheSaver.broadcast.SAVED";
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                // Closing flushes the buffer, so a failure there also turns the result into ERROR.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev86290.app235905.AudioCacheSaver.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev86290.app235905.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
