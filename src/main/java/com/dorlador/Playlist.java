package com.dorlador;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist
{
    public final String id;
    public final String title;
    public final String description;
    public final String coverArt;
    public final String author;
    public final String category;
    public final long createdTime;
    public final long modifiedTime;
    public final String checksum;
    public final String metadata;
    public final List<AudioItem> tracks;

    /**
     * The builder's tracks are copied into a new ArrayList before being wrapped, so tracks the
     * builder adds later never reach this playlist.
     */
    private Playlist(PlaylistBuilder builder)
    {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        coverArt = builder.coverArt;
        author = builder.author;
        category = builder.category;
        createdTime = builder.createdTime;
        modifiedTime = builder.modifiedTime;
        checksum = builder.checksum;
        metadata = builder.metadata;
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    /**
     * Builds a playlist; cancel() from another thread stops addTracks and build.
     */
    public static class PlaylistBuilder
    {
        /**
         * PENDING until the first start, RUNNING inside addTracks or build, PAUSED between them,
         * FINISHED after build. CANCELLED sticks, because start refuses to leave it.
         */
        private enum State { PENDING, RUNNING, PAUSED, CANCELLED, FINISHED }

        private final String id;
        private final String title;
        public String description = "";
        public String coverArt = "";
        public String author = "";
        public String category = "";
        public long createdTime;
        public long modifiedTime;
        public String checksum = "";
        public String metadata = "";
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that the addTracks loop sees a cancel() made on another thread without
         * taking the lock on each entry.
         */
        private volatile State state = State.PENDING;

        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Add one track for each entry of the four parallel arrays; the files give the URLs.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes)
        {
            // start fails only when cancelled; then nothing is added and the builder is returned
            // as it was.
            if (start()) {
                // The state is rechecked before each entry, so a cancel stops the loop partway.
                // titles, descriptions and trackTypes must be at least as long as files: with
                // three files and two titles, index 2 throws ArrayIndexOutOfBoundsException.
                for (int i = 0; (i < files.length) && (state != State.CANCELLED); i++) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                // pause changes only RUNNING, so a cancel made during the loop is kept.
                pause();
            }
            return this;
        }

        /**
         * The playlist built, or null once cancelled.
         */
        public Playlist build()
        {
            if (! start()) {
                return null;
            }
            // The copy is made outside the lock. State is then rechecked under the lock, so a
            // cancel that arrives during the copy still yields null.
            Playlist playlist = new Playlist(this);
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                // Once FINISHED is set, a later cancel() changes the state but not the playlist
                // already returned.
                state = State.FINISHED;
            }
            return playlist;
        }

        /**
         * Synchronized so that the check and the set cannot interleave with cancel(). Every state
         * other than CANCELLED, including FINISHED, becomes RUNNING.
         */
        private synchronized boolean start()
        {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        private synchronized void pause()
        {
            if (state == State.RUNNING) {
                state = State.PAUSED;
            }
        }

        /**
         * Overrides any state, so every later start, addTracks or build call is refused.
         */
        public synchronized void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        /**
         * Between addTracks and build.
         */
        public boolean isPaused()
        {
            return state == State.PAUSED;
        }
    }

    /**
     * One playlist in a file of the app's files folder: a line with the time it was stored, a
     * line for each metadata field, then one line per track with its url, title, description and
     * type separated by tabs.
     */
    public static class PlaylistFile
    {
        public enum CancelMode { NONE, CANCEL }

        private enum State { IDLE, LOADING, PAUSED, SAVING, CANCELLED, ERROR, DONE }

        /**
         * The stored time plus ten metadata lines (id, title, description, coverArt, author,
         * category, createdTime, modifiedTime, checksum, metadata). Tracks begin at index 11.
         */
        private static final int HEADER_LINES = 11;

        /**
         * Set to CANCEL from another thread to stop a read in progress.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;

        /**
         * When the file read was stored.
         */
        public long storedTimeMillis;

        private final Playlist playlist;
        private List<String> lines;
        private volatile State state = State.IDLE;

        public PlaylistFile()
        {
            this(null);
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Read the named file; it waits, paused, for readPlaylist.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        public void open(Context context, String name) throws IOException
        {
            // Each call starts a fresh line list, so reopening discards any earlier read.
            state = State.LOADING;
            lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(name), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A cancel ends the read quietly with the state CANCELLED and a partial list.
                    // Because the state is not PAUSED, readPlaylist then returns null.
                    if (stopped()) {
                        return;
                    }
                    lines.add(line);
                }
                // A file of ten lines fails here. Exactly eleven lines is valid and gives a
                // playlist with no tracks.
                if (lines.size() < HEADER_LINES) {
                    throw new IOException("Playlist file " + name + " is incomplete");
                }
                storedTimeMillis = Long.parseLong(lines.get(0));
            } catch (IOException | NumberFormatException e) {
                state = State.ERROR;
                // FileNotFoundException from openFileInput is an IOException and is rethrown as it
                // is. A bad time on the first line is wrapped, so callers only ever catch
                // IOException.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            state = State.PAUSED;
        }

        /**
         * The playlist of the file opened, or null if the read was cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException
        {
            // Proceeds only after a successful open. Before open (IDLE), after an error, or on a
            // second call (DONE), it returns null.
            if (stopped() || (state != State.PAUSED)) {
                return null;
            }
            state = State.LOADING;
            PlaylistBuilder builder = new PlaylistBuilder(lines.get(1), lines.get(2));
            builder.description = lines.get(3);
            builder.coverArt = lines.get(4);
            builder.author = lines.get(5);
            builder.category = lines.get(6);
            try {
                builder.createdTime = Long.parseLong(lines.get(7));
                builder.modifiedTime = Long.parseLong(lines.get(8));
            } catch (NumberFormatException e) {
                state = State.ERROR;
                throw new IOException(e);
            }
            builder.checksum = lines.get(9);
            builder.metadata = lines.get(10);
            // Every line after the header is a track. The list holds all lines, so no track is
            // lost when the header is skipped.
            for (String line : lines.subList(HEADER_LINES, lines.size())) {
                if (stopped()) {
                    return null;
                }
                // The -1 limit keeps trailing empty fields. "u\tt\td\t" gives four fields with an
                // empty type; without -1 it would give three and be rejected.
                String[] fields = line.split("\t", -1);
                // A title or description holding a tab gives five fields and fails here.
                if (fields.length != 4) {
                    state = State.ERROR;
                    throw new IOException("Malformed track: " + line);
                }
                builder.tracks.add(new AudioItem(fields[0], fields[1], fields[2], fields[3]));
            }
            state = State.DONE;
            // Nothing else holds this local builder, so it cannot be cancelled and build returns
            // the playlist.
            return builder.build();
        }

        /**
         * Store the playlist given to the constructor under the given name.
         */
        public void save(Context context, String name) throws IOException
        {
            // Needs the constructor that takes a playlist; the no-argument one leaves playlist
            // null.
            state = State.SAVING;
            try (Writer writer = new OutputStreamWriter(
                context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8")) {
                storedTimeMillis = System.currentTimeMillis();
                writer.write(storedTimeMillis + "\n" + playlist.id + "\n" + playlist.title + "\n"
                    + playlist.description + "\n" + playlist.coverArt + "\n" + playlist.author
                    + "\n" + playlist.category + "\n" + playlist.createdTime + "\n"
                    + playlist.modifiedTime + "\n" + playlist.checksum + "\n" + playlist.metadata
                    + "\n");
                // One line per track with fields joined by tabs. A field holding a tab or a
                // newline would not read back as the same track.
                for (AudioItem track : playlist.tracks) {
                    writer.write(track.url + "\t" + track.title + "\t" + track.description + "\t"
                        + track.trackType + "\n");
                }
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
            state = State.DONE;
        }

        /**
         * Turns a requested cancel into the CANCELLED state, which then persists until open resets
         * the state.
         */
        private boolean stopped()
        {
            if (cancelMode == CancelMode.CANCEL) {
                state = State.CANCELLED;
            }
            return state == State.CANCELLED;
        }

        public boolean isRunning()
        {
            return isLoading() || isSaving();
        }

        public boolean isPaused()
        {
            return state == State.PAUSED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Cancel asked for, and not yet seen by the read.
         */
        public boolean isCancelling()
        {
            // True between setting cancelMode and the next stopped() check made by open or
            // readPlaylist.
            return (cancelMode == CancelMode.CANCEL) && (state != State.CANCELLED);
        }

        public boolean isLoading()
        {
            return state == State.LOADING;
        }

        public boolean isSaving()
        {
            return state == State.SAVING;
        }

        public boolean hasError()
        {
            return state == State.ERROR;
        }
    }
}
