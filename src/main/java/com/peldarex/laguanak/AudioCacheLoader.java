/*
 * An IntentService that handles each request on its worker thread, one at a time. It reads the
 * file named by EXTRA_FILENAME through AudioCacheMap.read, the format AudioCacheMap.write produces
 * for AudioCacheSaver, and replies with a broadcast. Every reply carries the file name, so a
 * receiver can match it to its request. A LOADED reply also carries the map as a Parcelable under
 * EXTRA_AUDIO_CACHE.
 */
package com.peldarex.laguanak;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the named file in the app's files and answers with LOADED and the map,
 * or ERROR when the file could not be read. A file that does not exist yet (nothing saved so far)
 * loads as an empty map, so the service takes that file name and saves to it later.
 */
public class AudioCacheLoader extends IntentService {
    private static final String LOADED             = "com.peldarex.laguanak.AudioCacheLoader.broadcast.LOADED";
    private static final String ERROR              = "com.peldarex.laguanak.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME     = "com.peldarex.laguanak.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE  = "com.peldarex.laguanak.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent bcIntent = new Intent(LOADED);
        // try-with-resources closes the stream on every path, a failed read included.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            bcIntent.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            bcIntent.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException e) {
            // Only the action changes to ERROR and no map extra is added, so receivers must not
            // expect one.
            bcIntent.setAction(ERROR);
        }
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting the package limits delivery to receivers in this app.
        bcIntent.setPackage(getPackageName());
        bcIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(bcIntent);
    }
}
