/*
 * The operations a client bound to the audio cache service calls: start or run downloads, delete
 * cached files, and read or set each URL's tracked item, cached flag, path, status and progress.
 */
package com.calmera.mp3.alquran.offline;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls.
 */
public interface AudioCacheApi {
    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String url);

    boolean deleteCache(String url);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    void setStatus(String url, CacheItem.CacheItemStatus status);

    void setProgress(String url, int progress);

    void setCompleted(String key, boolean completed);
}
