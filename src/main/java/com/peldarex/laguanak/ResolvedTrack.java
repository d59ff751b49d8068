package com.peldarex.laguanak;

/**
 * A track as a TrackResolver found it. Audio182193_TrackResolverListener only passes it on.
 */
public class ResolvedTrack {
}
