/*
 * Background service that reads a saved cache map in full from a private file, then registers it
 * with AudioCacheService under the same filename and broadcasts the outcome. If the service is
 * destroyed while reading, the map it read is discarded rather than registered.
 */
package com.calmera.mp3.alquran.offline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new cache map, registers it with AudioCacheService under
 * that name and broadcasts com.calmera.mp3.alquran.offline.AudioCacheLoader.broadcast.LOADED;
 * FILE_NOT_FOUND, ERROR or CANCELLED otherwise.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            final AudioCacheMap map = load(filename);
            if (isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast(result, intent);
    }
}
