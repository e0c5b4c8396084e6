/*
 * Holds the latest playlist the manager delivered, loaded or expanded alike; both callbacks
 * replace it, and the field is volatile for readers on other threads.
 */
package com.calmera.mp3.alquran.offline;

/**
 * The player side's entry point for playlists. Audio150950_PlaylistManager hands it each playlist
 * it loads or expands, and the latest one is kept here for playback.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist list) {
        playlist = list;
    }

    static void onPlaylistExpanded(Playlist list) {
        playlist = list;
    }
}
