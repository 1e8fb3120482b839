/*
 * Exercises AudioCacheService under Robolectric through its public calls, its start commands and a
 * bound client, checking the cache files it keeps in app-private storage and the broadcasts it
 * sends. Each test takes the service from the AndroidHost rule in setUp, subscribes to the
 * broadcasts it expects before starting the work, then polls with host.await for the asynchronous
 * result. A cache file holds one tab-separated line per entry: key, file path, a true/false flag
 * and a state. writeCache writes such files to set up a load and readCache reads them back after a
 * save. downloadedFile places a real file in the cache directory for entries to point at, so
 * deletes can be seen removing it.
 */
package com.dorlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of every action, broadcast and extra name used in these tests; FileDownloaderTest
     * imports it as well.
     */
    static final String P = "com.exampleuser_kopidangdutviral2020.";
    /**
     * Extra naming the cache, both on LOADED and SAVED broadcasts and on a LOAD_CACHE command.
     */
    static final String FILENAME = P + "extra.FILENAME";

    /**
     * Supplies host.app, host.service, host.broadcasts, host.run and host.await, which every test
     * below relies on.
     */
    @Rule
    public final AndroidHost host = new AndroidHost();

    AudioCacheService service;

    @Before
    public void setUp() {
        service = host.service(AudioCacheService.class);
    }

    /**
     * Writes the text as a named file in the app's private files directory; selectCache("first")
     * loading such a file shows this is where a cache of that name is read from.
     */
    void writeCache(String name, String text) throws IOException {
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Reads a cache file back by name after a save, decoded as UTF-8 to match writeCache.
     */
    String readCache(String name) throws IOException {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(name).toPath()), "UTF-8");
    }

    /**
     * Creates a one-byte file under getCacheDirectory(), making parent directories first, so a
     * cache line can name a file that exists; later checks only look at whether it is still there.
     */
    File downloadedFile(String name) throws IOException {
        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }

    @Test
    public void selectCacheLoadsTheNamedFileAndSavesTheOneBefore() throws IOException {
        File track = downloadedFile("a.wav");
        // One entry: key, path of the real file, flag true and state DOWNLOADED, tab-separated and
        // ending in a newline.
        writeCache("first", "http://h/a.wav\t" + track + "\ttrue\tDOWNLOADED\n");
        // Subscribed before selectCache, so a broadcast sent during the load is not missed.
        List<Intent> loaded = host.broadcasts(P + "AudioCache.broadcast.LOADED");
        List<Intent> saved = host.broadcasts(P + "AudioCache.broadcast.SAVED");

        service.selectCache("first");
        host.await(() -> loaded.size() == 1);
        assertEquals("first", loaded.get(0).getStringExtra(FILENAME));
        // The entry read from the file answers isDownloaded, getItemPath and getItemName.
        assertTrue(service.isDownloaded("http://h/a.wav"));
        assertEquals(track.getPath(), service.getItemPath("http://h/a.wav"));
        assertEquals("a.wav", service.getItemName("http://h/a.wav"));

        // The added QUEUED entry must show up in the saved file, which proves that selecting
        // "second" first writes out "first".
        service.setItemState("http://h/b.wav", CacheItem.DownloadState.QUEUED);
        service.selectCache("second");
        host.await(() -> saved.size() == 1);
        assertEquals("first", saved.get(0).getStringExtra(FILENAME));
        assertTrue(readCache("first").contains("http://h/b.wav\t"));
        // After the switch, the in-memory entries are those of "second", which has no file, so
        // a.wav is absent.
        assertFalse(service.hasItem("http://h/a.wav"));
    }

    @Test
    public void saveAndLoadCommandsWriteAndReadTheCurrentCache() throws Exception {
        // Errors, saves and loads are kept in separate lists so that each count can be awaited on
        // its own.
        List<Intent> errors = host.broadcasts(P + "AudioCache.broadcast.ERROR");
        List<Intent> saved = host.broadcasts(P + "AudioCache.broadcast.SAVED");
        List<Intent> loaded = host.broadcasts(P + "AudioCache.broadcast.LOADED");
        // A cache without a file yet: its load reports an error.
        service.selectCache("commands");
        host.await(() -> errors.size() == 1);

        service.setItemState("http://h/a.wav", CacheItem.DownloadState.QUEUED);
        // This SAVE_CACHE carries no name, so it saves whichever cache is selected, here
        // "commands".
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE")
            .setClass(host.app, AudioCacheService.class));
        host.await(() -> saved.size() == 1);
        assertTrue(readCache("commands").contains("http://h/a.wav\t"));

        // Nothing changed since: ONLY_IF_CHANGED starts no save.
        Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE")
            .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertNull(shadowOf(host.app).getNextStartedService());
        // Sleeping 2 ms keeps the time of the READY change apart from that of the last save, so
        // ONLY_IF_CHANGED counts it as newer and saves a second time.
        Thread.sleep(2);
        service.setItemState("http://h/a.wav", CacheItem.DownloadState.READY);
        service.onStartCommand(onlyIfChanged, 0, 2);
        host.await(() -> saved.size() == 2);

        // Appends to the file on disk a READY entry with an empty path and flag false; LOAD_CACHE
        // without FILENAME rereads the selected cache, so c.wav appears.
        writeCache("commands", readCache("commands") + "http://h/c.wav\t\tfalse\tREADY\n");
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 3);
        host.await(() -> loaded.size() == 1);
        assertTrue(service.hasItem("http://h/c.wav"));
    }

    @Test
    public void loadAndMergeTakesInTheOldCacheAndDeletesItsFile() throws IOException {
        // loadAndMerge adds the entries of another cache file to the current ones and then deletes
        // that file.
        File track = downloadedFile("old.wav");
        writeCache("old", "http://h/old.wav\t" + track + "\ttrue\tDOWNLOADED\n");
        List<Intent> loaded = host.broadcasts(P + "AudioCache.broadcast.LOADED");
        service.selectCache("current");
        service.setItemState("http://h/new.wav", CacheItem.DownloadState.QUEUED);
        // Lets the load started by selectCache("current") finish before the merge begins.
        host.run();
        service.loadAndMerge("old");
        // One condition waits for both the LOADED broadcast and the removal of the file "old".
        host.await(() -> loaded.size() == 1 && ! host.app.getFileStreamPath("old").exists());

        assertEquals("old", loaded.get(0).getStringExtra(FILENAME));
        assertTrue(service.isDownloaded("http://h/old.wav"));
        // Merged entries sit beside the existing ones: old.wav comes from the file and new.wav was
        // added before the merge.
        assertTrue(service.hasItem("http://h/new.wav"));
        // Remembered as gone: a second call starts no load.
        service.loadAndMerge("old");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void deleteItemDeletesTheFileAndAnEntryPushedOutDeletesItsFile() throws IOException {
        // Two downloaded entries: the second is deleted by a call, and the first is later pushed
        // out by the size limit.
        File first = downloadedFile("first.wav");
        File second = downloadedFile("second.wav");
        writeCache("deletes", "http://h/first.wav\t" + first + "\ttrue\tDOWNLOADED\n"
            + "http://h/second.wav\t" + second + "\ttrue\tDOWNLOADED\n");
        List<Intent> loaded = host.broadcasts(P + "AudioCache.broadcast.LOADED");
        List<Intent> deleted = host.broadcasts(P + "AudioCache.broadcast.DELETED");
        service.selectCache("deletes");
        host.await(() -> loaded.size() == 1);

        // deleteItem returns true for an existing entry, its DELETED broadcast gives the file in
        // TO_PATH, and the file is removed; a second call on the same key returns false.
        assertTrue(service.deleteItem("http://h/second.wav"));
        host.await(() -> deleted.size() == 1);
        assertEquals(second.getPath(), deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(second.exists());
        assertFalse(service.isDownloaded("http://h/second.wav"));
        assertFalse(service.deleteItem("http://h/second.wav"));

        // The least recently used entry goes once the cache holds more than its size.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            // After the delete only first remains, so adding defaultCacheSize() entries gives one
            // more than the size (with a size of 10, 11 entries), and first, as the least recently
            // used, is dropped with its file.
            service.setItemState("http://h/" + i + ".wav", CacheItem.DownloadState.QUEUED);
        }
        host.await(() -> deleted.size() == 2);
        // Index 1 is the broadcast of the eviction, which comes after the explicit delete.
        assertEquals(first.getPath(), deleted.get(1).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(first.exists());
        assertFalse(service.hasItem("http://h/first.wav"));
    }

    @Test
    public void aBoundClientQueriesAndSetsItemsOfTheCurrentCache() {
        host.bindCacheService();
        // One-element array, so that the connection callback can store the bound manager for the
        // assertion.
        final CacheManager[] bound = new CacheManager[1];
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be a ServiceBinder whose getService returns the very instance
                // obtained in setUp.
                bound[0] = ((ServiceBinder<CacheManager>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the pending bind, so onServiceConnected has been called before the check.
        host.run();
        assertSame(service, bound[0]);

        List<Intent> changes = host.broadcasts(P + "AudioCache.broadcast.STATUS_CHANGE");
        String key = "http://h/track.wav";
        assertFalse(service.hasItem(key));
        // An unknown key gives a placeholder item with an empty key, not null.
        assertEquals("", service.getItem(key).key);
        // These four updates on one key send a single STATUS_CHANGE carrying DOWNLOADING; progress
        // ends at the later value, 20.
        service.updateItem(key, 10, CacheItem.DownloadState.DOWNLOADING);
        service.setItemProgress(key, 20);
        service.setItemState(key, CacheItem.DownloadState.DOWNLOADING);
        service.setItemFlag(key, true);
        host.run();

        assertEquals(1, changes.size());
        assertEquals(key, changes.get(0).getStringExtra(P + "extra.FILE"));
        assertEquals("DOWNLOADING", changes.get(0).getStringExtra(P + "extra.STATUS"));
        assertEquals(20, service.getItem(key).progress);
        // isDownloaded follows the flag set by setItemFlag, even though the state is still
        // DOWNLOADING.
        assertTrue(service.isDownloaded(key));
        assertTrue(service.getCacheDirectory().endsWith("Music"));
    }

    @Test
    public void missingOrUnreadableFilesAndEmptyNamesEndInErrorsOrNothing() throws IOException {
        // Empty names: neither selecting "" nor a LOAD_CACHE with an empty FILENAME queues a
        // service start.
        service.selectCache("");
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
            .putExtra(FILENAME, ""), 0, 1);
        assertNull(shadowOf(host.app).getNextStartedService());

        List<Intent> errors = host.broadcasts(P + "AudioCache.broadcast.ERROR");
        // A line that does not parse as an entry makes the load send exactly one ERROR.
        writeCache("broken", "not a cache line\n");
        service.selectCache("broken");
        host.await(() -> errors.size() == 1);

        // A merge of a missing cache reports nothing; the name is remembered as gone.
        service.loadAndMerge("missing");
        // The remembered name is stored in the AudioCacheService preferences as notfound_ plus the
        // cache name, here notfound_missing, and no ERROR is added for it.
        host.await(() -> host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
            .getBoolean("notfound_missing", false));
        assertEquals(1, errors.size());
    }
}
