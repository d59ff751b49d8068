/*
 * Subclasses do the lookup in doInBackground and return metadata or null. onPostExecute hands that
 * value, null included, to the listener given at construction.
 */
package com.peldarex.laguanak;

import android.os.AsyncTask;

/**
 * Base of the tasks that look up what the track info dialog shows. The result goes to the
 * listener on the UI thread; a cancelled task never calls it, since AsyncTask then runs
 * onCancelled instead of onPostExecute.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastMetadata> {
    public interface Listener {
        void onTrackInfo(ShoutcastMetadata metadata);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    // Wraps an embedded track title; null when the track has none
    protected static ShoutcastMetadata titleOnly(String title) {
        // An empty title is reported as null, the same as no title.
        if (title == null || title.length() == 0) {
            return null;
        }

        ShoutcastMetadata metadata = new ShoutcastMetadata();
        metadata.songTitle = title;
        return metadata;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // Listener implementations must accept null, which subclasses return when the lookup
        // fails.
        listener.onTrackInfo(metadata);
    }
}
