/*
 * Background service that records a finished download in a cache file. When that file is current
 * it uses the registered map; otherwise it reads the file. This way a download started for an
 * earlier file is still saved into that file. Any action other than SET_DOWNLOADED leaves the
 * result ERROR.
 */
package com.calmera.mp3.alquran.offline;

import android.content.Intent;

import java.io.IOException;

/**
 * On SET_DOWNLOADED marks KEY completed at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file itself), saves that file and broadcasts
 * com.calmera.mp3.alquran.offline.AudioCacheUpdater.broadcast.SAVED, CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    static final String ACTION_SET_DOWNLOADED = "com.calmera.mp3.alquran.offline.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String result = "ERROR";
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            final String filename = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.KEY");
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // Not registered: the file is read, changed and written back here, and the loaded
                // map is never registered.
                if (map == null) {
                    map = load(filename);
                }
                map.setPath(key, intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.PATH"));
                map.setCompleted(key, true);
                result = save(filename, map);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(result, intent);
    }
}
