/*
 * Shows the current playlist's tracks as text cells in a RecyclerView grid. onCreate asks for
 * storage permission, registers for the playlist manager's local broadcasts, binds
 * AudioCacheService and starts loading the stored playlist. A NOT_LOADED answer makes
 * expandPlaylist build the playlist from resource arrays, while LOADED and EXPANDED refill the
 * track list. A tap passes the track to ResultLoader once the cache service is bound and plays the
 * returned local file with a MediaPlayer. A long press looks up track info on a background thread
 * and shows it in dialog 2; dialog 3 is the waiting dialog, and infoLookup drops stale answers.
 */
package com.dorlador;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. A tap plays a track, a long press shows
 * its info.
 */
public class Audioplayer_1601828040_d84afc9292
    extends Activity
{
    /**
     * Name of the cache selected as soon as the cache service connects.
     */
    static final String CACHE_NAME = "audio_cache";

    /**
     * File name used to load the stored playlist and as the name of the playlist that
     * expandPlaylist builds.
     */
    static final String PLAYLIST_FILE = "playlist";

    static final int MIN_COLUMNS = 2;

    /**
     * Holds the message of the last failed load or playback; nothing in this class reads it.
     */
    String lastLoadError;
    String infoUrl;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoTitle;
    /**
     * Set to true each time dialog 2 is about to be shown; nothing here resets it.
     */
    boolean infoDialogShown;

    /**
     * Text of the track info dialog.
     */
    String infoText = "";

    /**
     * The track info lookup in progress; an answer for another one is not shown.
     */
    Object infoLookup;

    /**
     * Null until the service connects and again after it disconnects, so play and showTrackInfo
     * check it before use.
     */
    CacheManager cacheManager;

    /**
     * Null when nothing has been played yet or the last start failed.
     */
    MediaPlayer player;

    /**
     * Backing list of the adapter; only the playlist receiver changes it, and local broadcasts
     * arrive on the main thread.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    final TrackAdapter adapter = new TrackAdapter();

    final ServiceConnection connection = new CacheConnection();

    final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runtime permissions exist only from API 23 on. The answer is not waited for, and setup
        // goes on at once.
        if ((Build.VERSION.SDK_INT >= 23) && (checkSelfPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        RecyclerView trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, MIN_COLUMNS));
        trackList.setAdapter(adapter);
        setContentView(trackList);

        // The receiver is registered before the load is started at the end of onCreate, so no
        // playlist broadcast can arrive unheard.
        IntentFilter filter = new IntentFilter(
            Audioplayer_1601828040_d84afc9292_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1601828040_d84afc9292_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1601828040_d84afc9292_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // Intent matching requires the filter to list every category an intent carries, so this
        // admits broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // BIND_AUTO_CREATE creates the service for the binding. cacheManager stays null until
        // CacheConnection is called back, so taps before that do nothing.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(Audioplayer_1601828040_d84afc9292_PlaylistManager.createLoadIntent(
            this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 takes infoTitle and infoText as they are when it is created. A managed dialog
        // is reused on later showDialog calls, which is why the old one is removed before each
        // showing.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                .setTitle(infoTitle)
                .setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        } else if (id == 3) {
            // Dialog 3 is the waiting message shown during a lookup; each of the three result
            // paths removes it.
            return new AlertDialog.Builder(this)
                .setMessage(R.string.getting_track_info)
                .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * No playlist stored: start with an empty one and expand it from the shipped arrays.
     */
    void expandPlaylist() {
        Audioplayer_1601828040_d84afc9292_PlaylistManager.setCurrentPlaylist(
            new Playlist.PlaylistBuilder(PLAYLIST_FILE, getString(R.string.app_name)).build());
        Intent intent = new Intent(Audioplayer_1601828040_d84afc9292_PlaylistManager.ACTION_EXPAND,
            null, this, Audioplayer_1601828040_d84afc9292_PlaylistManager.class);
        intent.putExtra(Audioplayer_1601828040_d84afc9292_PlaylistManager.FILES_RES_ID,
            R.array.playlist_files);
        intent.putExtra(Audioplayer_1601828040_d84afc9292_PlaylistManager.TITLES_RES_ID,
            R.array.playlist_titles);
        intent.putExtra(Audioplayer_1601828040_d84afc9292_PlaylistManager.DESCRIPTIONS_RES_ID,
            R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1601828040_d84afc9292_PlaylistManager.TRACK_TYPES_RES_ID,
            R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1601828040_d84afc9292_PlaylistManager.FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audioplayer_1601828040_d84afc9292_PlaylistManager.SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    void play(AudioItem item) {
        if (cacheManager != null) {
            // A new ResultLoader is made for each tap, and taps made before the cache service
            // connects are ignored.
            new ResultLoader(this, cacheManager).load(item,
                new PlayListener(this, item));
        }
    }

    void showTrackInfo(final AudioItem item) {
        // A downloaded track is read from its local path; otherwise the URL is used, which needs
        // the network. Without a network, a blank info dialog is shown right away.
        final boolean local = (cacheManager != null) && cacheManager.isDownloaded(item.url);
        if (! local && ! NetworkUtils.isAvailable()) {
            // On the main thread, as after a long press, runOnUiThread runs the action at once.
            runOnUiThread(new ShowBlankTrackInfo(this, item));
            return;
        }
        final String source = local ? cacheManager.getItemPath(item.url) : item.url;
        final TrackInfoListener listener = new TrackInfoDialogListener(this, item);
        // Compared by identity, a fresh Object keeps lookups apart even for the same track. A
        // later long press replaces the token, so only the newest lookup opens a dialog.
        final Object lookup = new Object();
        infoLookup = lookup;
        showDialog(3);
        // TrackInfo.read runs off the main thread, and both outcomes return through runOnUiThread
        // before touching fields or dialogs.
        new Thread(() -> {
            try {
                final TrackInfo trackInfo = TrackInfo.read(source);
                runOnUiThread(() -> {
                    if (infoLookup == lookup) {
                        listener.onTrackInfo(trackInfo);
                    }
                });
            } catch (RuntimeException e) {
                runOnUiThread(() -> {
                    if (infoLookup == lookup) {
                        // The lookup is ended here because ShowTrackInfoError leaves infoLookup as
                        // it is.
                        endInfoLookup();
                        new ShowTrackInfoError(this).run();
                    }
                });
            }
        }).start();
    }

    /**
     * Play the local file of a loaded track.
     */
    void playLoaded(AudioItem item, LoadResult loadResult) {
        // Releasing the old player before creating a new one keeps at most one player, so a second
        // tap stops the first track.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(loadResult.path);
            // prepare() blocks until the file is ready to play.
            player.prepare();
            player.start();
        } catch (IOException e) {
            lastLoadError = e.getMessage();
            // On failure the half-built player is released and the field is cleared, so no
            // unusable player is kept.
            player.release();
            player = null;
        }
    }

    /**
     * Make the track info dialog's text from the info fields.
     */
    void makeInfoText() {
        // The URL, artist, album and genre fill the track_info format arguments; infoComment and
        // infoTitle are not part of the text.
        infoText = getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoUrl);
    }

    /**
     * End the track info lookup in progress.
     */
    void endInfoLookup() {
        // Clearing the token makes any pending answer fail the infoLookup check.
        infoLookup = null;
    }

    /**
     * Drop the track info dialog, so that the next showDialog(2) builds it for this track.
     */
    void dropInfoDialog() {
        removeDialog(2);
    }

    class CacheConnection
        implements ServiceConnection
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder<CacheManager>, an unchecked generic cast, hence
            // the suppressed warning. The cache is selected as soon as the service is available.
            cacheManager = ((ServiceBinder<CacheManager>) service).getService();
            cacheManager.selectCache(CACHE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection is lost, not on unbindService, so onDestroy
            // does not depend on it.
            cacheManager = null;
        }
    }

    class PlaylistReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On NOT_LOADED a playlist is built instead; any other action in the filter, LOADED or
            // EXPANDED, refills the list from the manager's current playlist.
            if (Audioplayer_1601828040_d84afc9292_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                .equals(intent.getAction())) {
                expandPlaylist();
                return;
            }
            tracks.clear();
            // The tracks are copied into this list, so later changes to the playlist show only
            // after the next broadcast.
            tracks.addAll(Audioplayer_1601828040_d84afc9292_PlaylistManager.getCurrentPlaylist().tracks);
            adapter.notifyDataSetChanged();
        }
    }

    class TrackAdapter
        extends RecyclerView.Adapter<TrackHolder>
    {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView title = new TextView(parent.getContext());
            // Padding is in raw pixels: 24 left and right, 48 top and bottom.
            title.setPadding(24, 48, 24, 48);
            return new TrackHolder(title);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // Listeners are set again on every bind, so a recycled holder acts on the track now at
            // its position.
            holder.title.setOnClickListener(view -> play(item));
            holder.title.setOnLongClickListener(view -> {
                showTrackInfo(item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static class TrackHolder
        extends RecyclerView.ViewHolder
    {
        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    static final class PlayListener implements ResultLoader.ResultListener {
        final Audioplayer_1601828040_d84afc9292 activity;
        private final AudioItem item;
        PlayListener(Audioplayer_1601828040_d84afc9292 activity, final AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Passes the item captured when this listener was created, not the current one.
         */
        @Override
        public final void onResult(final LoadResult loadResult)
        {
            activity.playLoaded(item, loadResult);
        }

        /**
         * Only ERROR_NOT_STARTED and ERROR_DOWNLOAD keep their message in lastLoadError. Other
         * codes are dropped.
         */
        @Override
        public final void onError(final String errMsg, final int errCode)
        {
            if (errCode == ResultLoader.ERROR_NOT_STARTED
                || errCode == ResultLoader.ERROR_DOWNLOAD) {
                activity.lastLoadError = errMsg;
            }
        }
    }

    static final class TrackInfoDialogListener implements TrackInfoListener {
        final Audioplayer_1601828040_d84afc9292 activity;
        private final AudioItem item;
        TrackInfoDialogListener(Audioplayer_1601828040_d84afc9292 activity, final AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * A null trackInfo leaves artist, album and genre empty. Comment is always cleared, and
         * the title comes from the item, not from trackInfo.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo)
        {
            activity.removeDialog(3);
            activity.endInfoLookup();
            activity.infoUrl = item.url;
            if (trackInfo != null) {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoGenre = trackInfo.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            activity.infoTitle = item.title;
            // All info fields are assigned before showDialog(2), so they hold this item's values
            // when it opens.
            activity.makeInfoText();
            activity.infoDialogShown = true;
            activity.dropInfoDialog();
            activity.showDialog(2);
        }
    }

    // Shows the track info dialog without any looked-up details
    static final class ShowBlankTrackInfo implements Runnable {
        final Audioplayer_1601828040_d84afc9292 activity;
        private final AudioItem item;
        ShowBlankTrackInfo(Audioplayer_1601828040_d84afc9292 activity, final AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Same fields as the track-info listener with artist, album and genre always blank.
         * dropInfoDialog runs before the fields are set, not after.
         */
        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.endInfoLookup();
            activity.dropInfoDialog();
            activity.infoUrl = item.url;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoTitle = item.title;
            activity.makeInfoText();
            activity.infoDialogShown = true;
            activity.showDialog(2);
        }
    }

    static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1601828040_d84afc9292 activity;
        ShowTrackInfoError(Audioplayer_1601828040_d84afc9292 activity)
        {
            this.activity = activity;
        }

        /**
         * Only removes dialog 3 and shows a long toast. No info fields or dialog flags change.
         */
        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
