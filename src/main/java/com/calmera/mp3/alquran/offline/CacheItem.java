/*
 * Mutable record for one cached URL, changed by AudioCacheMap under its lock. A new item has an
 * empty path, is not completed, is READY and has progress 0.
 */
package com.calmera.mp3.alquran.offline;

/**
 * One URL's entry in an AudioCacheMap: where its file is, whether the download completed, and its
 * status and progress.
 */
public class CacheItem {

    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean completed;
    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;

    /**
     * The item of a URL that is not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
