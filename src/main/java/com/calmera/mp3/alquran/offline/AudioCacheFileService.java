/*
 * Base of the background services that persist a cache map. Each subclass handles one intent on
 * IntentService's worker thread, calls load or save on a private file, and ends with broadcast.
 * The broadcast's action is the subclass's class name, then .broadcast., then the result word. The
 * cancelled flag is set by onDestroy on the main thread and read on the worker thread, so it is
 * volatile.
 */
package com.calmera.mp3.alquran.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The one way AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater write and read a cache map
 * in the app's private files, and report by local broadcast. A service stopped before its work is
 * done reports CANCELLED; a write once begun is finished, so no partly written file is left.
 */
abstract class AudioCacheFileService extends IntentService {

    static final String EXTRA_FILENAME = "com.calmera.mp3.alquran.offline.extra.FILENAME";

    private volatile boolean cancelled;

    AudioCacheFileService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Started with startForegroundService, so on Android O and later the service must put itself
     * in the foreground, on AudioCacheService's notification channel.
     */
    final void startForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started with startForegroundService on O or later must call
            // startForeground promptly or the system treats it as failing. Before O no
            // notification is needed, so nothing is shown there.
            startForeground(R.id.audio_cache_file_notification
                    , new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL)
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .build());
        }
    }

    /**
     * @return SAVED, CANCELLED or ERROR
     */
    final String save(String filename, AudioCacheMap map) {
        // Checked before opening because openFileOutput empties the file at once; after this point
        // a cancel no longer stops the write.
        if (cancelled) {
            return "CANCELLED";
        }
        // try-with-resources closes and flushes the buffered stream before SAVED is returned. A
        // failure while flushing on close is caught too, and it turns the result into ERROR.
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            map.write(out);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }

    final AudioCacheMap load(String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
    }

    final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Broadcasts this service's result with the extras of the request that started it.
     */
    final void broadcast(String result, Intent request) {
        // Example: AudioCacheSaver with result SAVED sends
        // com.calmera.mp3.alquran.offline.AudioCacheSaver.broadcast.SAVED. The copied extras let a
        // receiver tell which filename or key the result is for.
        final Intent intent = new Intent(getClass().getName() + ".broadcast." + result);
        // Every category on the intent must appear in a receiver's IntentFilter for it to match,
        // so receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
