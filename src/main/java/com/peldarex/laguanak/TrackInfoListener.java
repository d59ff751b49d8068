/*
 * Callback through which loaded tags arrive as a TrackInfo.
 */
package com.peldarex.laguanak;

public interface TrackInfoListener {
    void onInfoLoaded(TrackInfo info);
}
