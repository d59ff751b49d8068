/*
 * Plain holder for one cache entry's state; it starts as NONE, not downloaded, with an empty path
 * and alias and zero progress.
 */
package com.peldarex.laguanak;

/**
 * One cache entry. downloaded tells whether the file at filePath is complete.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;
    public String filePath = "";
    public int progress;
    public String alias = "";

    /**
     * A fresh entry that is not in any cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
