/*
 * Opens the URL with MediaMetadataRetriever on the worker thread and passes only its title,
 * through titleOnly, to the listener.
 */
package com.peldarex.laguanak;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded title of a track at a URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {
    public UrlTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload takes request headers; the empty map sends none.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return titleOnly(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            // setDataSource fails on a URL it cannot reach or read
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs in finally so the retriever is released on both success and failure; an
                // IOException from release is only logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
