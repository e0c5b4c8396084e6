/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers build requests with the static
 * factory methods, and onHandleIntent dispatches each action to loadPlaylist, the
 * PlaylistExpander, or savePlaylist. The result of a load or expand goes into a static field that
 * callers share through getCurrentPlaylist, so an expand or save works on whatever playlist was
 * last stored there. setStatus records progress both in a volatile field and in SharedPreferences,
 * so other components can query it through readStatus. Cancel requests are handled in
 * onStartCommand on the main thread, which sets flags and states that the worker checks.
 */
package com.calmera.mp3.alquran.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.calmera.mp3.alquran.offline.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding, and saving Playlists
 * asynchronously.
 */
public class Audio150950_PlaylistManager extends IntentService {

    /**
     * Every action string below is built from this prefix when the class is initialized, so
     * changing it changes what receivers must filter on.
     */
    public static String actionPrefix() {
        return "com.calmera.mp3.alquran.offline.Audio150950.PlaylistManager.";
    }

    /**
     * These request actions are private, so callers build them only through the new...Intent
     * factories.
     */
    private static final String ACTION_LOAD = actionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix() + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with this process's local
     * manager see them.
     */
    public static final String ACTION_PLAYLIST_LOADED = actionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = actionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts carry the status name and, where known, the filename or the playlist id.
     */
    private static final String ACTION_ERROR = actionPrefix() + "broadcast.ERROR";

    // Extras received in this service
    private static final String EXTRA_FILENAME = "com.calmera.mp3.alquran.offline.PlaylistManager.extra.FILENAME";
    /**
     * Value in milliseconds. Zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.calmera.mp3.alquran.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The resource ids are read back with a default of 0 when the extra is missing.
     */
    private static final String EXTRA_FILES_RES_ID = "com.calmera.mp3.alquran.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.calmera.mp3.alquran.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calmera.mp3.alquran.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calmera.mp3.alquran.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calmera.mp3.alquran.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Extras Broadcast by this service (Intents built and broadcast at various
    // points during the life of the service)
    private static final String EXTRA_STATUS = "com.calmera.mp3.alquran.offline.PlaylistManager.extra.STATUS";
    /**
     * Loaded, expanded and error broadcasts use this key to carry the id of the playlist involved.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.calmera.mp3.alquran.offline.PlaylistManager.extra.PLAYLIST_ID";

    // Preferences-related keys etc
    private static final String PREFS_NAME = "com.calmera.mp3.alquran.offline.Audio150950.PlaylistManager";
    /**
     * Holds a LoadStatus constant name, written by setStatus and parsed by readStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance of the service and by callers. It is replaced
     * after a successful load or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set this file's
     * state to CANCELLED while the worker thread is reading or writing it.
     */
    private volatile Playlist.PlaylistFile loadingFile;
    /**
     * Volatile for the same reason: the main thread may call cancel on it while make runs on the
     * worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class clears the flag, so it stays set for the rest of this instance's life.
     * A new instance starts with false.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the last value passed to setStatus. The not-loaded and error broadcasts report its
     * name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audio150950_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio150950_PlaylistManager");
    }

    /**
     * Loads or reloads the specified file, replacing the current playlist.
     *
     * @param that the Context
     * @param filename name of the file to load
     * @return an Intent created for this Action
     */
    static Intent newLoadIntent(Context that, String filename) {
        // Explicit intent aimed at this service class, with no data URI.
        final Intent intent = new Intent(ACTION_LOAD, null
                , that, Audio150950_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Because loadPlaylist skips the age check entirely when the value is zero, even a file
        // dated in the future is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   //  no age limit
        return intent;
    }

    /**
     * Expands the current playlist with tracks from four string-array resources, optionally
     * saving the result.
     *
     * @param that the Context
     * @param filesResId array of track files, relative to the playlist's base URL or absolute
     * @param titlesResId array of track titles
     * @param descriptionsResId array of track descriptions
     * @param trackTypesResId array of track types
     * @param filename name of the file to save to; empty for no save
     * @param saveAfterExpanding whether to save the expanded playlist to filename
     * @return an Intent created for this Action
     */
    static Intent newExpandIntent(Context that, int filesResId, int titlesResId
            , int descriptionsResId, int trackTypesResId, String filename, boolean saveAfterExpanding) {
        // Example: with filename "" the save is skipped even when saveAfterExpanding is true. A
        // null filename still counts as a save request, and savePlaylist then reports
        // ERROR_SAVING.
        final Intent intent = new Intent(ACTION_EXPAND, null
                , that, Audio150950_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * Saves the current playlist to the specified file.
     *
     * @param that the Context
     * @param filename name of the file to write
     * @return an Intent created for this Action
     */
    static Intent newSaveIntent(Context that, String filename) {
        // The playlist saved is whatever currentPlaylist holds when the worker reaches this
        // intent, not when the intent was built.
        final Intent intent = new Intent(ACTION_SAVE, null
                , that, Audio150950_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * Cancels the load or expansion in progress.
     *
     * @param that the Context
     * @return an Intent created for this Action
     */
    static Intent newCancelIntent(Context that) {
        // Carries no extras. onStartCommand acts on it as soon as it is delivered, even if other
        // requests are still queued.
        return new Intent(ACTION_CANCEL, null
                , that, Audio150950_PlaylistManager.class);
    }
    
    /**
     * If Preferences have previously been written in this Context, returns the
     * stored LoadStatus; otherwise returns LoadStatus.UNKNOWN.
     *
     * @param that the Context
     * @return LoadStatus
     */
    static LoadStatus readStatus(ContextWrapper that) {
        // Starts at UNKNOWN, so a missing preferences file or key yields UNKNOWN.
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences settings = that
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREF_STATUS)) {
            // valueOf needs the stored text to match a LoadStatus constant name exactly, which is
            // the form setStatus writes.
            status = LoadStatus.valueOf(settings.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read preferences on every call, so they report the last status written, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper that) {
        return (readStatus(that) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper that) {
        final LoadStatus status = readStatus(that);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an expand can be followed by a save to file.
     */
    static boolean isSavingOrExpanding(ContextWrapper that) {
        final LoadStatus status = readStatus(that);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist that a later expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist list) {
        Audio150950_PlaylistManager.currentPlaylist = list;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any handler or savePlaylist sends a broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != LoadStatus.SAVING) {  // Don't cancel a save in progress
            if ((loadingFile != null) && ((loadingFile.fileState == PlaylistFile.FileState.READING)
                    || (loadingFile.fileState == PlaylistFile.FileState.WRITING))) {
                loadingFile.fileState = PlaylistFile.FileState.CANCELLED;
            }
        }
        // Only an expander that is still preparing or making is cancelled. One that has already
        // finished is left alone.
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpanderState.PREPARING)
                || (expander.state == Playlist.PlaylistExpander.ExpanderState.MAKING))) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, for example after the service is restarted, so
        // that case is ignored.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the read starts, so isLoadingOrExpanding reports true
                // for the whole read.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. newLoadIntent always
                // sends 0, which means no limit.
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS
                        , DateUtils.DAY_IN_MILLIS);
                // A null or empty filename goes straight to ERROR_LOADING without creating a
                // PlaylistFile.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxage);
                    // Three sources of cancellation are checked: the service flag, the file just
                    // read, and the expander field, which may still hold one from an earlier
                    // expand in this instance.
                    if (!cancelled && ((loadingFile == null) || !loadingFile.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        // When the result is null but nothing was cancelled, the broadcast carries
                        // the status loadPlaylist left behind: NOT_FOUND, STALE, ERROR_LOADING, or
                        // still LOADING if the file ended in an error state without throwing.
                        if (playlist != null) {
                            handleActionPlaylist(playlist, filename);
                        } else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // On cancellation currentPlaylist keeps its previous value, even if the
                        // file was read.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // The shared playlist is copied into a local variable, so a setCurrentPlaylist
                // call during the expansion does not change what is expanded.
                final Playlist original = currentPlaylist;
                if (original != null) {
                    final String playlistId = original.id;
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist, which is the case when an extra is missing and 0 is used.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "list.dat" with the flag true gives true; filename ""
                    // gives false whatever the flag says.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist playlist;
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                    } else if (original != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before make runs, so a cancel
                            // arriving meanwhile can reach it. It keeps the original's id and
                            // source, and the lines below copy the rest of the metadata.
                            expander = new Playlist.PlaylistExpander(original.id, original.source);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.baseUrl = original.baseUrl;
                                expander.comment = original.comment;
                                expander.description = original.description;
                                expander.title = original.title;
                                // make builds the tracks from the four arrays. A cancel during
                                // this call is detected afterwards through expander.isCancelled.
                                playlist = expander.make(files, titles
                                        , descriptions, trackTypes).getPlaylist();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is checked before the result, so a playlist finished just
                    // before the cancel arrived is still dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is given the expanded list; currentPlaylist is replaced
                        // with it in the next call.
                        AudioService.onPlaylistExpanded(playlist);
                        // The expanded list is stored and broadcast before the optional save, so
                        // receivers see EXPANDED first and then SAVED or an error.
                        handleActionExpand(playlist);
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or an empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when an intent is delivered, before IntentService queues it. This
     * lets a cancel take effect while the worker is busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first, so a request the worker has not yet started sees it.
                cancelled = true;
                if (loadingFile != null) {
                    loadingFile.fileState = PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels any read or write that
                // is not a save, and any expansion still in progress.
                stopSelf();
            }
        }
        // The cancel intent is still queued as usual. Its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleActionPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast is sent, so receivers that call
            // getCurrentPlaylist see the new list.
            Audio150950_PlaylistManager.currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loadedIntent);
        }
    }

    private void handleActionExpand(Playlist playlist) {
        if (playlist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as for a load: the expanded list is stored before receivers are told.
            Audio150950_PlaylistManager.currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expandedIntent);
        }
    }

    /**
     * The status reported is whatever setStatus last stored, which is why every caller sets the
     * status first. A null argument leaves that extra out.
     */
    private void broadcastError(String errorFilename, String errorPlaylistid) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (errorFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, errorFilename);
        }
        if (errorPlaylistid != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistid);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Missing input is reported as an error without opening any file.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // The writer is kept in loadingFile, so a cancel intent can mark it CANCELLED.
            // onDestroy leaves it alone while the status is SAVING.
            loadingFile = new Playlist.PlaylistFile(playlist);
            if (loadingFile == null) {
                return;
            }
            try {
                final PlaylistFile file = loadingFile;
                // The state is WRITING while the stream is open, then becomes COMPLETED or ERROR.
                file.fileState = PlaylistFile.FileState.WRITING;
                DataOutputStream writer = null;
                try {
                    writer = new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    file.write(writer);
                    file.fileState = PlaylistFile.FileState.COMPLETED;
                } catch (IOException e) {
                    file.fileState = PlaylistFile.FileState.ERROR;
                    // The exception is rethrown so that the outer catch reports ERROR_SAVING and
                    // broadcasts the error.
                    throw e;
                } finally {
                    // Flushing pushes buffered bytes to the file before closing, and the stream is
                    // closed even if that fails. An IOException here also goes to the outer catch.
                    if (writer != null) {
                        try {
                            writer.flush();
                        } finally {
                            writer.close();
                        }
                    }
                }
                // Reached only when the write, flush and close have all succeeded.
                setStatus(LoadStatus.SAVED);

                final Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
                
            } catch (IOException e) {
                // Any IOException, whether from opening, writing, flushing or closing, ends here.
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Loads a Playlist
     *
     * @param filename filename of the playlist to read
     * @param fileMaxAge maximum "age" of the file, measured from now backwards
     * @return Playlist
     */
    private Playlist loadPlaylist(String filename, long fileMaxAge) {
        Playlist list = null;
        // A fresh PlaylistFile replaces the previous one, so a cancel request targets this read.
        loadingFile = new Playlist.PlaylistFile();
        if (loadingFile != null) {
            try {
                // The current time is taken before the read, so the age is measured from the start
                // of the request.
                final long now = System.currentTimeMillis();
                loadingFile.read(this, filename);
                // A cancelled file or one in the ERROR state returns null and leaves the status at
                // LOADING.
                if (!loadingFile.isCancelled()
                        && (loadingFile.fileState != PlaylistFile.FileState.ERROR)) {
                    final long age = now - loadingFile.dateMillis;
                    // A max age of zero or less disables the check. With now=100000 and
                    // dateMillis=40000 the age is 60000, which is fresh under a day. A negative
                    // age means a future-dated file, which counts as stale.
                    if ((fileMaxAge <= 0) || ((age >= 0) && (age <= fileMaxAge))) {
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // whether the load was cancelled.
                        list = new Playlist(loadingFile, this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(list);
                    } else {
                        // the file is too old, or dated in the future
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Any other read failure ends as ERROR_LOADING with a null result.
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Stores the new LoadStatus in memory and in the preferences.
     *
     * @param newStatus the new LoadStatus
     */
    private void setStatus(LoadStatus newStatus) {
        // The in-memory status is updated first, so a broadcast sent afterwards reports it even if
        // the preferences write fails.
        status = newStatus;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so once setStatus returns, readStatus from any
                // thread sees the new value.
                editor.commit();
            }
        }
    }
}
