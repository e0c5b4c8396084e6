/*
 * Drives Audio150950_PlaylistManager through its save, load, expand and cancel intents, and checks
 * the broadcasts, the stored status and the current playlist after each one. Requests run
 * synchronously through onHandleIntent. Cancels go through onStartCommand, so they act before the
 * next handled request. The current playlist and AudioService.playlist are static, so setUp clears
 * both before building the service and registering the recorder.
 */
package com.calmera.mp3.alquran.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String LOADED = Audio150950_PlaylistManager.ACTION_PLAYLIST_LOADED;
    private static final String NOT_LOADED = Audio150950_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED;
    private static final String EXPANDED = Audio150950_PlaylistManager.ACTION_PLAYLIST_EXPANDED;
    private static final String SAVED = Audio150950_PlaylistManager.ACTION_PLAYLIST_SAVED;
    /**
     * The error action is built from the manager's prefix plus this suffix.
     */
    private static final String ERROR = Audio150950_PlaylistManager.actionPrefix() + "broadcast.ERROR";

    private Audio150950_PlaylistManager manager;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // Static fields keep their values between tests, so each test starts with no playlist.
        Audio150950_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        manager = Robolectric.buildService(Audio150950_PlaylistManager.class).create().get();
        broadcasts = new Broadcasts(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
    }

    /**
     * A playlist with one absolute and one relative track file, a null comment and a null track
     * description, so that both nulls and relative paths have to survive a save and a load.
     */
    private static Playlist quran() {
        return new Playlist("id1", "src", "http://127.0.0.1/audio", null, "recitation", "Quran"
                , Arrays.asList(new Playlist.Track("http://127.0.0.1/audio/001.mp3", "Al-Fatiha", "The Opening", "mp3")
                , new Playlist.Track("002.mp3", "Al-Baqarah", null, "mp3")));
    }

    @Test
    public void savedPlaylistLoadsBackWhole() {
        final Playlist saved = quran();
        Audio150950_PlaylistManager.setCurrentPlaylist(saved);
        manager.onHandleIntent(Audio150950_PlaylistManager.newSaveIntent(manager, "list.dat"));
        // Clearing the current playlist before loading means the load has to rebuild it from the
        // file.
        Audio150950_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Audio150950_PlaylistManager.newLoadIntent(manager, "list.dat"));

        assertEquals(Arrays.asList(SAVED, LOADED), broadcasts.actions());
        // readStatus reports the outcome of the last request, FRESH after a good load.
        assertEquals(LoadStatus.FRESH, Audio150950_PlaylistManager.readStatus(manager));
        final Playlist loaded = Audio150950_PlaylistManager.getCurrentPlaylist();
        // A load also hands the same playlist object to AudioService.
        assertSame(loaded, AudioService.playlist);
        // Compared field by field, in the constructor's order, with no reliance on any equals
        // method.
        assertEquals(Arrays.asList(saved.id, saved.source, saved.baseUrl, saved.comment, saved.description, saved.title)
                , Arrays.asList(loaded.id, loaded.source, loaded.baseUrl, loaded.comment, loaded.description, loaded.title));
        assertEquals(saved.tracks.size(), loaded.tracks.size());
        for (int i = 0; i < saved.tracks.size(); i++) {
            final Playlist.Track a = saved.tracks.get(i);
            final Playlist.Track b = loaded.tracks.get(i);
            assertEquals(Arrays.asList(a.file, a.title, a.description, a.type)
                    , Arrays.asList(b.file, b.title, b.description, b.type));
        }
    }

    @Test
    public void missingOrDamagedFileIsNotLoaded() throws Exception {
        // A missing file gives NOT_FOUND.
        manager.onHandleIntent(Audio150950_PlaylistManager.newLoadIntent(manager, "missing.dat"));
        assertEquals(LoadStatus.NOT_FOUND, Audio150950_PlaylistManager.readStatus(manager));

        // Three bytes that do not form a saved playlist give ERROR_LOADING. Both failures
        // broadcast NOT_LOADED rather than ERROR, and no playlist is set.
        try (FileOutputStream out = manager.openFileOutput("damaged.dat", Context.MODE_PRIVATE)) {
            out.write(new byte[] {0, 1, 2});
        }
        manager.onHandleIntent(Audio150950_PlaylistManager.newLoadIntent(manager, "damaged.dat"));
        assertEquals(LoadStatus.ERROR_LOADING, Audio150950_PlaylistManager.readStatus(manager));
        assertEquals(Arrays.asList(NOT_LOADED, NOT_LOADED), broadcasts.actions());
        assertNull(Audio150950_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void emptyFilenameOrNoPlaylistIsAnError() {
        // An empty file name is a load error.
        manager.onHandleIntent(Audio150950_PlaylistManager.newLoadIntent(manager, ""));
        assertEquals(LoadStatus.ERROR_LOADING, Audio150950_PlaylistManager.readStatus(manager));
        // Saving with no current playlist is a save error. Both of these cases broadcast ERROR.
        manager.onHandleIntent(Audio150950_PlaylistManager.newSaveIntent(manager, "list.dat"));
        assertEquals(LoadStatus.ERROR_SAVING, Audio150950_PlaylistManager.readStatus(manager));
        assertEquals(Arrays.asList(ERROR, ERROR), broadcasts.actions());
    }

    @Test
    public void expandingMakesOneTrackPerEntryAndSaves() {
        Audio150950_PlaylistManager.setCurrentPlaylist(quran());
        // One platform string array fills all four array parameters, so every entry appears in
        // each role.
        final int types = android.R.array.emailAddressTypes;
        // The final true saves the expanded playlist to the given file, which is why SAVED follows
        // EXPANDED.
        manager.onHandleIntent(Audio150950_PlaylistManager.newExpandIntent(manager, types, types, types, types
                , "expanded.dat", true));

        assertEquals(Arrays.asList(EXPANDED, SAVED), broadcasts.actions());
        final Playlist expanded = Audio150950_PlaylistManager.getCurrentPlaylist();
        final String[] entries = manager.getResources().getStringArray(types);
        assertEquals(entries.length, expanded.tracks.size());
        assertEquals("http://127.0.0.1/audio/" + entries[0], expanded.tracks.get(0).file);
        assertEquals(entries[0], expanded.tracks.get(0).type);
        // The title of the original playlist carries over.
        assertEquals("Quran", expanded.title);
        assertSame(expanded, AudioService.playlist);
        assertEquals(LoadStatus.SAVED, Audio150950_PlaylistManager.readStatus(manager));
    }

    @Test
    public void expandingWithNoPlaylistIsAnError() {
        final int types = android.R.array.emailAddressTypes;
        // With no current playlist, expanding fails with ERROR_EXPANDING whatever the file name or
        // the save flag.
        manager.onHandleIntent(Audio150950_PlaylistManager.newExpandIntent(manager, types, types, types, types
                , "", false));
        assertEquals(Arrays.asList(ERROR), broadcasts.actions());
        assertEquals(LoadStatus.ERROR_EXPANDING, Audio150950_PlaylistManager.readStatus(manager));
    }

    @Test
    public void cancelBeforeLoadEndsItCancelled() {
        Audio150950_PlaylistManager.setCurrentPlaylist(quran());
        manager.onHandleIntent(Audio150950_PlaylistManager.newSaveIntent(manager, "list.dat"));
        // The save has already ended, so the cancel sent through onStartCommand applies to the
        // load that follows. That load is expected to end CANCELLED_LOADING and to broadcast
        // ERROR.
        manager.onStartCommand(Audio150950_PlaylistManager.newCancelIntent(manager), 0, 1);
        manager.onHandleIntent(Audio150950_PlaylistManager.newLoadIntent(manager, "list.dat"));

        assertEquals(Arrays.asList(SAVED, ERROR), broadcasts.actions());
        assertEquals(LoadStatus.CANCELLED_LOADING, Audio150950_PlaylistManager.readStatus(manager));
    }
}
