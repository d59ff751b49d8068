/*
 * Declares only a nested callback, which receives a resolved track or a status string with an int
 * code.
 */
package com.peldarex.laguanak;

/**
 * Looks up where a track really plays from. Only its listener is used (by Audio182193_TrackResolverListener).
 */
public interface TrackResolver {
    interface Listener {
        void onTrackResolved(ResolvedTrack track);

        void onStatusChanged(String status, int code);
    }
}
