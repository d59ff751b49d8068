/*
 * Plain value holder filled by the track info tasks, plus one shared empty instance.
 */
package com.peldarex.laguanak;

/**
 * The figures of a Shoutcast status page (7.html) and the current song title. Tasks that read a
 * track's own title use only songTitle and leave the figures at 0.
 */
public class ShoutcastMetadata {
    // Callers compare with this instance by reference
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle;

    /**
     * Always returns the same object, so a reference comparison can detect it.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        // Never returns null: a missing title reads as an empty string.
        return songTitle != null ? songTitle : "";
    }
}
