/*
 * Works on the first descriptor passed to the task. It opens the descriptor with
 * MediaMetadataRetriever over its offset and length, because an asset descriptor can cover a slice
 * of the app package. Only the title tag is turned into a ShoutcastMetadata, through the inherited
 * titleOnly. A read failure returns null. The retriever and the descriptor are released in finally
 * on every path, so callers must not use the descriptor again.
 */
package com.peldarex.laguanak;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title of an asset track. The task closes the descriptor it is given.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return titleOnly(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            // setDataSource fails on a file it cannot read
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
