/*
 * Keeps a CacheItem for each audio URL and turns that table into bytes and back for the file
 * services. Every read or change of the items happens under the map's own lock. Listeners are
 * called after the lock is released, so a listener that calls back into the map or deletes a file
 * doesn't block other threads. Setters create an item for an unknown key, so any set makes the key
 * tracked; the getters never add one.
 */
package com.calmera.mp3.alquran.offline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps audio URLs to their cached files. Its methods are synchronized, so the map can be shared
 * with the saver, loader and updater services, which write and read it with write and read.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared placeholder for no map; AudioCacheService replaces it before use.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen by the threads calling setStatus and
     * mergeFrom. Both copy it into a local before the null check, so it cannot turn null between
     * the check and the call.
     */
    public volatile StatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;

    /**
     * Keyed by URL and reached only inside synchronized code, since HashMap itself does no
     * locking.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.completed;
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // A tracked key returns its live item, whose fields follow later changes. An untracked key
        // gets a fresh item that is not stored, so changing it leaves the map untouched.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        // An untracked key gives the empty string, the default path of a new item.
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        final StatusListener listener = statusListener;
        if (listener != null) {
            // Called on every set, even when the status is the same as before.
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setCompleted(String key, boolean completed) {
        item(key).completed = completed;
    }

    /**
     * Takes in the entries of other that this map has not cached. Where both cached a URL in
     * different files, this map's file is kept and the other is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> otherItems;
        synchronized (other) {
            // Copied under the other map's lock, which is released before this map's lock is
            // taken. The two locks are never held together, so two maps merging into each other
            // cannot deadlock.
            otherItems = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            final String key = entry.getKey();
            final CacheItem theirs = entry.getValue();
            String duplicate = null;
            synchronized (this) {
                // A key that is tracked but not completed here takes all four fields of the other
                // item, even when the other item is not completed either.
                if (!isCached(key)) {
                    final CacheItem mine = item(key);
                    mine.path = theirs.path;
                    mine.completed = theirs.completed;
                    mine.status = theirs.status;
                    mine.progress = theirs.progress;
                } else if (theirs.completed && !theirs.path.equals(getPath(key))) {
                    duplicate = theirs.path;
                }
            }
            final CacheDeleteListener listener = deleteListener;
            if (duplicate != null && listener != null) {
                // The delete runs outside this map's lock, and the listener gets File.delete's
                // result. With no listener set, the duplicate file is left on disk.
                listener.onDeleted(key, duplicate, new File(duplicate).delete());
            }
        }
    }

    /**
     * The folder audio is cached in, on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory()
                , "com.calmera.mp3.alquran.offline/audio").getAbsolutePath();
    }

    /**
     * A file in getDirectory() where no file exists yet, named after the URL: a hash of the whole
     * URL, so that files of the same name at different addresses don't meet, and the name the URL
     * gives. When a file of that name is there, a number goes before the extension (-1, then -2),
     * so a download again never lands on an existing file.
     */
    public String createPath(String url) {
        // The prefix is url.hashCode() as eight hex digits, and a negative hash also gives exactly
        // eight. Example: a hash of 0xabcd gives 0000abcd- followed by the name
        // URLUtil.guessFileName derives from the URL.
        final String name = String.format("%08x-%s", url.hashCode(), URLUtil.guessFileName(url, null, null));
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            // With no dot the number goes at the end, so name becomes name-1.
            dot = name.length();
        }
        File file = new File(getDirectory(), name);
        // Each try is built from the original name, not the previous try. Example: if x.mp3 and
        // x-1.mp3 exist, the result is x-2.mp3.
        for (int number = 1; file.exists(); number++) {
            file = new File(getDirectory(), name.substring(0, dot) + "-" + number + name.substring(dot));
        }
        return file.getAbsolutePath();
    }

    /**
     * Layout: an int count, then for each item its key, path, completed flag, status name and
     * progress, in the order read expects. writeUTF throws UTFDataFormatException for a string
     * over 65535 encoded bytes.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().completed);
            out.writeUTF(entry.getValue().status.name());
            out.writeInt(entry.getValue().progress);
        }
    }

    /**
     * Reads the fields in exactly the order write wrote them. A status name not in CacheItemStatus
     * makes valueOf throw IllegalArgumentException, not IOException. The new map has no delete
     * listener.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.completed = in.readBoolean();
            item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    /**
     * Callers must hold the map's lock, or own a map no other thread can reach yet, as read does.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
