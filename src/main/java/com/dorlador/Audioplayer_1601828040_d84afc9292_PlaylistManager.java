/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action.
 * Load reads a stored playlist through Playlist.PlaylistFile and checks its age. Expand builds a
 * new playlist from four string-array resources through Playlist.PlaylistBuilder. Save writes the
 * static current playlist. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, which the static isLoading, isSaving and isExpanding helpers read
 * from elsewhere. A cancel is acted on in onStartCommand, ahead of the queue, by flagging the
 * loader and expander and stopping the service.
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

public class Audioplayer_1601828040_d84afc9292_PlaylistManager
extends IntentService {
	private static final String ACTION_PREFIX = 
			"com.sampleuser_kopidangdutviral2020.Audioplayer_1601828040_d84afc9292.PlaylistManager.";

	private static final String EXTRA_PREFIX =
			"com.sampleuser_kopidangdutviral2020.PlaylistManager.extra.";

	private static final String PREFS_NAME =
			"com.sampleuser_kopidangdutviral2020.Audioplayer_1601828040_d84afc9292.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	
	public static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
			
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
			
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	
	public static final String FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	
	public static final String FILENAME = EXTRA_PREFIX
			+ "FILENAME";
	
	public static final String PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";
		
	// Key of the status in the shared preferences
	private static final String STATUS = "STATUS";

	/**
	 * Replaced on every load or save; volatile because onStartCommand reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel request and never cleared by this class, so once set, every later load
	 * or expand on this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives any one service instance; a successful load or expand sets it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audioplayer_1601828040_d84afc9292_PlaylistManager() {
		super(Audioplayer_1601828040_d84afc9292_PlaylistManager.class.getSimpleName());
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601828040_d84afc9292_PlaylistManager.class);
        
 		intent.putExtra(FILENAME, filename);
 		// A max age of 0 turns off the age check in loadPlaylist, so a stored playlist is accepted
 		// however old; without this extra, onHandleIntent would default to one day.
 		intent.putExtra(MAX_AGE_MILLISECS, 0L);
 		
        return intent;
	}

	/**
	 * Returns a playlist only when the file opens, the loader is neither cancelled nor in error,
	 * and the stored copy is young enough; every other path returns null with a status set, except
	 * a cancel, which leaves the status for onHandleIntent to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before open so the age is measured from when the load started.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancelled loader sets no status here and null is returned; onHandleIntent
				// checks for cancellation afterwards. A failed one sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					long age = currentTimeMillis - playlistLoader.storedTimeMillis;
					// Example: maxAgeMillis 86,400,000 (one day) and a copy stored two days ago
					// gives age 172,800,000, which is STALE and yields null; a negative age, from
					// a stored time in the future, is also stale; maxAgeMillis 0 or less accepts
					// any age.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails before any file work, with status
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the field and the stored preference in step, so later broadcasts and readers in other
	 * components see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS, status);
	}



	private void broadcastPlaylistSaved(String filename) {

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);

	}

	private void saveStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus before this method;
		// filename and id are added only when non-null.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(localIntent);

	}

	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expansion counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// An absent key gives UNKNOWN; a stored value is turned back into a constant by valueOf,
		// which throws IllegalArgumentException for a name PlaylistStatus does not define.
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast from onHandleIntent needs it, and onCreate runs before
		// any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is only stopped when no save is in progress;
		// a running expansion is always stopped.
		if (status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
			}
		}
		if (this.playlistExpander != null) {
			if (playlistExpander.isRunning()
					|| playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// Without the extra the age limit is one day; createLoadIntent always sends 0.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked only after the load returns, so a cancel takes precedence over a
				// playlist already read, and currentPlaylist is then left unchanged; an expander
				// left from an earlier expand on this instance also counts.
				if (this.cancelled
						|| (this.playlistLoader != null && playlistLoader.isCancelled())
						|| (this.playlistExpander != null && playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						localIntent.putExtra(FILENAME, filename);
						localIntent.putExtra(PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					Intent localIntent = new Intent();
					localIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					// Puts the status into the Intent
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(FILENAME, filename);

					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expansion works on the current playlist, so a load or setCurrentPlaylist must
				// come first; with none, the intent ends with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
						
					if (playlist != null) {
						playlistId = playlist.id;
						// A missing resource extra gives 0.
						int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(FILENAME);
						// An empty filename turns saving off; a null one passes this test, but
						// savePlaylist then rejects it with ERROR_SAVING.
						boolean saveAfterExpanding = !"".equals(filename) 
								&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
						
						Playlist expandedPlaylist;
						// A cancel that arrived before this intent ran stops it here, before any
						// resources are read.
						if (this.cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							expandedPlaylist = null;
							return;
						} else {
							expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId,
								descriptionsResId, trackTypesResId);
						}
						// A cancel that arrives during expansion ends the intent here.
						if (this.playlistExpander != null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
						if (expandedPlaylist != null) {
							// EXPANDED is set before the broadcast; a save that follows then moves
							// the status on to SAVING and SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								Intent localIntent = new Intent();
								localIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								localIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
		
								broadcaster.sendBroadcast(localIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
				} else {
					// With no current playlist, playlistId is still null, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; a null currentPlaylist ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand().
			}
		}
	}


	/**
	 * Builds a new playlist with the same id, title, times, checksum and metadata as the given
	 * one, plus tracks read from four string-array resources; each ID must name an existing array,
	 * since getStringArray throws Resources.NotFoundException otherwise.
	 */
	private Playlist expandPlaylist(Playlist playlist,
									int filesResId, 
									int titlesResId, 
									int descriptionsResId,
									int trackTypesResId) {
		Playlist expandedPlaylist = null;
		if (playlist != null) {
			Resources res = getResources();
			if (res != null) {
				// Stored in the field so that onStartCommand and onDestroy can cancel the build
				// while it runs.
				playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
				if (playlistExpander != null) {
					String[] filenames = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					playlistExpander.createdTime = playlist.createdTime;
					playlistExpander.modifiedTime = playlist.modifiedTime;
					playlistExpander.checksum = playlist.checksum;
					playlistExpander.metadata = playlist.metadata;
					expandedPlaylist = playlistExpander
							.addTracks(filenames, titles, descriptions, trackTypes)
							.build();
				}
			}
		}
		return expandedPlaylist;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// For cancels, use the onStartCommand() callback, which lets us
		// get this command as soon as it comes in instead of queued
		// if the loader is running.
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
				// The flag covers work that has not started; the two calls below reach a loader or
				// expander already running.
				cancelled = true;
				if (this.playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if (this.playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// stopSelf also cancels any remaining tasks in the queue.
				stopSelf();
			} 
        }
		// Every intent, a cancel included, is passed on so that IntentService queues it for
		// onHandleIntent, where a cancel does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
