/*
 * Immutable playlist with its tracks, plus two builders. PlaylistFile reads and writes it as a
 * private binary file, and PlaylistExpander builds it from parallel string arrays. Both builders
 * leave their playlist null unless they finish, and each has a volatile state that the worker and
 * the main thread both touch. To load, read a file with the no-argument PlaylistFile and pass it
 * to Playlist(PlaylistFile, Context); to save, wrap a playlist in PlaylistFile(Playlist) and call
 * write.
 */
package com.calmera.mp3.alquran.offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of audio tracks, read from and written to the app's private files by PlaylistFile and
 * built from string-array resources by PlaylistExpander.
 */
public class Playlist {

    public final String id;
    public final String source;
    public final String baseUrl;
    public final String comment;
    public final String description;
    public final String title;
    public final List<Track> tracks;

    Playlist(String id, String source, String baseUrl, String comment, String description
            , String title, List<Track> tracks) {
        this.id = id;
        this.source = source;
        this.baseUrl = baseUrl;
        this.comment = comment;
        this.description = description;
        this.title = title;
        // The list is wrapped, not copied, so whoever built it must not change it afterwards or
        // the playlist changes too.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Builds the playlist that file has just read.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Precondition: file.read completed. After a cancelled or failed read, file.playlist is
        // null and this throws NullPointerException.
        this(file.playlist.id, file.playlist.source, file.playlist.baseUrl, file.playlist.comment
                , file.playlist.description, file.playlist.title, file.playlist.tracks);
    }

    /**
     * Any field may be null; writeString records that with a flag, so null survives a save and
     * load.
     */
    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * A playlist's file: PlaylistFile() reads one, PlaylistFile(Playlist) writes one.
     */
    public static final class PlaylistFile {

        /**
         * READING is set by the reading constructor, and COMPLETED or ERROR by read. The class
         * itself never sets WRITING or CANCELLED.
         */
        public enum FileState { READING, WRITING, COMPLETED, CANCELLED, ERROR }

        /**
         * Set by the manager's main-thread callbacks while read or write runs on its worker thread.
         */
        public volatile FileState fileState;

        /** When the file was written, in wall-clock milliseconds. */
        public long dateMillis;

        /**
         * Null until read completes for a file being read; given by the constructor for one being
         * written.
         */
        private Playlist playlist;

        public PlaylistFile() {
            fileState = FileState.READING;
        }

        public PlaylistFile(Playlist playlist) {
            // fileState stays null here, since nothing in this class sets it for a write.
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return fileState == FileState.CANCELLED;
        }

        /**
         * Writes the whole playlist, dated now.
         */
        public void write(DataOutputStream out) throws IOException {
            // Set before writing, so the stored date and this field agree; it marks when the write
            // began.
            dateMillis = System.currentTimeMillis();
            out.writeLong(dateMillis);
            // Each string is a presence flag followed by UTF text, and the order must match read
            // exactly.
            writeString(out, playlist.id);
            writeString(out, playlist.source);
            writeString(out, playlist.baseUrl);
            writeString(out, playlist.comment);
            writeString(out, playlist.description);
            writeString(out, playlist.title);
            // The count comes first so read knows how many four-string groups follow.
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.type);
            }
        }

        /**
         * Reads what write() wrote from the app's private file. A missing file throws
         * FileNotFoundException; a damaged one an IOException, leaving the state ERROR. A cancel
         * stops the read with the state CANCELLED.
         */
        public void read(Context context, String filename) throws IOException {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                // The header fields are read before any cancel check, so a cancel is noticed only
                // between tracks.
                dateMillis = in.readLong();
                final String id = readString(in);
                final String source = readString(in);
                final String baseUrl = readString(in);
                final String comment = readString(in);
                final String description = readString(in);
                final String title = readString(in);
                final int count = in.readInt();
                final List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        // Returns without throwing, leaving playlist null and fileState CANCELLED
                        // as the caller set it; the stream still closes.
                        return;
                    }
                    // Java evaluates arguments left to right, so the four reads land in file,
                    // title, description, type order, as write wrote them.
                    tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                playlist = new Playlist(id, source, baseUrl, comment, description, title, tracks);
                fileState = FileState.COMPLETED;
            } catch (IOException e) {
                fileState = FileState.ERROR;
                throw e;
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // Example: null is stored as one false byte; "ab" as a true byte, a two-byte length 2,
            // then a and b.
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // A false flag means no text follows, so the next read starts at the next field.
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist from string arrays of track files, titles, descriptions and types; a
     * relative file name is joined to baseUrl.
     */
    public static final class PlaylistExpander {

        /**
         * PREPARING until make starts, MAKING while it runs, FINISHED afterwards, whether or not
         * it was cancelled.
         */
        public enum ExpanderState { PREPARING, MAKING, FINISHED }

        public final String id;
        public final String source;
        /**
         * baseUrl, comment, description and title must be set before make, which copies them into
         * the playlist.
         */
        public String baseUrl;
        public String comment;
        public String description;
        public String title;

        public volatile ExpanderState state = ExpanderState.PREPARING;
        /**
         * Volatile so cancel from another thread stops make's loop at its next track.
         */
        private volatile boolean cancelled;
        private Playlist playlist;

        public PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Makes one track per entry of the arrays, stopping with no playlist when cancelled.
         */
        public PlaylistExpander make(String[] files, String[] titles, String[] descriptions
                , String[] trackTypes) {
            state = ExpanderState.MAKING;
            final List<Track> tracks = new ArrayList<>();
            // Precondition: titles, descriptions and trackTypes have at least files.length
            // entries, or ArrayIndexOutOfBoundsException is thrown; extra entries are ignored.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                tracks.add(new Track(resolve(files[i]), titles[i], descriptions[i], trackTypes[i]));
            }
            // Read again after the loop, so a cancel that arrives after the last track still drops
            // the list.
            if (!cancelled) {
                playlist = new Playlist(id, source, baseUrl, comment, description, title, tracks);
            }
            // Set even after a cancel, so callers test getPlaylist for null to tell the two cases
            // apart.
            state = ExpanderState.FINISHED;
            return this;
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        private String resolve(String file) {
            // A file is left as it is when there is no base or it already has a scheme. Example:
            // base "a" and file "b.mp3" give "a/b.mp3", and base "a/" gives the same. A null file
            // throws NullPointerException unless the base is null or empty.
            if ((baseUrl == null) || baseUrl.isEmpty() || file.contains("://")) {
                return file;
            }
            return baseUrl.endsWith("/") ? baseUrl + file : baseUrl + "/" + file;
        }
    }
}
