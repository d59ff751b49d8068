/*
 * An IntentService that writes the parcelled AudioCacheMap from EXTRA_AUDIO_CACHE to the file
 * named by EXTRA_FILENAME using AudioCacheMap.write. It replies with a broadcast to this app only,
 * carrying the file name. Requests run one at a time on the service's worker thread, so two saves
 * inside this service never overlap.
 */
package com.peldarex.laguanak;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given to the named file in the app's files and answers with SAVED,
 * or ERROR when the file could not be written.
 */
public class AudioCacheSaver extends IntentService {
    private static final String SAVED              = "com.peldarex.laguanak.AudioCacheSaver.broadcast.SAVED";
    private static final String ERROR              = "com.peldarex.laguanak.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME     = "com.peldarex.laguanak.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE  = "com.peldarex.laguanak.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = SAVED;
        // The map goes to a temporary file first and replaces the old file only when complete,
        // so an interrupted save never leaves a broken cache file behind.
        String tempName = filename + ".tmp";
        try {
            // The inner try closes the stream before the rename, so the buffer is flushed and the
            // file is complete when it is moved.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, MODE_PRIVATE)))) {
                cache.write(out);
            }
            // renameTo returning false becomes an IOException, so it ends in ERROR like a failed
            // write; the temporary file is left where it is.
            if (!getFileStreamPath(tempName).renameTo(getFileStreamPath(filename))) {
                throw new IOException("Unable to rename " + tempName);
            }
        } catch (IOException e) {
            result = ERROR;
        }

        // The action alone tells the receiver the outcome; no other extra distinguishes SAVED from
        // ERROR.
        Intent bcIntent = new Intent(result);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.setPackage(getPackageName());
        bcIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(bcIntent);
    }
}
