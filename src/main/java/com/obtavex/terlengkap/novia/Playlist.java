/*
 * Holds a playlist and the two tasks that produce one. PlaylistLoader writes a playlist as a
 * line-based text file with save and reads it back with open and then load. PlaylistExpander fills
 * a new playlist from parallel arrays with addTracks and then build. Both tasks share Task's
 * state, which moves from PENDING to RUNNING to DONE or FAILED, and which another thread may
 * switch to CANCELLED. advance never leaves CANCELLED, and the tasks check for it between steps
 * and return null once it is set.
 */
package com.obtavex.terlengkap.novia;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, how it plays and its tracks. {@link PlaylistLoader} saves one to
 * the app's private files and loads it back; {@link PlaylistExpander} builds one from track
 * arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    public int repeatMode;
    public boolean shuffle;
    public int sortOrder;
    public int position;
    /**
     * Both builders pass the list's size at the time of adding as each AudioItem's first argument,
     * so that value matches the track's position: 0, 1, 2 and on.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The state of a loader or expander. Another thread may set it to CANCELLED at any time; the
     * work then stops and returns nothing.
     */
    static class Task {
        /**
         * volatile so that a cancel set from another thread is seen by the loops that poll it
         * between tracks.
         */
        public volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistLoader.State.FAILED;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        /** Moves on to the next state unless cancelled. */
        void advance(PlaylistLoader.State next) {
            // RUNNING or DONE can't undo a cancel. FAILED is assigned directly instead, so it
            // replaces even CANCELLED.
            if (!isCancelled()) {
                state = next;
            }
        }
    }

    /**
     * Saves a playlist as text: the time it was saved, the id, the name, the play settings, then
     * a line per track with its URL, title, description and track type, separated by tabs.
     */
    public static class PlaylistLoader extends Task {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** When the opened file was saved. */
        public long timestamp;
        /**
         * The playlist to save. It is null when the loader was built with the no-argument
         * constructor, which serves open and load.
         */
        private Playlist playlist;
        /**
         * The opened file's lines, kept from open until load.
         */
        private List<String> lines;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the saved file and its header; a missing file throws FileNotFoundException.
         */
        public void open(Context context, String filename) throws IOException {
            // A cancel before this call makes open return without reading, leaving lines null.
            advance(State.RUNNING);
            if (isCancelled()) {
                return;
            }
            // openFileInput reads from the app's private files, the same place that save writes to
            // with MODE_PRIVATE.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                lines = new ArrayList<>();
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
                // The first line must be the save time in milliseconds. An empty file or a line
                // that isn't a number throws, and the handler turns that into FAILED and
                // "filename: not a playlist".
                timestamp = Long.parseLong(lines.get(0));
            } catch (IOException | RuntimeException e) {
                // Assigned directly rather than through advance, so the failure shows even after a
                // cancel.
                state = State.FAILED;
                // IOExceptions, including FileNotFoundException for a missing file, pass through
                // unchanged; only runtime errors are wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(filename + ": not a playlist", e);
            }
        }

        /**
         * The playlist of the opened file; null when cancelled.
         */
        public Playlist load(Context context) throws IOException {
            try {
                Playlist loaded = new Playlist(lines.get(1), lines.get(2));
                // Four settings separated by tabs, in save's order: 2, true, 1 and 5 give
                // repeatMode 2, shuffle true, sortOrder 1 and position 5. parseBoolean takes
                // anything but "true", in any case, as false. A bad number or fewer than four
                // fields throws.
                String[] settings = lines.get(3).split("\t");
                loaded.repeatMode = Integer.parseInt(settings[0]);
                loaded.shuffle = Boolean.parseBoolean(settings[1]);
                loaded.sortOrder = Integer.parseInt(settings[2]);
                loaded.position = Integer.parseInt(settings[3]);
                // Checked before each track, so a cancelled load stops within one line and returns
                // null.
                for (String line : lines.subList(4, lines.size())) {
                    if (isCancelled()) {
                        return null;
                    }
                    // The -1 limit keeps trailing empty fields. A track with an empty description
                    // and type splits into four fields instead of two, so track[3] doesn't throw.
                    String[] track = line.split("\t", -1);
                    loaded.tracks.add(new AudioItem(loaded.tracks.size(), track[0], track[1], track[2], track[3]));
                }
                // A cancel that arrives after the last track still yields null, because advance
                // leaves CANCELLED in place and the next line checks for it.
                advance(State.DONE);
                return isCancelled() ? null : loaded;
            } catch (RuntimeException e) {
                state = State.FAILED;
                // Wraps the number-format and index errors that a malformed file causes.
                throw new IOException("not a playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            advance(State.RUNNING);
            // MODE_PRIVATE replaces any earlier file of that name. The header is the save time,
            // id, name and settings, in the layout that open and load read back.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(System.currentTimeMillis() + "\n" + playlist.id + "\n" + playlist.name + "\n"
                        + playlist.repeatMode + "\t" + playlist.shuffle + "\t" + playlist.sortOrder + "\t" + playlist.position + "\n");
                for (AudioItem track : playlist.tracks) {
                    // One line per track, with its four fields in the order load splits them. A
                    // field must hold no tab or line break to load back the same.
                    writer.write(track.url + "\t" + track.title + "\t" + track.description + "\t" + track.trackType + "\n");
                }
                // DONE is set before the writer closes; an error while closing still reaches the
                // catch and turns the state to FAILED.
                advance(State.DONE);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist with the given id and name from parallel arrays of track files, titles,
     * descriptions and types, taking over the play settings set on it.
     */
    public static class PlaylistExpander extends Task {
        /**
         * build copies these onto the playlist, so they may be set any time before build is
         * called.
         */
        public int repeatMode;
        public boolean shuffle;
        public int sortOrder;
        public int position;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds a track per index of the arrays; arrays of different lengths fail the expansion.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each call appends, and a second call continues the numbering: after three tracks,
            // the next two get 3 and 4.
            advance(PlaylistLoader.State.RUNNING);
            // With 3 files but 2 titles, nothing is added and build returns null.
            if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
                state = PlaylistLoader.State.FAILED;
                return this;
            }
            // A cancel stops the loop between tracks. The partial list is never returned, because
            // build checks for the cancel first.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(playlist.tracks.size(), files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The new playlist; null when cancelled or when the arrays didn't line up.
         */
        public Playlist build() {
            // A failure in addTracks, or a cancel before this call, means no playlist is returned.
            if (isCancelled() || isFailed()) {
                return null;
            }
            playlist.repeatMode = repeatMode;
            playlist.shuffle = shuffle;
            playlist.sortOrder = sortOrder;
            playlist.position = position;
            advance(PlaylistLoader.State.DONE);
            return playlist;
        }
    }
}
