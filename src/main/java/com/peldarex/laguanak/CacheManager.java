/*
 * Contract for a store kept per uri. Callers update an entry's status, progress, file path and
 * downloaded flag by uri and read them back, and a listener given to setListener is told of status
 * changes.
 */
package com.peldarex.laguanak;

/**
 * Keeps a cache entry per audio uri: its status, download progress and the path of its file.
 */
public interface CacheManager {
    CacheItem getItem(String uri);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String getAlias(String uri);

    String generateFilePath(String uri);
}
