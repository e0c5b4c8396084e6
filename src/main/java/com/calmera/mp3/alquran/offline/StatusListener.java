/*
 * AudioCacheMap.setStatus calls it after storing the status, outside the map's lock.
 */
package com.calmera.mp3.alquran.offline;

/**
 * Told of each status change of a cache item.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
