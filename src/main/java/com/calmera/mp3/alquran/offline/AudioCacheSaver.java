/*
 * Background service that writes the map registered under a filename to that private file and
 * broadcasts the result. With no map registered under that name it reports ERROR without touching
 * the file.
 */
package com.calmera.mp3.alquran.offline;

import android.content.Intent;

/**
 * Writes the cache map registered under FILENAME to that private file and broadcasts
 * com.calmera.mp3.alquran.offline.AudioCacheSaver.broadcast.SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, so the foreground requirement is met before any file work.
        startForeground();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        broadcast(map != null ? save(filename, map) : "ERROR", intent);
    }
}
