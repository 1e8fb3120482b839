/*
 * Holds one named cache's entries in an access-ordered LinkedHashMap capped at a size given at
 * construction. When a put takes it over the cap, the least recently used entry is evicted; if
 * that entry was downloaded, its local file is deleted and the delete listener is told. read and
 * write convert the map to and from its tab-separated file. Setters go through obtain, which
 * creates missing entries, while the get methods fall back to CacheItem.empty(), so an absent key
 * reads as blank, not downloaded and READY. update and merge hold the lock only for the map work
 * and call listeners outside it.
 */
package com.dorlador;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one named audio cache, by URL, at most a given number of them; the least
 * recently used entry goes first.
 *
 * Its file, in the app's files folder under the cache's name, holds one line per entry:
 * key, path, downloaded flag and state, separated by tabs.
 */
public class AudioCacheMap
{
    public interface EntryDeleteListener
    {
        void onDelete(String filename, String fullPath, boolean success);
    }

    /**
     * With a cap of 0, any entry put into it is evicted right after insertion.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set by the owner after construction. update calls it only when an item's state actually
     * changes, and never while holding the map's lock.
     */
    public volatile CacheManager.StatusListener statusListener;

    public volatile EntryDeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, EntryDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // Passing true makes iteration follow access order: each get or put of a key moves it to
        // the end, so the eldest entry is the least recently used. removeEldestEntry runs after
        // every put. For example, with a cap of 2 and entries A and B, putting C makes the size 3,
        // which is more than 2, so A is passed to removed and dropped.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                removed(eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Read the named cache from the app's files folder.
     *
     * @throws java.io.FileNotFoundException if there is no such file.
     */
    public static AudioCacheMap read(Context context, String name) throws IOException
    {
        // The cap comes from AudioCacheService.defaultCacheSize(), not from the file. If the file
        // has more lines than the cap, the earlier entries are evicted through removed as later
        // lines are put.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(context.openFileInput(name), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit -1 keeps trailing empty fields, so a line with an empty path still
                // splits into four: "u\t\tfalse\tREADY" gives u, an empty string, false and READY.
                String[] fields = line.split("\t", -1);
                if (fields.length != 4) {
                    throw new IOException("Malformed line in " + name + ": " + line);
                }
                CacheItem item = new CacheItem(fields[0]);
                item.path = fields[1];
                item.name = AudioCacheService.getFileName(fields[1]);
                // parseBoolean gives true only for "true" in any case; any other text reads as
                // false rather than failing.
                item.downloaded = Boolean.parseBoolean(fields[2]);
                try {
                    // valueOf needs the exact constant name that write produces with name(); any
                    // other text, including lower case, throws IllegalArgumentException.
                    item.state = CacheItem.DownloadState.valueOf(fields[3]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown state in " + name + ": " + line);
                }
                // progress is not stored in the file, so it reads back as 0.
                map.items.put(item.key, item);
            }
        }
        return map;
    }

    /**
     * Write this cache to the app's files folder under the given name.
     */
    public synchronized void write(Context context, String name) throws IOException
    {
        // MODE_PRIVATE replaces any existing file, so the file mirrors the map as it is at the
        // moment of writing.
        try (Writer writer = new OutputStreamWriter(
            context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8")) {
            // Iterating values() does not count as access, so entries are written from least to
            // most recently used, and read restores that order by putting the lines in sequence.
            for (CacheItem item : items.values()) {
                writer.write(item.key + "\t" + item.path + "\t" + item.downloaded + "\t"
                    + item.state.name() + "\n");
            }
        }
    }

    private void removed(CacheItem item)
    {
        // Only a downloaded entry with a path owns a file to delete; any other entry is dropped
        // without touching the disk.
        if (item.downloaded && (item.path.length() > 0)) {
            boolean success = new File(item.path).delete();
            // The volatile field is read once into a local, so the null check and the call see the
            // same listener.
            EntryDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(item.name, item.path, success);
            }
        }
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            // Adding a key can evict the least recently used entry. With a cap of 0, as in EMPTY,
            // the new item itself is removed at once, and the caller's changes go to an item that
            // is no longer in the map.
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key)
    {
        // A successful get moves the key to the most recently used end, so just reading a key
        // keeps it from eviction; hasItem's containsKey does not.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.DownloadState getState(String key)
    {
        return getItem(key).state;
    }

    /**
     * Not synchronized itself, because update takes the lock; the progress of -1 leaves the stored
     * progress unchanged.
     */
    public void setState(String key, CacheItem.DownloadState state)
    {
        update(key, -1, state);
    }

    public synchronized boolean isDownloaded(String key)
    {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        obtain(key).downloaded = downloaded;
    }

    public synchronized String getPath(String key)
    {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path)
    {
        CacheItem item = obtain(key);
        item.path = path;
        // name is kept in step with path whenever path is set, here and in read.
        item.name = AudioCacheService.getFileName(path);
    }

    public synchronized String getName(String key)
    {
        return getItem(key).name;
    }

    public synchronized void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    /**
     * Set the progress (unless negative) and the state of an item; the status listener is told
     * when the state changes.
     */
    public void update(String key, int progress, CacheItem.DownloadState state)
    {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (progress >= 0) {
                item.progress = progress;
            }
            // The states are compared before the new one is assigned, so setting the same state
            // twice tells the listener only once.
            changed = (item.state != state);
            item.state = state;
        }
        CacheManager.StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Bring the other map's entries into this one, replacing entries of the same key.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> entries;
        synchronized (other) {
            // The other map's entries are copied under its lock and then added under this map's
            // lock, so the two locks are never held together and merges in opposite directions
            // cannot deadlock.
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll moves existing keys to the most recent end and may evict this map's older
            // entries, deleting their downloaded files through removed. The CacheItem objects end
            // up shared with the other map, not copied.
            items.putAll(entries);
        }
    }

    /**
     * The folder downloads go to.
     */
    public String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            .getAbsolutePath();
    }

    /**
     * A path in the download folder named after the URL's file name, that no other entry uses.
     */
    public synchronized String createPath(String key)
    {
        // When the URL has no last segment, or it is empty, the name "audio" is used.
        String name = Uri.parse(key).getLastPathSegment();
        if ((name == null) || (name.length() <= 0)) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // Because dot must be greater than 0, a leading dot stays in the base: ".mp3" has no
        // extension, while "song.mp3" splits into "song" and ".mp3".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";

        String path = new File(getDirectory(), name).getPath();
        // Numbering starts at 1 and goes up until no other key holds the path. If song.mp3 and
        // song-1.mp3 are taken, the result is song-2.mp3. The entry's own key is skipped, so its
        // current path counts as free.
        for (int n = 1; isTaken(path, key); n++) {
            path = new File(getDirectory(), base + "-" + n + extension).getPath();
        }
        return path;
    }

    /**
     * The caller must hold the lock, as createPath does, because this iterates the map.
     */
    private boolean isTaken(String path, String key)
    {
        for (CacheItem item : items.values()) {
            if (! item.key.equals(key) && path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }
}
