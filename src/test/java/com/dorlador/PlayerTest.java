/*
 * Runs the player activity Audioplayer_1601828040_d84afc9292 under Robolectric. The tests cover
 * playlist loading on the first and later starts, tapping a track to download and play it,
 * long-pressing for track info, the column count of the track grid, and a preference that wraps
 * its title. startWith writes a playlist file of the given URLs before launch, so a test controls
 * which tracks are listed; without it the list comes from the playlist arrays in the resources.
 * Robolectric shadows stand in for the media player, metadata lookups, dialogs and toasts, and
 * NoNetwork replaces NetworkUtils.isAvailable in one test.
 */
package com.dorlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.ref.WeakReference;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    @Rule
    public final AndroidHost host = new AndroidHost();

    /**
     * A device with no network up.
     */
    @Implements(NetworkUtils.class)
    public static class NoNetwork
    {
        /**
         * Under this shadow, every call reports that no network is up.
         */
        @Implementation
        public static boolean isAvailable() {
            return false;
        }
    }

    /**
     * Start with a stored playlist of these tracks.
     */
    Audioplayer_1601828040_d84afc9292 startWith(String... urls) throws Exception {
        // Each track gets "Track i" as its title, description and type alike.
        String[] titles = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Track " + i;
        }
        // Saved under the activity's PLAYLIST_FILE name before launch, so the activity loads this
        // list instead of expanding the one in the resources.
        new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("test", "Test")
            .addTracks(urls, titles, titles, titles).build())
            .save(host.app, Audioplayer_1601828040_d84afc9292.PLAYLIST_FILE);
        return host.launch();
    }

    @Test
    public void theFirstStartExpandsAndSavesThePlaylistTheNextLoadsIt() {
        // The broadcast names are built from the manager's action prefix.
        String prefix = Audioplayer_1601828040_d84afc9292_PlaylistManager.getActionPrefix();
        List<Intent> loaded = host.broadcasts(prefix + "broadcast.PLAYLIST_LOADED");
        List<Intent> expanded = host.broadcasts(prefix + "broadcast.PLAYLIST_EXPANDED");
        Audioplayer_1601828040_d84afc9292 activity = host.launch();
        String[] shipped = activity.getResources().getStringArray(R.array.playlist_titles);
        // A first launch with no playlist file shows the titles of R.array.playlist_titles,
        // expands the playlist once and then writes the file "playlist".
        assertEquals(java.util.Arrays.asList(shipped), AndroidHost.titles(activity));
        assertEquals(1, expanded.size());
        host.await(() -> host.app.getFileStreamPath("playlist").exists());
        // The grid starts at MIN_COLUMNS columns.
        assertEquals(Audioplayer_1601828040_d84afc9292.MIN_COLUMNS,
            ((GridLayoutManager) AndroidHost.list(activity).getLayoutManager()).getSpanCount());

        // A second activity finds the saved file and loads it: a LOADED broadcast arrives, the
        // track count matches, and there is no second expansion.
        Audioplayer_1601828040_d84afc9292 next =
            Robolectric.setupActivity(Audioplayer_1601828040_d84afc9292.class);
        host.await(() -> ! loaded.isEmpty() && (next.tracks.size() == shipped.length));
        assertEquals(1, expanded.size());
    }

    @Test
    public void aTapDownloadsAndPlaysTheTrackOrKeepsTheError() throws Exception {
        String base = host.serve();
        Audioplayer_1601828040_d84afc9292 activity =
            startWith(base + "/morning.wav", base + "/missing.wav");
        // Tapping the first row downloads morning.wav through the cache and starts the player on
        // the cached path, not on the URL.
        AndroidHost.list(activity).getChildAt(0).performClick();
        host.await(() -> activity.player != null);
        String path = activity.cacheManager.getItemPath(base + "/morning.wav");
        assertEquals(DataSource.toDataSource(path), shadowOf(activity.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player).getState());

        // The second track is missing on the server: the 404 ends up in lastLoadError, and the
        // player keeps the first track as its data source.
        AndroidHost.list(activity).getChildAt(1).performClick();
        host.await(() -> activity.lastLoadError != null);
        assertTrue(activity.lastLoadError.contains("404"));
        assertEquals(DataSource.toDataSource(path), shadowOf(activity.player).getDataSource());
    }

    @Test
    public void aLongPressShowsTheTrackInfoOrTellsTheLookupFailed() throws Exception {
        String base = host.serve();
        // The metadata shadow throws for broken.wav, so the long press on that track ends in the
        // failure toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/broken.wav"),
            new IllegalArgumentException("Not audio"));
        Audioplayer_1601828040_d84afc9292 activity =
            startWith(base + "/night.wav", base + "/broken.wav");
        AndroidHost.list(activity).getChildAt(0).performLongClick();
        host.await(() -> activity.infoDialogShown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog text is track_info filled with metadata read from the served night.wav and
        // with its URL.
        assertEquals(activity.getString(R.string.track_info, "Other Artist", "Night Tones",
            "Drone", base + "/night.wav"), shadowOf(dialog).getMessage().toString());

        AndroidHost.list(activity).getChildAt(1).performLongClick();
        host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
            ShadowToast.getTextOfLatestToast());
    }

    /**
     * NetworkUtils is instrumented and shadowed by NoNetwork, so no lookup starts: infoLookup
     * stays null and the dialog shows at once with empty fields and only the URL.
     */
    @Test
    @Config(shadows = NoNetwork.class, instrumentedPackages = "com.dorlador.NetworkUtils")
    public void withNoNetworkTheInfoShowsWithoutDetails() {
        Audioplayer_1601828040_d84afc9292 activity = host.launch();
        AndroidHost.list(activity).getChildAt(0).performLongClick();
        assertTrue(activity.infoDialogShown);
        assertNull(activity.infoLookup);
        assertEquals(activity.getString(R.string.track_info, "", "", "",
            activity.tracks.get(0).url),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Lays out a RecyclerView twice the display width and hands it to a ColumnGridLayoutManager
     * through recyclerViewRef, since no layout pass attaches them; 2 is passed both to the
     * constructor and to computeSpanCount.
     */
    int spanCountOfAListTwiceTheDisplayWidth() {
        RecyclerView view = new RecyclerView(host.app);
        view.layout(0, 0, 2 * DisplayUtils.getDisplayWidth(host.app), 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(host.app, 2);
        manager.recyclerViewRef = new WeakReference<>(view);
        return manager.computeSpanCount(2);
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp-mdpi")
    public void onATabletTheColumnsAreTheCountNearestTheDisplayWidthOverTheMinimum() {
        // With 800dp-wide tablet qualifiers, the same setup gives 4 columns.
        assertEquals(4, spanCountOfAListTwiceTheDisplayWidth());
    }

    @Test
    public void onAPhoneTheColumnsAreTheMinimum() {
        // With the default qualifiers, the count stays at 2.
        assertEquals(2, spanCountOfAListTwiceTheDisplayWidth());
    }

    @Test
    public void aCustomCheckboxPreferenceWrapsItsLongTitle() {
        // The title in the layout starts out limited to one line, and binding the holder lifts the
        // limit to Integer.MAX_VALUE.
        CustomCheckboxPreference preference = new CustomCheckboxPreference(host.app);
        View view = LayoutInflater.from(host.app).inflate(preference.getLayoutResource(), null);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        assertEquals(1, title.getMaxLines());
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
