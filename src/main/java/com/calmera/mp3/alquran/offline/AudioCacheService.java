/*
 * Keeps an in-memory AudioCacheMap of downloaded audio files for one named cache file and hands
 * the real work to other services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) through intents. Requests arrive as onStartCommand actions or as
 * AudioCacheApi calls on the bound service. Four inner receivers turn the helper services' local
 * broadcasts into map updates and AudioCache.broadcast.* broadcasts for the UI. The shared state
 * includes cacheMap and currentFilename, savingFilename and loadingFilename (which match a
 * broadcast to the save or load in flight), and pendingDownloads and activeDownloads (which keep
 * the service in the foreground until every started download ends). lastChangeTime and
 * lastSaveTime decide whether a save is needed. onCreate must run first, because it sets
 * broadcastManager and registers the receivers that every later step relies on.
 */
package com.calmera.mp3.alquran.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio download cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // The name of current file which corresponds to the cache map being used.
    String currentFilename = "";

    // Broadcast manager for communicating with activities/fragments.
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Also used as the name of the private SharedPreferences file that holds the "notfound_" flags
     * written by markNotFound and read by isNotFound.
     */
    private static final String TAG = "AudioCacheService";

    // An instance of the FileDownloaderReceiver which processes the broadcast
    // received from the file downloader service.
    private FileDownloaderReceiver downloaderReceiver;

    // An instance of the AudioCacheSaverReceiver which processes the broadcast
    // received from the audio file cache saver service.
    private AudioCacheSaverReceiver saverReceiver;

    // An instance of the AudioCacheLoaderReceiver which processes the broadcast
    // received from the audio file cache loader service.
    private AudioCacheLoaderReceiver loaderReceiver;

    // An instance of the AudioCacheUpdaterReceiver which processes the broadcast
    // received from the audio cache updater service.
    private AudioCacheUpdaterReceiver updaterReceiver;

    // These fields store the file names involved in the current load/save
    // process for checking which process is completed on receiving a
    // broadcast from the services.
    private String savingFilename;
    /**
     * Empty means no load is in flight. loadCache refuses to start a second load of the name
     * stored here, and each loader outcome for this name clears it again.
     */
    private String loadingFilename;

    /**
     * When non-empty, the saver receiver starts loading this name once the current save ends
     * (saved, cancelled or error) and then clears it. loadCache also clears it when it starts a
     * load of the same name.
     */
    private String queuedFilename = "";

    /**
     * Optional extra observer. statusListener forwards every status change to it after
     * broadcasting, and skips the forwarding while it is null.
     */
    private StatusListener listener;

    /**
     * Number of downloads started by startDownload that have not yet reported an end. While it is
     * above zero the service stays in the foreground with the download notification.
     */
    private int activeDownloads;

    // Cache maps registered by filename so that other components can look
    // them up.
    private static Map<String, AudioCacheMap> cacheMaps;

    // The deleteListener for the audio cache.
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        // Turns the cache map's delete result into a DELETED broadcast carrying key and path, or
        // into an ERROR broadcast whose message is the localized "unable to delete" text with the
        // path filled in.
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The cache map.
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    // The status listener for the audio cache.
    private StatusListener statusListener = new StatusListener() {
        // Stamps lastChangeTime first, so hasUnsavedChanges reports true for every status change
        // until a later SAVED broadcast moves lastSaveTime past it. It then broadcasts
        // STATUS_CHANGE and finally calls the optional listener.
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.calmera.mp3.alquran.offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, a plain string extra, next to the
            // cache filename the map belongs to.
            intent.putExtra("com.calmera.mp3.alquran.offline.extra.STATUS", status.name());
            intent.putExtra("com.calmera.mp3.alquran.offline.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            if(listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    // service callbacks
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a fresh ServiceBinder wrapping this service, so clients reach the
        // AudioCacheApi methods directly on the service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true lets onRebind(Intent) be called when new clients bind.
        return true;
    }

    /**
     * broadcastManager is set before anything else, because the receivers registered below and
     * every broadcast helper use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O (API 26). On older versions the channel
        // id given to the notification builder has no effect, so nothing is created there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance with no lights, vibration or badge, and hidden on the lock screen,
            // keeps the ongoing download notification silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has usually built a map already. This check replaces a null map or
        // the shared AudioCacheMap.EMPTY instance, so the listener assignment below is never made
        // on that shared object.
        if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(deleteListener);
        }

        // Without this link, status changes made through the map would neither stamp
        // lastChangeTime nor reach the UI as STATUS_CHANGE broadcasts.
        this.cacheMap.statusListener = statusListener;

        // Initialize downloader receiver.
        if(downloaderReceiver == null) {
            // Register local broadcast receiver for receiving notification from the FileDownloader.
            IntentFilter intentFilter = new IntentFilter("com.calmera.mp3.alquran.offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.calmera.mp3.alquran.offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.calmera.mp3.alquran.offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.calmera.mp3.alquran.offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.calmera.mp3.alquran.offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Initialize saving receiver.
        if(saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.calmera.mp3.alquran.offline.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.calmera.mp3.alquran.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.calmera.mp3.alquran.offline.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // An empty savingFilename means no save is in flight. startSaver skips a filename
                // equal to this value, so resetting it here lets the first save start.
                this.savingFilename = "";
            }
        }

        // Initialize loading receiver.
        if(loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.calmera.mp3.alquran.offline.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.calmera.mp3.alquran.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.calmera.mp3.alquran.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.calmera.mp3.alquran.offline.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                this.loadingFilename = "";
            }
        }

        // Initialize updater receiver.
        if(updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.calmera.mp3.alquran.offline.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.calmera.mp3.alquran.offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.calmera.mp3.alquran.offline.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first so that no helper broadcast arrives while the service
     * is being torn down. savingFilename is reset before saveIfChanged, so an earlier unfinished
     * save of the same name cannot block this final one.
     */
    @Override
    public void onDestroy() {
        // Deinitialize downloader receiver.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Deinitialize saver receiver.
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.savingFilename = "";
        }

        // Deinitialize loader receiver.
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFilename = "";
        }

        // Deinitialize updater receiver.
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is nulled below: startSaver ignores a null map, so reversing
        // the order would silently skip the final save.
        this.saveIfChanged();

        if(cacheMap != null) {
            // The map may stay reachable through the static cacheMaps registry after the service
            // is gone. Clearing its listeners stops it from calling back into this destroyed
            // instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // nothing for now
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The service keeps running when the task is removed.
    }

    /**
     * Dispatches on the intent action, which must be present. Every branch returns
     * START_NOT_STICKY, so the system does not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // START only makes sure the service is created, which registers the receivers in onCreate.
        // It needs no further work.
        if(action.equals("com.calmera.mp3.alquran.offline.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if(action.equals("com.calmera.mp3.alquran.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
            // startSaver ignores the request.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED false the save always starts. With it true the save starts only
            // when lastChangeTime > lastSaveTime; for example, a change at 5000 ms after a save at
            // 4000 ms saves, while a save at 6000 ms after that change does not.
            if(!intent.getBooleanExtra("com.calmera.mp3.alquran.offline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                this.saveCache(filename);
            }

            return START_NOT_STICKY;
        }

        if(action.equals("com.calmera.mp3.alquran.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FILENAME");

            // Uses the same filename fallback as SAVE_CACHE. loadCache then ignores an empty name
            // or one that is already loading.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            this.loadCache(filename);

            return START_NOT_STICKY;
        }

        // Accepted so the action is recognised, but it changes nothing.
        if(action.equals("com.calmera.mp3.alquran.offline.AudioCache.action.SET_ITEM")) {
            // nothing for now
            return START_NOT_STICKY;
        }

        if(action.equals("com.calmera.mp3.alquran.offline.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calmera.mp3.alquran.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calmera.mp3.alquran.offline.extra.AUTOPLAY", false);
            // The optional AUTOPLAY_INTENT is handed through to the downloader. It is sent once
            // the download completes, either in FileDownloaderReceiver or, for another cache file,
            // in AudioCacheUpdaterReceiver.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calmera.mp3.alquran.offline.extra.AUTOPLAY_INTENT");

            this.startDownload(url, overwrite, autoplay, autoplayIntent);

            return START_NOT_STICKY;
        }

        if(action.equals("com.calmera.mp3.alquran.offline.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI");

            // The boolean result of deleteCache is not reported back to the sender of this intent.
            this.deleteCache(url);

            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the filename, defaulting to
     * false. Unlike markNotFound it calls length() on the name directly, so callers must pass a
     * non-null filename.
     */
    static boolean isNotFound(Context context, String filename) {
        if(filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if(sp != null) {
                return sp.getBoolean("notfound_".concat(filename), false);
            }
        }
        return false;
    }

    /**
     * Writes the flag with apply(), which commits to memory at once and to disk asynchronously.
     * Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if(sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_".concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Called when the active download count reaches zero and from onDestroy. It always saves the
     * current map under currentFilename.
     */
    private void saveIfChanged() {
        if(this.hasUnsavedChanges()) {
            this.startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * A name equal to savingFilename is skipped, so repeated requests while that save runs start
     * nothing. The map is registered under the filename before the saver starts, so a component
     * holding only the name can fetch it with getCacheMap. savingFilename is set before the start,
     * so the SAVED, CANCELLED or ERROR broadcast for this name is recognised.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.calmera.mp3.alquran.offline.extra.FILENAME", filename);
            savingFilename = filename;

            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Registers the cache map with the specified filename.
     *
     * @param filename The filename to use as key in the map of cache maps.
     * @param map The cache map to register, or null to remove the registration.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // The registry is created lazily as a ConcurrentHashMap. A null map removes the entry for
        // the filename, and a null or empty filename does nothing.
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(cacheMaps != null) {
                if(map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Gets the cache map corresponding to the specified filename.
     *
     * @param filename The filename to use as key in the map of cache maps.
     * @return The cache map that has been registered, or null if no cache map has been registered with the specified filename.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any map has been registered, or when
        // nothing is registered under the name.
        if(filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Always saves the active cacheMap, even when filename differs from currentFilename, and
     * registers it under that filename inside startSaver.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A load of the name already in loadingFilename is refused until a loader broadcast clears it.
     * The loader is started with plain startService, unlike the saver and updater, which are
     * started in foreground mode.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.calmera.mp3.alquran.offline.extra.FILENAME", filename);
            loadingFilename = filename;

            this.startService(intent);

            if(filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file still exists,
     * or when a new download was started. It returns false when there is no map, the URL is empty,
     * or no network is available.
     */
    @Override
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started = false;

        // A second request for a URL that is still in flight returns at once, without starting
        // another downloader or raising activeDownloads.
        if(this.isPending(url)) {
            return true;
        }

        // Prevent download the same file multiple times by using internal cache map.
        if(cacheMap != null && url != null && url.length() > 0) {
            // overwrite skips this check entirely. If the map says the URL is cached but the file
            // is gone, control falls through to a fresh download.
            if(!overwrite && cacheMap.isCached(url)) {
                // File exists in the cache map.
                // Check if file was deleted externally.
                String path = cacheMap.getPath(url);
                File file = new File(path);
                if(file.exists()) {
                    // File was not deleted.
                    // This is a duplicate download.
                    cacheMap.setStatus(url, CacheItem.CacheItemStatus.READY);

                    // Notify listeners.
                    Intent intent = new Intent();
                    intent.setAction("com.calmera.mp3.alquran.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI", url);
                    intent.putExtra("com.calmera.mp3.alquran.offline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            // The network is checked only after the cache check, so a request for a file that is
            // already cached succeeds offline.
            if(NetworkHelper.isAvailable()) {
                cacheMap.setStatus(url, CacheItem.CacheItemStatus.QUEUED);

                // Create the directory if it does not already exist.
                File dir = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked. It also returns false when the directory
                // already exists.
                dir.mkdirs();

                // Get path for saving the file.
                String path = this.cacheMap.createPath(url);
                // createPath only produces the path. Storing it with setPath is what lets getPath
                // below, and later cache lookups, return it.
                this.cacheMap.setPath(url, path);

                // Start the downloader service.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI", url);
                intent.putExtra("com.calmera.mp3.alquran.offline.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.calmera.mp3.alquran.offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.calmera.mp3.alquran.offline.extra.AUTOPLAY", autoplay);
                // Records which cache file was current when the download started.
                // FileDownloaderReceiver compares this against currentFilename when the download
                // ends, to choose between updating this map and handing the result to
                // AudioCacheUpdater.
                intent.putExtra("com.calmera.mp3.alquran.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.calmera.mp3.alquran.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.calmera.mp3.alquran.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false. The caller's overwrite flag only
                // decides whether the cache check above is skipped.
                intent.putExtra("com.calmera.mp3.alquran.offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.calmera.mp3.alquran.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                NotificationCompat.Builder builder = this.getNotificationBuilder();
                // The content text is cleared until the first PROGRESS broadcast fills in the file
                // name of the download.
                Notification notification = builder.setContentText("").build();
                // The count is raised and the service is put in the foreground only for a download
                // that starts, so each raise has a downloader broadcast that counts it down.
                // Decrements happen only in the downloader and updater receivers and clamp at zero.
                // Reaching zero saves changes and removes the notification.
                this.activeDownloads++;
                // Every start reuses the same notification id, so the notification is replaced
                // rather than duplicated. For example, two starts raise the count to 2, the first
                // end drops it to 1 and keeps the foreground state, and the second end reaches 0,
                // saves and removes the notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // The URL is recorded as pending only after the downloader has been started.
                // isPending then blocks duplicate requests and marks the URL for counting down.
                this.addPending(url);
                return true;
            }
        }

        return started;
    }

    /**
     * Switches the active map to the one registered for filename. If none is registered, it
     * installs a fresh empty map under that name and starts loading the file, and the loader's
     * LOADED broadcast later calls back here to install the result.
     */
    final void setCurrentFile(String filename, boolean clear) {
        AudioCacheMap map = getCacheMap(filename);

        if(map == null) {
            this.cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            // Runs after the empty map is registered, so getCacheMap already returns it when the
            // LOADED broadcast calls setCurrentFile again.
            loadCache(filename);
        }
        else {
            // In order to allow the onDeleted and onStatusChanged events
            // to resume broadcasting we need to restore the listeners of
            // the service.
            map.deleteListener = deleteListener;
            // Maps taken from the registry may have had their listeners cleared in onDestroy, so
            // both are reattached before the map becomes active.
            map.statusListener = statusListener;

            // Merge the entries from the previous cache map since the
            // cache maps are now out of sync.
            if(clear && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }

            this.cacheMap = map;
        }

        // currentFilename changes last. Downloads started under the old name that finish
        // afterwards no longer match it, so FileDownloaderReceiver passes them to
        // AudioCacheUpdater.
        this.currentFilename = filename;
    }

    /**
     * Returns false when there is no map, the URL is empty, no network is available, or the URL is
     * not cached. Otherwise it returns true at once, even though deleting an existing file
     * finishes later in FileDeleteTask.
     */
    @Override
    public final boolean deleteCache(String url) {
        if(cacheMap == null || url == null || url.length() == 0 || !NetworkHelper.isAvailable() || !cacheMap.isCached(url)) {
            return false;
        }

        final String path = cacheMap.getPath(url);
        if(path == null || path.length() == 0) {
            // An entry with no stored path counts as handled: it returns true without touching the
            // map or the disk.
            return true;
        }

        // A final copy of the URL, captured by the anonymous delete listener below.
        final String key = url;

        // Delete the cached file that we retrieved a path for above.
        File file = new File(path);
        if(file.exists()) {
            // The delete result comes back through onResult. Success clears the completed flag,
            // sets READY and broadcasts DELETED. Failure broadcasts ERROR with the localized
            // message naming the path.
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public final void onResult(boolean result) {
                    if(result) {
                        cacheMap.setCompleted(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);

                        // Deletion was completed.
                        // Notify listeners.
                        broadcastDeleted(key, path);
                    }
                    else {
                        // Unable to actually delete the file.
                        // Notify listeners.
                        broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        }
        else {
            // The file is already gone; just reset the entry.
            this.cacheMap.setCompleted(key, false);
            // Unlike the path with an existing file, this branch sends no DELETED broadcast. Only
            // the entry is reset.
            this.cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
        }

        return true;
    }

    @Override
    public final boolean downloadFile(String url) {
        // The plain API form: no overwrite, no autoplay and no autoplay intent.
        return this.startDownload(url, false, false, null);
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // After onDestroy cacheMap is null, and CacheItem.empty() is returned instead.
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isTracked(String key) {
        if(cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String key) {
        if(cacheMap != null) {
            return cacheMap.isCached(key);
        }
        else {
            return false;
        }
    }

    @Override
    public final String getCachePath(String key) {
        if(cacheMap != null) {
            // An empty string stands for "no path" when the map is null.
            return cacheMap.getPath(key);
        }
        else {
            return "";
        }
    }

    @Override
    public final void setStatus(String url, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    @Override
    public final void setProgress(String url, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    @Override
    public final void setCompleted(String key, boolean completed) {
        if(cacheMap != null) {
            cacheMap.setCompleted(key, completed);
        }
    }

    /**
     * Channel id used both when the channel is created in onCreate and by the notification
     * builder.
     */
    static final String NOTIFICATION_CHANNEL = "audio_cache";

    private NotificationManager notificationManager;
    /**
     * Built once and reused. startDownload and the PROGRESS handler change its text and progress
     * on the same builder before each build.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URLs whose download has started but not yet ended. The receivers set it to null when the
     * last URL is removed, so every read must handle null.
     */
    private Set<String> pendingDownloads;

    /**
     * Milliseconds from System.currentTimeMillis. lastChangeTime is stamped by status changes and
     * loads, and lastSaveTime when a SAVED broadcast for savingFilename arrives.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private boolean hasUnsavedChanges() {
        // True only when a change was stamped after the last recorded save. Both start at 0, so a
        // service that has never changed anything reports false.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing, and set to alert only once, so the many notify calls made for progress
            // updates do not alert again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }

        return notificationBuilder;
    }

    private void addPending(String url) {
        if(this.pendingDownloads == null) {
            // Created lazily as an ArraySet, which suits the small number of downloads usually in
            // flight.
            this.pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        this.pendingDownloads.add(url);
    }

    final boolean isPending(String url) {
        // Null-safe for both the set and the URL, because the set is discarded whenever it
        // empties.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Handles the five FileDownloader broadcasts. "current" is true when the download's
     * AUDIO_CACHE_FILENAME still equals currentFilename. A download for another file still updates
     * this map when its URL is tracked here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean current = false;
            String filename = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.AUDIO_CACHE_FILENAME");
            if(filename != null && filename.equals(AudioCacheService.this.currentFilename)) {
                current = true;
            }

            if("com.calmera.mp3.alquran.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI");
                // Progress for a URL that is neither current nor tracked in this map is ignored.
                if(url == null || url.length() <= 0 || (!current && !AudioCacheService.this.cacheMap.isTracked(url))) {
                    return;
                }
                String path = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.TO_PATH");

                AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);

                // Re-adding the URL keeps it pending, but does not raise activeDownloads; only
                // startDownload does that.
                addPending(url);

                // Notify listeners.
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.calmera.mp3.alquran.offline.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI", url);
                downloadingIntent.putExtra("com.calmera.mp3.alquran.offline.extra.TO_PATH", path);
                AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);

                return;
            }

            if("com.calmera.mp3.alquran.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI");

                if(url == null || url.length() <= 0) {
                    return;
                }

                // The map entry is completed and set to DOWNLOADED only when the broadcast belongs
                // to the current file or the URL is tracked in the active map.
                if(current || AudioCacheService.this.cacheMap.isTracked(url)) {
                    String path = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.TO_PATH");

                    AudioCacheService.this.cacheMap.setCompleted(url, true);
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);

                    // Autoplay fires here only for downloads handled by the current map. For other
                    // cache files the extras are copied into the updater request, and the updater
                    // receiver sends the intent there.
                    if (intent.getBooleanExtra("com.calmera.mp3.alquran.offline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.calmera.mp3.alquran.offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException pe) {
                                // oh well
                            }
                        }
                    }

                    // Only downloads of the current file or started here count as active.
                    boolean wasPending = false;
                    if(current || isPending(url)) {
                        // Must be decided before the URL is removed from pendingDownloads below,
                        // since isPending would return false afterwards.
                        wasPending = true;
                    }

                    if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(url);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    // DOWNLOADED is broadcast whether or not this download counted toward
                    // activeDownloads.
                    AudioCacheService.this.broadcastDownloaded(url, path);

                    if(wasPending) {
                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;

                            // The map is saved before the service leaves the foreground.
                            // stopForeground(true) also removes the download notification.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // This is not an else branch: a non-current download whose URL is also tracked
                // here updates this map above and is also sent to the updater for its own cache
                // file.
                if(!current) {
                    String path = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.TO_PATH");

                    if(filename == null || filename.isEmpty() || url == null || url.isEmpty() || path == null || path.isEmpty()) {
                        return;
                    }

                    // Let the updater mark the item as downloaded in the cache file it belongs to.
                    Intent updateFileIntent = new Intent("com.calmera.mp3.alquran.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Copies every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT,
                        // into the update request. The explicit extras below are written
                        // afterwards, so they win over any copied key with the same name.
                        updateFileIntent.putExtras(intent.getExtras());
                    }
                    updateFileIntent.putExtra("com.calmera.mp3.alquran.offline.extra.AUDIO_CACHE_FILENAME", filename);
                    updateFileIntent.putExtra("com.calmera.mp3.alquran.offline.extra.KEY", url);
                    updateFileIntent.putExtra("com.calmera.mp3.alquran.offline.extra.PATH", path);

                    // The updater is started in foreground mode, through startForegroundService on
                    // Android O and later.
                    ContextCompat.startForegroundService(AudioCacheService.this, updateFileIntent);
                }

                return;
            }

            if("com.calmera.mp3.alquran.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI");
                if(url == null || url.length() <= 0 || (!current && !AudioCacheService.this.cacheMap.isTracked(url))) {
                    return;
                }

                // Update the download notification.
                long progress = intent.getLongExtra("com.calmera.mp3.alquran.offline.extra.PROGRESS_BYTES", 0L);
                long total = intent.getLongExtra("com.calmera.mp3.alquran.offline.extra.TOTAL_BYTES", 0L);
                String path = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.TO_PATH");
                String title = "";

                if(path != null) {
                    // get the file name portion from the file path to use as the
                    // title
                    int separator = path.lastIndexOf('/');
                    if(separator < 0) {
                        separator = path.lastIndexOf('\\');
                    }
                    if(separator >= 0) {
                        title = path.substring(separator + 1);
                    }
                    else {
                        title = path;
                    }
                }

                NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                Notification notification = builder
                        .setContentText(title)
                        .setProgress((int)total, (int)progress, false)
                        .build();

                // Uses the same id as startForeground, so the foreground notification is updated
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);

                return;
            }

            if("com.calmera.mp3.alquran.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI");
                // A URL still pending for another cache file is let through and counted down below,
                // since no updater handles a download that did not finish.
                if(url == null || url.length() <= 0 || (!current && !AudioCacheService.this.cacheMap.isTracked(url) && !isPending(url))) {
                    return;
                }

                if(current || AudioCacheService.this.cacheMap.isTracked(url)) {
                    // The CANCELLED status is written only where the entry belongs to the active
                    // map. A URL let through only because it is pending just gets counted down.
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheItemStatus.CANCELLED);
                }

                boolean cancelled = false;
                // The URL is removed from the pending set before activeDownloads is decremented,
                // and the set is discarded when it empties.
                if(current || isPending(url)) {
                    cancelled = true;
                }

                if(cancelled) {
                    if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(url);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            if("com.calmera.mp3.alquran.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI");
                // A URL still pending for another cache file is let through and counted down below,
                // since no updater handles a download that did not finish.
                if(url == null || url.length() <= 0 || (!current && !AudioCacheService.this.cacheMap.isTracked(url) && !isPending(url))) {
                    return;
                }

                if(current || AudioCacheService.this.cacheMap.isTracked(url)) {
                    // As with CANCELLED, the ERROR status is set only for entries of the active
                    // map.
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheItemStatus.ERROR);
                }

                String message = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.ERROR_MESSAGE");
                // A non-empty downloader message is sent in the FILE extra of the ERROR broadcast.
                // Without one, broadcastError sends FILE as an empty string.
                if(message != null && message.length() > 0) {
                    // Notify listeners.
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.calmera.mp3.alquran.offline.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.calmera.mp3.alquran.offline.extra.FILE", message);
                    AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                }
                else {
                    // Notify listeners.
                    broadcastError();
                }

                boolean hasError = false;
                // Counting down follows the same rule as CANCELLED: only a current or pending
                // download lowers activeDownloads.
                if(current || isPending(url)) {
                    hasError = true;
                }

                if(hasError) {
                    if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(url);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            return;
        }
    }

    /**
     * Handles the four AudioCacheLoader broadcasts. With MERGE_AND_DELETE set, a loaded file is
     * folded into the current map and then removed. Otherwise each outcome is matched against
     * currentFilename or loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.calmera.mp3.alquran.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FILENAME");
                if(filename == null || filename.length() <= 0) {
                    return;
                }

                // The merge only happens for a file other than currentFilename that has a
                // registered map. In every MERGE_AND_DELETE case the method returns here without
                // touching loadingFilename.
                if(intent.getBooleanExtra("com.calmera.mp3.alquran.offline.extra.MERGE_AND_DELETE", false)) {
                    if(filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                        if(map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;
                            if(map != cacheMap && cacheMap != null) {
                                // The active entries are merged into the loaded map, and that map
                                // then becomes the active one.
                                map.mergeFrom(cacheMap);
                            }

                            cacheMap = map;

                            // The merged map now stands under currentFilename in the registry. The
                            // loaded file's own entry is removed further below.
                            AudioCacheService.registerCacheMap(AudioCacheService.this.currentFilename, cacheMap);

                            // Delete the file since we have merged its contents to memory.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();

                            if(file.exists()) {
                                // The delete result is ignored. The file is marked not found next
                                // regardless of whether deletion succeeds.
                                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                    }
                                }).execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);

                            if(filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                            // Notify listeners.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            // Stamping lastChangeTime makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under currentFilename.
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    return;
                }

                // Only a load of the current file installs its result. setCurrentFile finds the
                // map registered for the name and merges the previous cacheMap into it. A load of
                // another file only ends, so that the name can be loaded again.
                if(filename.equals(AudioCacheService.this.currentFilename)) {
                    // The clear argument is true, so setCurrentFile merges the previous active map
                    // into the loaded one when they differ.
                    AudioCacheService.this.setCurrentFile(filename, true);
                    if(filename.equals(AudioCacheService.this.queuedFilename)) {
                        AudioCacheService.this.queuedFilename = "";
                    }
                    // A fresh load counts as a change, so the result is written back at the next
                    // saveIfChanged.
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    // Clearing loadingFilename last lets loadCache start another load of the same
                    // name afterwards.
                    AudioCacheService.this.loadingFilename = "";
                }
                else if(filename.equals(AudioCacheService.this.loadingFilename)) {
                    // A load of a name that is no longer current is dropped. Only its in-flight
                    // marker is cleared.
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }

            if("com.calmera.mp3.alquran.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FILENAME");
                // Cancellations for any name other than the one loading are ignored. The CANCELLED
                // broadcast carries the loader's filename.
                if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    // Notify listeners.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }

            if("com.calmera.mp3.alquran.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FILENAME");

                // For a merge source the missing file is only flagged as not found. No error
                // reaches the UI.
                if(intent.getBooleanExtra("com.calmera.mp3.alquran.offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // A missing file for the load in flight becomes a generic ERROR broadcast, with
                // FILE set to an empty string.
                if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    // Notify listeners.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }

            if("com.calmera.mp3.alquran.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FILENAME");

                if(intent.getBooleanExtra("com.calmera.mp3.alquran.offline.extra.MERGE_AND_DELETE", false)) {
                    // Errors while merging are ignored.
                    return;
                }

                // Same handling as FILE_NOT_FOUND: a generic ERROR broadcast, and the name can be
                // loaded again.
                if(filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    // Notify listeners.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }

            return;
        }
    }

    /**
     * Matches each saver broadcast against savingFilename and ignores others. All three outcomes
     * clear savingFilename and then start the load that was queued, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.calmera.mp3.alquran.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // The SAVED time is taken when the broadcast arrives. After this,
                    // hasUnsavedChanges reports false until the next change is stamped.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    // Notify listeners.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.calmera.mp3.alquran.offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.calmera.mp3.alquran.offline.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        // The queued load is deferred until the save has ended in any outcome, and
                        // the queue is cleared once the load is started.
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
                return;
            }

            if("com.calmera.mp3.alquran.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Notify listeners.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
                return;
            }

            if("com.calmera.mp3.alquran.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FILENAME");
                if(filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Notify listeners.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
                return;
            }

            return;
        }
    }

    /**
     * Handles AudioCacheUpdater broadcasts for downloads that finished under another cache file.
     * If the URL is still pending, the counting down happens here instead of in
     * FileDownloaderReceiver, because that receiver only counts entries it handled in the active
     * map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.calmera.mp3.alquran.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.KEY");
                if(key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.PATH");

                // The autoplay extras arrive here because FileDownloaderReceiver copied the
                // downloader's extras into the update request.
                if (intent.getBooleanExtra("com.calmera.mp3.alquran.offline.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.calmera.mp3.alquran.offline.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException pe) {
                            // oh well
                        }
                    }
                }

                // A pending key is removed and counted down exactly as in FileDownloaderReceiver.
                // In both branches DOWNLOADED is broadcast with the updater's PATH.
                if(isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    // Notify listeners.
                    AudioCacheService.this.broadcastDownloaded(key, path);

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    // Notify listeners.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }

                return;
            }

            if("com.calmera.mp3.alquran.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.KEY");
                if(key == null || key.length() <= 0) {
                    return;
                }

                // A cancelled update only ends the count for a pending key. No broadcast is sent.
                if(isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            if("com.calmera.mp3.alquran.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.KEY");
                if(key == null || key.length() <= 0) {
                    return;
                }

                // An update error is handled like a cancellation: it only counts down a pending
                // key and sends nothing to the UI.
                if(isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            return;
        }
    }

    /**
     * Announces a finished file with its source URI and local path, through the same local
     * broadcast manager as every other helper below.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.calmera.mp3.alquran.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI", from);
        intent.putExtra("com.calmera.mp3.alquran.offline.extra.TO_PATH", to);
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error: the FILE extra is an empty string and there is no message, unlike
     * broadcastFileError.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.calmera.mp3.alquran.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calmera.mp3.alquran.offline.extra.FILE", "");
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message in ERROR_MESSAGE and the URL in FILE. The downloader's ERROR branch instead
     * puts its message in FILE.
     */
    final void broadcastFileError(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.calmera.mp3.alquran.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calmera.mp3.alquran.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.calmera.mp3.alquran.offline.extra.FILE", url);
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load or a merge, with the loaded filename.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calmera.mp3.alquran.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calmera.mp3.alquran.offline.extra.FILENAME", filename);
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the cache map's delete listener and by deleteCache after a successful
     * asynchronous delete.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calmera.mp3.alquran.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI", key);
        intent.putExtra("com.calmera.mp3.alquran.offline.extra.TO_PATH", path);
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves. Only the filename tells receivers which
     * operation ended.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.calmera.mp3.alquran.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calmera.mp3.alquran.offline.extra.FILENAME", filename);
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
    }
}
