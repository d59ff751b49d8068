package com.peldarex.laguanak;

/**
 * A track as a TrackResolver found it. Audio182193$16 only passes it on.
 */
public class ResolvedTrack {
}
