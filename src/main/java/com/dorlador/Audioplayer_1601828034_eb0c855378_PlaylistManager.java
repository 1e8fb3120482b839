/*
 * Runs playlist loading, expansion and saving as an IntentService, handling one request intent at
 * a time on its worker thread and reporting each outcome through local broadcasts. CANCEL is acted
 * on at once in onStartCommand, on the main thread, by flagging the active playlist file or
 * builder; other actions queue for onHandleIntent. LOAD reads a stored playlist file subject to an
 * age limit, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. The current playlist lives in a static field shared
 * across service instances, and every status change is written to shared preferences so static
 * queries such as isLoading work without a running service.
 */
package com.dorlador;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601828034_eb0c855378_PlaylistManager extends IntentService {

    /**
     * Passed to the IntentService constructor as the name of its worker thread.
     */
    private static final String MY_NAME = Audioplayer_1601828034_eb0c855378_PlaylistManager.class.getSimpleName();
    /**
     * Shared by request actions and result broadcasts; getActionPrefix exposes it so receivers can
     * match broadcast actions.
     */
    private static final String MY_ACTION_PREFIX =
            "com.appauthor_kopidangdutviral2020.Audioplayer_1601828034_eb0c855378.PlaylistManager.";
    private static final String MY_EXTRA_PREFIX = "com.appauthor_kopidangdutviral2020.PlaylistManager.extra.";
    /**
     * Request actions, matched in onStartCommand (CANCEL) and onHandleIntent (all others).
     */
    private static final class ACTION {
        static final String LOAD = MY_ACTION_PREFIX + "action.LOAD";
        static final String EXPAND = MY_ACTION_PREFIX + "action.EXPAND";
        static final String SAVE = MY_ACTION_PREFIX + "action.SAVE";
        static final String CANCEL = MY_ACTION_PREFIX + "action.CANCEL";
    }
    /**
     * Result actions, always sent through LocalBroadcastManager with CATEGORY_DEFAULT added.
     */
    private static final class BROADCAST {
        public static final String ERROR = MY_ACTION_PREFIX + "broadcast.ERROR";
        public static final String PLAYLIST_LOADED = MY_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = MY_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_SAVED = MY_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_EXPANDED = MY_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    }
    /**
     * Keys used both in request intents and in result broadcasts.
     */
    private static final class EXTRA {
        static final String FILENAME = MY_EXTRA_PREFIX + "FILENAME";
        static final String MAX_AGE_MILLISECS = MY_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        static final String FILES_RES_ID = MY_EXTRA_PREFIX + "FILES_RES_ID";
        static final String TITLES_RES_ID = MY_EXTRA_PREFIX + "TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = MY_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = MY_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        static final String SAVE_AFTER_EXPANDING = MY_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        public static final String PLAYLIST_ID = MY_EXTRA_PREFIX + "PLAYLIST_ID";
        public static final String STATUS = MY_EXTRA_PREFIX + "STATUS";
    }
    /**
     * Name of the preferences file holding the persisted status; package-private so other code can
     * open the same file.
     */
    static final String MY_SHARED_PREFS_NAME =
            "com.appauthor_kopidangdutviral2020.Audioplayer_1601828034_eb0c855378.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * Static so it outlives each service instance; written by LOAD, EXPAND and setCurrentPlaylist,
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Sets max age 0, which makes loadPlaylist skip its age check so a file of any age is
     * accepted; a LOAD intent without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context ctx, final String filename)
    {
        Intent intent = new Intent(Audioplayer_1601828034_eb0c855378_PlaylistManager.ACTION.LOAD, null,
                ctx, Audioplayer_1601828034_eb0c855378_PlaylistManager.class);
        intent.putExtra(Audioplayer_1601828034_eb0c855378_PlaylistManager.EXTRA.FILENAME, filename);
        intent.putExtra(Audioplayer_1601828034_eb0c855378_PlaylistManager.EXTRA.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1601828034_eb0c855378_PlaylistManager() {
        super(MY_NAME);
    }

    /**
     * Volatile because these are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never reset in this instance, so later LOAD or EXPAND intents handled
     * by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // Handled here rather than in onHandleIntent because intents there run one after
            // another, so a queued CANCEL would only arrive after the work it should stop had
            // finished.
            if (ACTION.CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The intent still goes to super below, and onHandleIntent ignores CANCEL when it
                // reaches it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a file that is still being read (running or
        // paused) is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isRunning() || playlistFile.isPaused()) {
                playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPaused()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String action, filename;
        long maxAgeMilliseconds;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION.LOAD.equals(action)) {
                // Persisted before any work so isLoading reports true while the file is read.
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA.FILENAME);
                // Defaults to one day when the extra is absent.
                maxAgeMilliseconds = intent.getLongExtra(EXTRA.MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                final Playlist loadedPlaylist;
                // A null or empty filename ends the request with ERROR_LOADING; broadcastError
                // omits a null filename from the broadcast.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, so a playlist read just before a cancel arrived is
                // discarded and the status is overwritten with CANCELLED_LOADING.
                if (cancelled || playlistFile != null && playlistFile.isCancelled() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent result = new Intent();
                        result.setAction(BROADCAST.PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published as the current playlist before the broadcast, so receivers
                        // calling getCurrentPlaylist see it.
                        currentPlaylist = loadedPlaylist;
                        result.putExtra(EXTRA.FILENAME, filename);
                        result.putExtra(EXTRA.PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    // The STATUS extra carries the status left by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    final Intent result = new Intent();
                    result.setAction(BROADCAST.PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA.STATUS, status.name());
                    result.putExtra(EXTRA.FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
                return; // synchronous: done for this intent
            } else if (ACTION.EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist from an earlier LOAD or setCurrentPlaylist; without one the
                // request ends with ERROR_EXPANDING below.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final Playlist expandedPlaylist;
                    // Each of the four ids must name a string-array resource; the 0 default is not
                    // a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA.TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA.FILENAME);
                    // A missing filename passes this check, because "".equals(null) is false, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA.SAVE_AFTER_EXPANDING, false));
                    // Checked before any resources are read, so a cancel that is already flagged
                    // skips the whole build.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null; // cancelled, not an error
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Kept in a field so onStartCommand and onDestroy can cancel it
                                // while tracks are added.
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    final String[] files =
                                            resources.getStringArray(filesResId);
                                    final String[] titles =
                                            resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    // Metadata comes from the current playlist and tracks only
                                    // from the resource arrays, so the expanded playlist keeps the
                                    // same id and title.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.coverArt = playlist.coverArt;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.category = playlist.category;

                                    expandedPlaylist = playlistExpander.addTracks(files,
                                            titles, descriptions, trackTypes).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // Catches cancellation during addTracks or build; the id captured earlier is
                    // reported because no expanded playlist exists.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast goes out and before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent result = new Intent();
                                result.setAction(BROADCAST.PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                result.putExtra(EXTRA.PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                            // Saving runs after the expand broadcast on the same thread and sends
                            // its own PLAYLIST_SAVED or ERROR broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // currentPlaylist has not been loaded
                }
                return; // synchronous: done for this intent
            } else if (ACTION.SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA.FILENAME));
                return; // synchronous: done for this intent
            } else if (ACTION.CANCEL.equals(action)) {
                // The cancel flags were already set when the intent arrived in onStartCommand.
                return; // already handled in onStartCommand
            }
        }
    }

    public static String getActionPrefix()
    {
        return MY_ACTION_PREFIX;
    }

    /**
     * Returns the stored playlist, or null with a status explaining why. Example with the one-day
     * default of 86,400,000 ms: a file stored 25 hours ago has an age of 90,000,000 ms and is
     * STALE; a future stored time gives a negative age and is also STALE; a max age of 0 accepts
     * any age. If the file reports cancelling or cancelled after open, it returns null and leaves
     * the status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
    {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before open so the time spent opening does not count toward the file's
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isCancelling()) {
                    result = null;
                } else {
                    final long fileStoredTime = playlistFile.storedTimeMillis;
                    final long fileAge = currentTimeMillis - fileStoredTime;
                    if (maxAgeMilliseconds > 0 &&
                            (fileAge < 0 || fileAge > maxAgeMilliseconds)) { // too old or future-dated file
                        result = null;
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // Called here, before onHandleIntent checks for cancellation, so
                        // AudioService can receive a playlist that is then discarded.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one, since FileNotFoundException is a
                // subclass and would otherwise be unreachable.
                result = null;
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Lets other code in the package install a playlist for EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) // package-private
    {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Shared by SAVE and EXPAND. It replaces playlistFile with a writer, and because status is
     * SAVING at that point, onDestroy leaves the write alone.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps both copies in step: the field feeds the STATUS extra of broadcasts, and the
     * preference feeds the static queries.
     */
    private void updateStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(SHARED_PREFS_KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent result = new Intent();
        result.setAction(BROADCAST.PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA.FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void saveStatus(final String name, final PlaylistStatus newStatus)
    {
        final SharedPreferences sharedPrefs =
                getSharedPreferences(MY_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(name, newStatus.name());
                // commit writes synchronously, so the new status is stored before the caller's
                // next step; this runs on the worker thread except where a status is never
                // written.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the status at call time, which is why every caller updates the status
     * first; null filename or id values are left out of the broadcast.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent result = new Intent();
        result.setAction(BROADCAST.ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA.STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA.FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any
     * ContextWrapper whether or not the service is running.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        // Also true during EXPANDING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        // Also true during EXPANDING, since an expansion may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws if the stored string
     * is not a constant name, but the only writer here stores name() values.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs =
                context.getSharedPreferences(MY_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

}
