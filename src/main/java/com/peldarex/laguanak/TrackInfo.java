/*
 * Mutable holder of three tag strings, each null until set.
 */
package com.peldarex.laguanak;

/**
 * A track's tags as handed to a TrackInfoListener.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
}
