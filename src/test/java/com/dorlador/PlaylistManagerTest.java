/*
 * Runs the same playlist jobs against two playlist manager services. Each manager is found by
 * class name, its static methods are called by reflection, and its start intents are built from
 * its action prefix. Each parameter row gives the class name, the prefix of its extras and whether
 * expansion copies the description. setUp resolves the class, replaces the name with the action
 * prefix, subscribes to the five result broadcasts and clears the static current playlist. All
 * results arrive in one list, and await(n) waits for the n-th one and returns it. The tests cover
 * save and load, stale, missing and unnamed loads, expansion from resource arrays, cancelling
 * queued work, and the status checks read from preferences.
 */
package com.dorlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each job runs through both playlist managers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Each row holds the class name, the extra prefix and expandCopiesDescription; the name also
     * labels each test run.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1601828034_eb0c855378_PlaylistManager",
                "com.appauthor_kopidangdutviral2020.PlaylistManager.extra.", true},
            {"Audioplayer_1601828040_d84afc9292_PlaylistManager",
                "com.sampleuser_kopidangdutviral2020.PlaylistManager.extra.", false},
        });
    }

    @Rule
    public final AndroidHost host = new AndroidHost();

    /**
     * Prefix of the extra names, which differs from the action prefix.
     */
    final String extra;

    /**
     * The 1601828034 manager carries description, cover art, author and category over to an
     * expanded playlist, the 1601828040 one the times, checksum and metadata.
     */
    final boolean expandCopiesDescription;

    Class<? extends Service> managerClass;

    /**
     * Holds the class name from the constructor until setUp replaces it with the prefix returned
     * by getActionPrefix.
     */
    String action;

    /**
     * All five result broadcasts, kept in one list in arrival order.
     */
    List<Intent> results;

    public PlaylistManagerTest(String manager, String extra, boolean expandCopiesDescription) {
        this.extra = extra;
        this.expandCopiesDescription = expandCopiesDescription;
        this.action = manager;
    }

    @Before
    public void setUp() throws Exception {
        // The class name is resolved inside com.dorlador and must be a Service.
        managerClass = Class.forName("com.dorlador." + action).asSubclass(Service.class);
        action = (String) call("getActionPrefix");
        results = host.broadcasts(action + "broadcast.ERROR", action + "broadcast.PLAYLIST_LOADED",
            action + "broadcast.PLAYLIST_NOT_LOADED", action + "broadcast.PLAYLIST_SAVED",
            action + "broadcast.PLAYLIST_EXPANDED");
        // Clears the manager's current playlist before each test; call invokes it with no
        // instance, so this is static state.
        call("setCurrentPlaylist", (Object) null);
    }

    /**
     * Makes the first declared method with this name accessible and invokes it as a static call;
     * overloads are not told apart, and a name with no match throws NoSuchMethodException.
     */
    Object call(String name, Object... args) throws Exception {
        for (Method method : managerClass.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Builds an explicit intent for the action under the prefix, with FILENAME set; the filename
     * may be empty.
     */
    Intent intent(String command, String filename) {
        return new Intent(action + "action." + command).setClass(host.app, managerClass)
            .putExtra(extra + "FILENAME", filename);
    }

    void send(String command, String filename) {
        host.app.startService(intent(command, filename));
    }

    /**
     * Waits until at least count results have arrived and returns the count-th; counting starts at
     * 1, so await(1) is the first result.
     */
    Intent await(int count) {
        host.await(() -> results.size() >= count);
        return results.get(count - 1);
    }

    /**
     * Two tracks, plus a description, author, created time and checksum, so the tests can see
     * which fields survive a save, a load or an expansion.
     */
    static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("saved", "Saved list");
        builder.description = "Two tones";
        builder.author = "Tester";
        builder.createdTime = 1000;
        builder.checksum = "abc";
        return builder.addTracks(new String[] {"http://h/a.wav", "http://h/b.wav"},
            new String[] {"A", "B"}, new String[] {"first", "second"},
            new String[] {"audio/wav", "audio/wav"}).build();
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadReadsItBack() throws Exception {
        Playlist saved = playlist();
        call("setCurrentPlaylist", saved);
        send("SAVE", "list");
        assertEquals(action + "broadcast.PLAYLIST_SAVED", await(1).getAction());
        String text = new String(Files.readAllBytes(host.app.getFileStreamPath("list").toPath()));
        // The saved text holds the title and one tab-separated line per track: URL, title,
        // description.
        assertTrue(text.contains("Saved list") && text.contains("http://h/b.wav\tB\tsecond"));

        // Clearing first makes sure the load, and not the earlier setCurrentPlaylist, supplies the
        // current playlist.
        call("setCurrentPlaylist", (Object) null);
        host.app.startService((Intent) call("createLoadIntent", host.app, "list"));
        Intent loaded = await(2);
        assertEquals(action + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("saved", loaded.getStringExtra(extra + "PLAYLIST_ID"));
        Playlist current = (Playlist) call("getCurrentPlaylist");
        assertEquals("Saved list", current.title);
        assertEquals("Tester", current.author);
        assertEquals(1000, current.createdTime);
        assertEquals(2, current.tracks.size());
        assertEquals("http://h/b.wav", current.tracks.get(1).url);
        assertEquals("B", current.tracks.get(1).title);
        // The load also hands the very same Playlist object to AudioService.
        assertSame(current, AudioService.getPlaylist());
    }

    @Test
    public void loadRefusesStaleMissingAndUnnamedFiles() throws Exception {
        call("setCurrentPlaylist", playlist());
        send("SAVE", "old");
        await(1);
        File file = host.app.getFileStreamPath("old");
        String text = new String(Files.readAllBytes(file.toPath()));
        // Replacing the leading number of the file with 1000 makes the load judge the list older
        // than 60000 ms, so it answers PLAYLIST_NOT_LOADED with status STALE.
        Files.write(file.toPath(), text.replaceFirst("^\\d+", "1000").getBytes());

        host.app.startService(intent("LOAD", "old").putExtra(extra + "MAX_AGE_MILLISECS", 60000L));
        Intent stale = await(2);
        assertEquals(action + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(extra + "STATUS"));

        // A missing file gives NOT_FOUND under PLAYLIST_NOT_LOADED, while an empty name gives an
        // ERROR with ERROR_LOADING.
        send("LOAD", "none");
        assertEquals("NOT_FOUND", await(3).getStringExtra(extra + "STATUS"));
        send("LOAD", "");
        Intent unnamed = await(4);
        assertEquals(action + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(extra + "STATUS"));
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() throws Exception {
        Playlist source = playlist();
        call("setCurrentPlaylist", source);
        // Each resource array supplies one column of the tracks; SAVE_AFTER_EXPANDING adds a save,
        // so SAVED follows EXPANDED.
        host.app.startService(intent("EXPAND", "expanded")
            .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        assertEquals(action + "broadcast.PLAYLIST_EXPANDED", await(1).getAction());
        assertEquals(action + "broadcast.PLAYLIST_SAVED", await(2).getAction());

        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertSame(expanded, AudioService.getPlaylist());
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        // Index 2 checks that titles and URLs line up row by row.
        assertEquals(titles[2], expanded.tracks.get(2).title);
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_files)[2],
            expanded.tracks.get(2).url);
        // The id carries over in both managers; expandCopiesDescription records the rest: the
        // first row's manager keeps the description and leaves createdTime at 0, the second keeps
        // createdTime and leaves the description empty.
        assertEquals(source.id, expanded.id);
        assertEquals(expandCopiesDescription ? source.description : "", expanded.description);
        assertEquals(expandCopiesDescription ? 0 : source.createdTime, expanded.createdTime);
        assertTrue(host.app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        // No playlist is set in this test, so after setUp's null there is nothing to expand.
        send("EXPAND", "expanded");
        Intent error = await(1);
        assertEquals(action + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(extra + "STATUS"));
    }

    @Test
    public void cancelEndsTheQueuedLoadAndExpandOnceEachAndDropsTheLoadedPlaylist() throws Exception {
        Playlist current = playlist();
        call("setCurrentPlaylist", current);
        send("SAVE", "list");
        await(1);

        // Reaches the private mServiceLooper of the IntentService and pauses it, so the four
        // commands below are all queued before any of them runs.
        Service manager = host.service(managerClass);
        Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        Looper looper = (Looper) looperField.get(manager);
        shadowOf(looper).pause();
        manager.onStartCommand(
            new Intent(action + "action.LOAD").putExtra(extra + "FILENAME", "list"), 0, 10);
        manager.onStartCommand(new Intent(action + "action.EXPAND"), 0, 11);
        // CANCEL ends the queued LOAD and EXPAND once each, with CANCELLED_LOADING and
        // CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(action + "action.CANCEL"), 0, 12);
        // A load without a file name ends in its own error, after any the expand sends.
        manager.onStartCommand(new Intent(action + "action.LOAD"), 0, 13);
        // Once unpaused, the queue runs in order.
        shadowOf(looper).unPause();

        Intent cancelled = await(2);
        assertEquals(action + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(extra + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", await(3).getStringExtra(extra + "STATUS"));
        assertEquals("ERROR_LOADING", await(4).getStringExtra(extra + "STATUS"));
        // The cancelled load never replaced the playlist that was set before.
        assertSame(current, call("getCurrentPlaylist"));
    }

    @Test
    public void statusChecksReadTheStoredStatus() throws Exception {
        ContextWrapper context = host.app;
        // With no status stored, isLoading is false.
        assertFalse((Boolean) call("isLoading", context));
        // The preferences name is the action prefix without its final character.
        String prefs = action.substring(0, action.length() - 1);
        // Each stored STATUS maps onto the checks: LOADING and EXPANDING count as loading, SAVING
        // and EXPANDING as saving, only EXPANDING as expanding, and SAVED matches none of them.
        for (String status : new String[] {"LOADING", "EXPANDING", "SAVING", "SAVED"}) {
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
                .putString("STATUS", status).commit();
            assertEquals(status.equals("LOADING") || status.equals("EXPANDING"),
                call("isLoading", context));
            assertEquals(status.equals("SAVING") || status.equals("EXPANDING"),
                call("isSaving", context));
            assertEquals(status.equals("EXPANDING"), call("isExpanding", context));
        }
    }
}
