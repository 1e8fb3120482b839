package com.dorlador;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "unused"})
/**
 * AudioCacheService manages AudioCacheMap instances to download and cache audio files
 * locally.
 *
 * Each AudioCacheMap contains metadata about the files that have been downloaded.
 */
public class AudioCacheService
    extends Service
    implements CacheManager
{
    // Handles AudioCacheLoader results. Only merge loads and the load this service started
    // (loadingFile) are acted on.
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.exampleuser_kopidangdutviral2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                handleLoaded(intent);
            } else if ("com.exampleuser_kopidangdutviral2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                handleCancelled(intent);
            } else if ("com.exampleuser_kopidangdutviral2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                handleFileNotFound(intent);
            } else if ("com.exampleuser_kopidangdutviral2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                handleError(intent);
            }
        }

        private void handleLoaded(Intent intent) {
            final String filename = intent.getStringExtra(
                "com.exampleuser_kopidangdutviral2020.extra.FILENAME");

            if ((filename == null) || (filename.length() <= 0)) {
                return;
            }

            boolean mergeAndDelete = intent.getBooleanExtra(
                "com.exampleuser_kopidangdutviral2020.extra.MERGE_AND_DELETE", false);

            // Merge loads come from loadAndMerge and never become current. A regular load is
            // applied only if its name is still the selected cache. Otherwise it is ignored and
            // loadingFile is left unchanged.
            if (mergeAndDelete) {
                if (mergeAndDelete(filename)) {
                    markChanged();
                    broadcastLoaded(filename);
                }
            } else if (filename.equals(currentKey)) {
                // Merge is requested so that entries recorded in the current map while the file
                // was loading are carried into the loaded map when the two differ.
                switchCache(filename, true);

                // Clear the queued file if it is the one just loaded.
                if (filename.equals(queuedKey)) {
                    queuedKey = "";
                }

                markChanged();
                broadcastLoaded(filename);
                // Cleared last, so loadCache for the same name stays blocked until the result has
                // been applied.
                loadingFile = "";
            }
        }

        private void handleCancelled(Intent intent) {
            final String filename = intent.getStringExtra(
                "com.exampleuser_kopidangdutviral2020.extra.FILENAME");

            if ((filename != null) && filename.equals(loadingFile)) {
                broadcastCancelled(filename);
                loadingFile = "";
            }
        }

        private void handleFileNotFound(Intent intent) {
            final String filename = intent.getStringExtra(
                "com.exampleuser_kopidangdutviral2020.extra.FILENAME");

            boolean mergeAndDelete = intent.getBooleanExtra(
                "com.exampleuser_kopidangdutviral2020.extra.MERGE_AND_DELETE", false);

            // For merge loads, the missing file is remembered so loadAndMerge skips it next time,
            // and no error is broadcast.
            if (mergeAndDelete) {
                markNotFound(AudioCacheService.this, filename);
                return;
            } else if ((filename != null) && filename.equals(loadingFile)) {
                broadcastError();
                loadingFile = "";
            }
        }

        private void handleError(Intent intent) {
            final String filename = intent.getStringExtra(
                "com.exampleuser_kopidangdutviral2020.extra.FILENAME");

            boolean mergeAndDelete = intent.getBooleanExtra(
                "com.exampleuser_kopidangdutviral2020.extra.MERGE_AND_DELETE", false);

            if (mergeAndDelete) {
                // Ignore errors if MERGE_AND_DELETE is enabled.
                return;
            }

            if ((filename != null) && filename.equals(loadingFile)) {
                broadcastError();
                loadingFile = "";
            }
        }
    }

    // Handles AudioCacheSaver results for the save in flight. Whatever the outcome, it then starts
    // any queued load.
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.exampleuser_kopidangdutviral2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                handleSaved(intent);
            } else if ("com.exampleuser_kopidangdutviral2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                handleCancelled(intent);
            } else if ("com.exampleuser_kopidangdutviral2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                handleError(intent);
            }
        }

        private void handleSaved(Intent intent) {
            final String filename = intent.getStringExtra(
                "com.exampleuser_kopidangdutviral2020.extra.FILENAME");

            // Only the save this service started is acknowledged; results for other names are
            // dropped.
            if ((filename != null) && filename.equals(savingFile)) {
                // Sets lastSaveTime, so hasUnsavedChanges returns false until the next status
                // change.
                markSaved();

                final Intent broadcast = new Intent();
                broadcast.setAction("com.exampleuser_kopidangdutviral2020.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.exampleuser_kopidangdutviral2020.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);

                // Cleared before the queued load starts, so a later startSaving of the same name
                // is not skipped.
                savingFile = "";

                // Load queued file if any.
                if ((queuedKey != null) && (queuedKey.length() > 0)) {
                    loadCache(queuedKey);
                    queuedKey = "";
                }
            }
        }

        private void handleCancelled(Intent intent) {
            final String filename = intent.getStringExtra(
                "com.exampleuser_kopidangdutviral2020.extra.FILENAME");

            if ((filename != null) && filename.equals(savingFile)) {
                broadcastCancelled(filename);
                savingFile = "";

                // Load queued file if any.
                if ((queuedKey != null) && (queuedKey.length() > 0)) {
                    loadCache(queuedKey);
                    queuedKey = "";
                }
            }
        }

        private void handleError(Intent intent) {
            final String filename = intent.getStringExtra(
                "com.exampleuser_kopidangdutviral2020.extra.FILENAME");

            if ((filename != null) && filename.equals(savingFile)) {
                broadcastError();
                savingFile = "";

                // Load queued file if any.
                if ((queuedKey != null) && (queuedKey.length() > 0)) {
                    loadCache(queuedKey);
                    queuedKey = "";
                }
            }
        }
    }

    // Handles AudioCacheUpdater results for downloads that completed for a cache index other than
    // the current one.
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.exampleuser_kopidangdutviral2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.exampleuser_kopidangdutviral2020.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pIntent = intent.getParcelableExtra(
                            "com.exampleuser_kopidangdutviral2020.extra.AUTOPLAY_INTENT");
                        if (pIntent != null) {
                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore error if pending intent has been canceled.
                            }
                        }
                    }

                    // A tracked key releases one foreground slot. An untracked key is only
                    // reported.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishOne();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.exampleuser_kopidangdutviral2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.KEY");
                // Cancellation releases a slot only for a tracked key and broadcasts nothing.
                // Errors below are handled the same way.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    removePending(key);
                    finishOne();
                }
            } else if ("com.exampleuser_kopidangdutviral2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    removePending(key);
                    finishOne();
                }
            }
        }
    }

    // Mirrors FileDownloader events into the current cache, local broadcasts and the foreground
    // notification.
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String cacheFile = intent.getStringExtra(
                "com.exampleuser_kopidangdutviral2020.extra.AUDIO_CACHE_FILENAME");

            // The downloader echoes the cache name it was started with. If the current cache has
            // been switched since then, isCurrent is false and only keys the current map already
            // holds are updated below.
            final boolean isCurrent = (cacheFile != null) && cacheFile.equals(currentKey);

            String key;

            // This branch does not return. Execution continues into the checks below, none of
            // which match this action.
            if ("com.exampleuser_kopidangdutviral2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.FROM_URI");
                // The key is tracked here, so its later DOWNLOADED, CANCELLED or ERROR event can
                // release a foreground slot.
                if ((key != null) && (key.length() > 0) &&
                    (isCurrent || currentCache.hasItem(key)))
                {
                    final String path = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.TO_PATH");

                    currentCache.setState(key,
                        CacheItem.DownloadState.DOWNLOADING);
                    trackDownload(key);

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.exampleuser_kopidangdutviral2020.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.exampleuser_kopidangdutviral2020.extra.FROM_URI", key);
                    broadcast.putExtra("com.exampleuser_kopidangdutviral2020.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.exampleuser_kopidangdutviral2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || currentCache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.TO_PATH");

                        currentCache.setDownloaded(key, true);
                        currentCache.setState(key,
                            CacheItem.DownloadState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.exampleuser_kopidangdutviral2020.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pIntent = intent.getParcelableExtra(
                                "com.exampleuser_kopidangdutviral2020.extra.AUTOPLAY_INTENT");
                            if (pIntent != null) {
                                try {
                                    pIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore error if pending intent has been canceled.
                                }
                            }
                        }

                        // Computed before removePending, because removePending drops the key and
                        // isPending would then be false. A download for the current cache or one
                        // that is tracked releases one foreground slot through finishOne.
                        boolean force = isCurrent || isPending(key);

                        removePending(key);

                        broadcastDownloaded(key, path);

                        if (force) {
                            finishOne();
                        }
                    }

                    // A completion for a cache index other than the current one is handed to
                    // AudioCacheUpdater along with the original extras, so that index records the
                    // file. The result comes back through AudioCacheUpdaterReceiver.
                    if (! isCurrent) {
                        final String path = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.TO_PATH");
                        requestSetDownloaded(cacheFile, key, path, intent);
                    }
                }
                return;
            }

            if ("com.exampleuser_kopidangdutviral2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) &&
                    (isCurrent || currentCache.hasItem(key))) {

                    // Both values default to 0 when absent, which gives an empty bar. setProgress
                    // takes ints, so the byte counts are cast. For example, 5242880 of 10485760
                    // bytes shows a half-full bar.
                    final long bytesRead = intent.getLongExtra(
                        "com.exampleuser_kopidangdutviral2020.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra(
                        "com.exampleuser_kopidangdutviral2020.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.TO_PATH");

                    final String fileName;
                    if (path != null) {
                        // Shows only the last path segment; for example, "/data/files/track.mp3"
                        // becomes "track.mp3".
                        fileName = getFileName(path);
                    } else {
                        fileName = "";
                    }

                    // The builder is shared and mutable. Content text set here stays until the
                    // next caller overwrites it, which is why downloadFile resets it to "".
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) bytesRead, false)
                        .build();

                    // Uses the same id as startForeground, so progress updates replace the
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.exampleuser_kopidangdutviral2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) &&
                    (isCurrent || currentCache.hasItem(key))) {
                    currentCache.setState(key,
                        CacheItem.DownloadState.CANCELLED);

                    // Releases a foreground slot only for the current cache or a tracked key, the
                    // same rule DOWNLOADED uses.
                    if (isCurrent || isPending(key)) {
                        removePending(key);

                        finishOne();
                    }
                }
                return;
            }

            if ("com.exampleuser_kopidangdutviral2020.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) &&
                    (isCurrent || currentCache.hasItem(key))) {
                    currentCache.setState(key,
                        CacheItem.DownloadState.ERROR);

                    final String errorMessage = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded as the FILE extra of the ERROR
                    // broadcast. Without one, broadcastError sends an empty FILE.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.exampleuser_kopidangdutviral2020.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.exampleuser_kopidangdutviral2020.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    // Same slot rule as for CANCELLED above.
                    if (isCurrent || isPending(key)) {
                        removePending(key);

                        finishOne();
                    }
                }
            }
        }
    }

    /**
     * Time of the last change.
     */
    private long lastChangeTime;

    /**
     * Time of the last save.
     */
    private long lastSaveTime;

    /**
     * Currently selected cache.
     */
    private String currentKey = "";

    /**
     * Cache to load after the current or pending operation has been completed.
     */
    private String queuedKey = "";

    /**
     * Listener for item status change.
     */
    private CacheManager.StatusListener statusListener;

    /**
     * Map of cache instances.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * File being saved.
     */
    private String savingFile;

    /**
     * File being loaded.
     */
    private String loadingFile;

    /**
     * Local broadcast manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * AudioCacheService Notification manager.
     */
    private NotificationManager notificationManager;

    /**
     * Notification builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of concurrent downloads active.
     */
    private int activeDownloads;

    /**
     * Keys of pending downloads.
     */
    private Set<String> pendingDownloads;

    /**
     * Listener for delete events.
     */
    private AudioCacheMap.EntryDeleteListener deleteListener =
        new AudioCacheMap.EntryDeleteListener() {
            @Override
            public final void onDelete(final String filename,
                final String fullPath, boolean success) {
                if (success) {
                    broadcastDeleted(filename, fullPath);
                } else {
                    broadcastErrorMessage(filename, getString(
                        R.string.unable_to_delete_file, fullPath));
                }
            }
        };

    /**
     * Currently loaded cache.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Callback to handle broadcasting status changes to
     * listeners.
     */
    private CacheManager.StatusListener broadcastListener =
        new CacheManager.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.DownloadState status) {
                // Every status change moves lastChangeTime forward. This is what makes
                // hasUnsavedChanges true and lets finishOne and onDestroy save.
                markChanged();

                final Intent broadcast = new Intent();
                broadcast.setAction("com.exampleuser_kopidangdutviral2020.AudioCache.broadcast.STATUS_CHANGE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is sent as the enum constant's name.
                broadcast.putExtra("com.exampleuser_kopidangdutviral2020.extra.STATUS", status.name());
                broadcast.putExtra("com.exampleuser_kopidangdutviral2020.extra.FILE", key);
                broadcastManager.sendBroadcast(broadcast);

                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        };

    /**
     * Default cache size.
     *
     * @return default cache size.
     */
    static int defaultCacheSize() {
        // Value passed to every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * Show a foreground notification.
     *
     * @param notification Notification to display.
     */
    private void showForeground(Notification notification) {
        // Each call counts one active download, which finishOne later releases. startForeground
        // with the same id replaces the visible notification instead of adding a second one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Mark a change in the model.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Request to mark a file as downloaded in the given cache.
     *
     * @param cacheFile Filename of the cache index.
     * @param fromUrl Source URL of downloaded file.
     * @param toPath Local file system path of downloaded file.
     * @param intent Original download intent.
     */
    private void requestSetDownloaded(String cacheFile, String fromUrl,
        String toPath, Intent intent) {
        // Any missing piece drops the update, including a DOWNLOADED event that carried no cache
        // name.
        if ((cacheFile == null) || cacheFile.isEmpty() ||
            (fromUrl == null) || fromUrl.isEmpty() ||
            (toPath == null) || toPath.isEmpty())
        {
            return;
        }

        Intent localIntent = new Intent(
            "com.exampleuser_kopidangdutviral2020.AudioCacheUpdater.action.SET_DOWNLOADED",
            null, getApplicationContext(), AudioCacheUpdater.class);

        if (intent != null) {
            // The original downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied
            // first. The three puts below override any extras with the same names.
            localIntent.putExtras(intent.getExtras());
        }

        localIntent.putExtra("com.exampleuser_kopidangdutviral2020.extra.AUDIO_CACHE_FILENAME", cacheFile);
        localIntent.putExtra("com.exampleuser_kopidangdutviral2020.extra.KEY", fromUrl);
        localIntent.putExtra("com.exampleuser_kopidangdutviral2020.extra.PATH", toPath);

        // Started as a foreground service, so on Android O and later AudioCacheUpdater has to call
        // startForeground promptly.
        ContextCompat.startForegroundService(this, localIntent);
    }

    /**
     * Register the given cache for the given key to allow it to loaded
     * by the AudioCacheService.
     *
     * @param key Key for cache.
     * @param cache Cache to register.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if ((key == null) || (key.length() <= 0)) {
            return;
        }

        // Created on first registration. The field is static, so registrations outlive a single
        // service instance within the process. The checks above and below keep null keys and
        // values out of the ConcurrentHashMap, which rejects them.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        }

        // A null cache unregisters the key.
        if (cache != null) {
            cacheMaps.put(key, cache);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Find cache identified by given key.
     *
     * @param name Name of cache.
     * @return Cache identified by given key if found; null otherwise.
     */
    public static AudioCacheMap findCache(String name) {
        if ((name == null) || (name.length() <= 0) ||
            (cacheMaps == null))
        {
            return null;
        }

        return cacheMaps.get(name);
    }

    /**
     * Mark a cache as not found.
     */
    private static void markNotFound(Context context, String name) {
        if ((name == null) || (name.length() <= 0)) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(
            "AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        // The key is "notfound_" plus the cache name; loadAndMerge reads the same key. apply()
        // updates the in-memory preferences at once and writes to disk in the background.
        editor.putBoolean("notfound_" + name, true);
        editor.apply();
    }

    /**
     * Start saving cache files.
     *
     * @param name The name of the cache file metadata.
     * @param cache The cache map to save.
     */
    private void startSaving(String name, AudioCacheMap cache) {
        if ((name == null) || (name.length() <= 0) || (cache == null)) {
            return;
        }

        // At most one save per name is in flight. The saver receiver clears savingFile when that
        // save ends.
        if (name.equals(savingFile)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheSaver.class);

        // Registered before the saver starts, so the map is reachable through findCache(name).
        registerCache(name, cache);
        intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.FILENAME", name);
        savingFile = name;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Switch to the given cache named by the given key.
     *
     * @param name Name of the cache to switch to.
     * @param merge If true, merge current cache options into to loaded cache options.
     */
    private void switchCache(String name, boolean merge) {
        // For an unknown name, a fresh empty map is registered and made current at once, and its
        // file is loaded in the background; handleLoaded completes the switch later. For a known
        // name, the remembered map is reused and re-wired to this service's listeners.
        AudioCacheMap cache = findCache(name);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = broadcastListener;
            registerCache(name, currentCache);

            loadCache(name);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = broadcastListener;

            if (merge) {
                // Merge caches.
                if ((currentCache != null) && (cache != currentCache)) {
                    cache.merge(currentCache);
                }
            }

            currentCache = cache;
        }

        currentKey = name;
    }

    /**
     * Merge current cache values and delete specified cache.
     *
     * @param name Cache name to merge and delete.
     * @return True if cache map was deleted; false otherwise.
     */
    private boolean mergeAndDelete(String name) {
        // Folds the current in-memory entries into the named cache and adopts that cache as
        // current under currentKey. The name is then retired: its registry entry is removed, its
        // file is deleted in the background, and a not-found flag is stored. Returns false for an
        // empty name, the current key, or a name that is not registered.
        if ((name == null) || (name.length() <= 0)) {
            return false;
        }

        // Make sure we aren't deleting the current cache.
        if (name.equals(currentKey)) {
            return false;
        }

        AudioCacheMap cache = findCache(name);
        if (cache == null) {
            return false;
        }

        if (cache != null) {
            cache.deleteListener = deleteListener;
            cache.statusListener = broadcastListener;

            if ((cache != currentCache) && (currentCache != null)) {
                // Merge the current cache into the found one.
                cache.merge(currentCache);
            }

            currentCache = cache;
            // The merged map now holds the current entries, so it is registered under currentKey
            // in place of the previous map.
            registerCache(currentKey, currentCache);
        }

        File file = getFileStreamPath(name);
        String fullPath = file.getAbsolutePath();

        if (file.exists()) {
            // Delete asynchronously.
            final FileDeleteTask task = new FileDeleteTask(
                new FileDeleteTask.TaskResultCallback() {
                    @Override
                    public void onResult(boolean result) {
                        // Do nothing.
                    }
                });

            task.execute(fullPath);
        }

        // loadAndMerge reads this flag and returns early for any name marked here.
        markNotFound(this, name);

        if (name != null && name.length() > 0) {
            if (cacheMaps != null) {
                cacheMaps.remove(name);
            }
        }

        return true;
    }

    /**
     * Save current AudioCacheService model to file.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaving(currentKey, currentCache);
        }
    }

    /**
     * Broadcast an already in cache message to all listeners. Used for
     * response to requests to download a file which is already in the
     * cache.
     *
     * @param key Key of the file.
     * @param path Full path of file.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.exampleuser_kopidangdutviral2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.FROM_URI", key);
        intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Mark a save event in the model.
     */
    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Determine if the current model has unsaved changes.
     *
     * @return True if unsaved changes exist; false otherwise.
     */
    private boolean hasUnsavedChanges() {
        // The comparison is strictly greater-than, so a change and a save in the same millisecond
        // count as saved. Both times start at 0, so a fresh service has nothing to save.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Get a notification builder.
     *
     * @return Notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Created once and reused. The channel id "audio_cache" must match the channel
            // onCreate creates on Android O and later. Ongoing and alert-once, so progress updates
            // do not alert again.
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Remove a pending download.
     *
     * @param key Pending key to remove.
     */
    private void removePending(String key) {
        // The set is dropped when it becomes empty; isPending and trackDownload both accept null.
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Mark a download as finished. Hide any foreground notifications
     * if necessary.
     */
    private void finishOne() {
        // Pairs with the increment in showForeground. The count is clamped at zero. When the last
        // download ends, the model is saved if it changed and the foreground notification is
        // removed.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Get rightmost filename from full path (or URL) if possible.
     *
     * @param path File system or URL path.
     * @return Rightmost filename or path or URL if no rightmost filename exists.
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }

        // A forward slash is preferred; a backslash is looked for only when there is none. For
        // example, "C:\music\a.mp3" gives "a.mp3". A trailing separator yields "", and a string
        // with no separator is returned unchanged.
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }

        if (slash >= 0) {
            path = path.substring(slash + 1);
        }

        return path;
    }

    /**
     * Save the cache file.
     *
     * @param name Name of cache file to save.
     */
    private void saveCache(String name) {
        startSaving(name, currentCache);
    }

    /**
     * Track a new download.
     *
     * @param key Identifier (URL / source for example).
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Load the cache file.
     *
     * @param name Name of cache file to load.
     */
    final void loadCache(String name) {
        // A second request for the name that is already loading is ignored. The loader receiver
        // clears loadingFile when the load ends.
        if ((name != null) && (name.length() > 0) && ! name.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.FILENAME", name);
            loadingFile = name;
            startService(intent);
            if (name.equals(queuedKey)) {
                queuedKey = "";
            }
        }
    }

    /**
     * Sets the read progress for a file identified by
     * the given key.
     *
     * @param key Key to update.
     * @param progress Progress.
     */
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * Update progress and state of file.
     *
     * @param key Key to update.
     * @param progress Progress.
     * @param state File state.
     */
    public final void updateItem(String key, int progress,
        CacheItem.DownloadState state)
    {
        if (currentCache != null) {
            currentCache.update(key, progress, state);
        }
    }

    /**
     * Sets the state of some item in the cache. For example, if you wish
     * to mark an item as being downloaded locally, this method can be used
     * to set the file state appropriately.
     *
     * @param key Key to update.
     * @param state Download state.
     */
    public final void setItemState(String key, CacheItem.DownloadState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    /**
     * Notify listeners that a file download was completed.
     *
     * @param key The key to the downloaded file.
     * @param path Full system path of the downloaded file.
     */
    final void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.exampleuser_kopidangdutviral2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.FROM_URI", key);
        intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the downloaded flag of the item associated with the given key.
     *
     * @param key Key to associate flag with.
     * @param state New flag state to store.
     */
    public final void setItemFlag(String key, boolean state) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, state);
        }
    }

    /**
     * Download the file specified by the given key unless a download of it
     * is already pending or it is already in the cache.
     *
     * @param key URL of file to download.
     * @param overwrite If true, download again even if the file is already in the cache.
     * @param autoplay If true, play audio when download is ready.
     * @param intent Intent to execute when autoplay completes; unused if
     *        autoplay is false.
     * @return True if the operation completed successfully, or if the
     *         operation will be completed as a background task; false
     *         otherwise.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // A repeated request for a key that is already tracked returns before showForeground, so
        // the active count is not raised twice for one download.
        if (isPending(key)) {
            // File download is already in progress.
            return true;
        }

        // Keep service alive while a download is in progress.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        showForeground(notification);

        if ((currentCache == null) || (key == null) || (key.length() <= 0)) {
            finishOne();
            return false;
        }

        // A file recorded as downloaded but missing on disk falls through here and is fetched
        // again.
        if (! overwrite && currentCache.isDownloaded(key)) {
            final String path = currentCache.getPath(key);
            final File file = new File(path);
            if (file.exists()) {
                currentCache.setState(key,
                    CacheItem.DownloadState.READY);
                broadcastAlreadyInCache(key, path);
                finishOne();
                return true;
            }
        }

        if (NetworkUtils.isAvailable()) {
            currentCache.setState(key,
                CacheItem.DownloadState.QUEUED);

            // Ensure directory exists before starting download.
            new File(currentCache.getDirectory()).mkdirs();

            String fullPath = currentCache.createPath(key);
            currentCache.setPath(key, fullPath);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.exampleuser_kopidangdutviral2020.extra.FROM_URI", key);
            downloadIntent.putExtra("com.exampleuser_kopidangdutviral2020.extra.TO_PATH", currentCache.getPath(key));
            downloadIntent.putExtra("com.exampleuser_kopidangdutviral2020.extra.ACCEPT_HEADER", "audio/*");

            downloadIntent.putExtra("com.exampleuser_kopidangdutviral2020.extra.AUTOPLAY", autoplay);
            // Tags the request with the cache it belongs to. FileDownloaderReceiver compares this
            // tag with currentKey to recognize replies for a cache that has since been replaced.
            downloadIntent.putExtra("com.exampleuser_kopidangdutviral2020.extra.AUDIO_CACHE_FILENAME", currentKey);

            long timestamp = System.currentTimeMillis();
            downloadIntent.putExtra("com.exampleuser_kopidangdutviral2020.extra.TIMESTAMP", timestamp);

            if (intent != null) {
                downloadIntent.putExtra("com.exampleuser_kopidangdutviral2020.extra.AUTOPLAY_INTENT", intent);
            }

            downloadIntent.putExtra("com.exampleuser_kopidangdutviral2020.extra.OVERWRITE", false);

            final ArrayList<String> unacceptableContentTypes =
                new ArrayList<>();
            unacceptableContentTypes.add("text/html");
            downloadIntent.putStringArrayListExtra(
                "com.exampleuser_kopidangdutviral2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);

            startService(downloadIntent);
            // Marks the key as pending, so repeated requests short-circuit and the completion
            // broadcast releases the foreground slot.
            trackDownload(key);

            return true;
        }
        finishOne();
        return false;
    }

    /**
     * Get cache directory.
     *
     * @return Cache directory, or empty string if no cache is loaded.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Broadcast a deletion message to all listeners.
     *
     * @param key Key of cache item deleted.
     * @param path Full path of deleted item.
     */
    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.exampleuser_kopidangdutviral2020.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.FROM_URI", key);
        intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.exampleuser_kopidangdutviral2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Load the cache file specified by the given key if it has not already been
     * loaded. Merge file into current cache.
     *
     * @param name Name of cache to load.
     */
    public final void loadAndMerge(String name) {
        if (name.length() > 0) {
            // Avoid async calls to find cache if look up already occurred
            // and no cache was found.
            boolean notFound = false;
            if ((name != null) && (name.length() > 0)) {
                SharedPreferences preferences = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    // markNotFound sets this flag. While it is set, the name is skipped without
                    // starting a load.
                    notFound = preferences.getBoolean("notfound_" + name, false);
                }
            }

            if (notFound) {
                return;
            }

            // Only load and merge cache if different from currently loaded cache.
            if (! name.equals(currentKey)) {
                // Load and merge asynchronously.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.FILENAME", name);
                // MERGE_AND_DELETE routes the loader's reply to mergeAndDelete instead of
                // switching caches, and loader errors for it are ignored.
                intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String key, String message)
    {
        final Intent intent = new Intent();
        intent.setAction("com.exampleuser_kopidangdutviral2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Select the cache to use. If no cache has previously been used with that
     * name, a new one is created and loading of its metadata file is started.
     * The next time that name is used, the previously used cache will be recalled.
     *
     * @param name Name of file to load metadata from.
     */
    public final void selectCache(String name) {
        // On first selection, when currentKey is empty, entries gathered before any cache was
        // chosen are merged into the selected cache. Switching between two named caches saves the
        // old one and switches without merging.
        if (name.length() > 0) {
            if (currentCache != null) {
                if (name.equals(currentKey)) {
                    // No action to take if the previously selected cache is the same.
                    return;
                } else if ((currentKey == null) || (currentKey.length() <= 0)) {
                    // No cache selected yet; keep current entries in the selected cache.
                    switchCache(name, true);
                    return;
                }

                // Save current cache to disk asynchronously.
                registerCache(currentKey, currentCache);
                saveCache(currentKey);
            }

            // Begin loading corresponding metadata file (if file exists).
            switchCache(name, false);
        }
    }

    /**
     * Check for a pending download.
     *
     * @param key Key to check.
     * @return True if download is pending; false otherwise.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null &&
            key != null && pendingDownloads.contains(key));
    }

    /**
     * Download the file specified by the given key unless a download of it
     * is already pending or it is already in the cache.
     *
     * @param key URL of file to download.
     * @return True if the operation completed successfully, or if the
     *         operation will be completed as a background task; false
     *         otherwise.
     */
    public final boolean download(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * This method attempts to cancel a file download. If the file is not
     * DOWNLOADING or QUEUED, then no action is performed.
     *
     * @param key Key for the file being downloaded.
     */
    public final void cancelDownload(String key) {
        if ((currentCache == null) || (key == null) || (key.length() <= 0)) {
            return;
        }

        CacheItem.DownloadState state =
            currentCache.getState(key);

        // Only QUEUED or DOWNLOADING items are cancelled. The downloader replies through
        // FileDownloaderReceiver, which releases the foreground slot.
        if ((state == CacheItem.DownloadState.QUEUED)
            || (state == CacheItem.DownloadState.DOWNLOADING)) {
            Intent intent = new Intent("com.exampleuser_kopidangdutviral2020.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.FROM_URI", key);
            long timestamp = System.currentTimeMillis();
            intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.TIMESTAMP", timestamp);
            // Uses the same cache tag as the download request, so the reply is judged against the
            // same cache.
            intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.AUDIO_CACHE_FILENAME", currentKey);
            startService(intent);
        }
    }

    /**
     * Delete the file specified by the given URL from the cache. The file is
     * deleted asynchronously. If the specified item is not downloaded, the
     * method takes no action and returns false.
     *
     * @param key URL of file to delete.
     * @return True if the file delete operation was started; false otherwise.
     */
    public final boolean deleteItem(String key) {
        if (currentCache == null || key == null || key.length() <= 0) {
            return false;
        }

        if (! NetworkUtils.isAvailable()) {
            return false;
        }

        if ((currentCache != null) && currentCache.isDownloaded(key)) {
            final String path = currentCache.getPath(key);

            if ((path != null) && (path.length() > 0)) {
                final File file = new File(path);
                if (file.exists()) {
                    final FileDeleteTask task =
                        new FileDeleteTask(new FileDeleteTask.TaskResultCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // Runs after the delete finishes and updates whichever map
                            // currentCache holds at that moment.
                            if (result) {
                                // File deleted successfully.
                                currentCache.setDownloaded(key, false);
                                currentCache.setState(key,
                                    CacheItem.DownloadState.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                // Unable to delete file.
                                broadcastErrorMessage(key, getString(
                                    R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    task.execute(path);
                } else {
                    // A file already gone from disk is marked not downloaded at once, without a
                    // broadcast.
                    currentCache.setDownloaded(key, false);
                    currentCache.setState(key,
                        CacheItem.DownloadState.READY);
                }
            }

            // Returns true whenever the item is marked downloaded, including when its path is
            // empty and nothing is done.
            return true;
        }

        return false;
    }

    /**
     * Get the item associated with the given key.
     *
     * @param key Key to retrieve.
     * @return Cache item associated with the given key, or an empty item if
     *         no cache is loaded.
     */
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * Check if the cache has an item associated with the given URL.
     *
     * @param key Key to check.
     * @return True if an item with key exists; false otherwise.
     */
    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.hasItem(key);
        }

        return false;
    }

    /**
     * Check if the file specified by the given URL is present in the cache.
     *
     * @param key Key to check.
     * @return True if the specified key is present in the cache; false otherwise.
     */
    public final boolean isDownloaded(String key) {
        if (currentCache != null) {
            return currentCache.isDownloaded(key);
        }
        return false;
    }

    /**
     * Get the full path of a cached file.
     *
     * @param key Key to check.
     * @return Full path of a cached file, or an empty string if no cache is loaded.
     */
    public final String getItemPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    /**
     * Retrieve filename assigned to the specified URL.
     *
     * @param key Key to check.
     * @return filename of the item, or an empty string if no cache is loaded.
     */
    public final String getItemName(String key) {
        if (currentCache != null) {
            return currentCache.getName(key);
        }
        return "";
    }

    /**
     * Notify listeners that cache has been loaded.
     *
     * @param name Cache filename.
     */
    final void broadcastLoaded(String name) {
        final Intent intent = new Intent();
        intent.setAction("com.exampleuser_kopidangdutviral2020.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast cancelled message to all listeners.
     *
     * @param filename Name of cache file.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.exampleuser_kopidangdutviral2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampleuser_kopidangdutviral2020.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with no lights, vibration, badge or lock-screen content, keeps the
            // download notification quiet.
            final NotificationChannel audioCacheChannel =
                new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);

            notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // A missing map or one left as AudioCacheMap.EMPTY is replaced with a fresh map before the
        // listener is attached.
        if ((currentCache == null) ||
            (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // Listen for item status changes.
        currentCache.statusListener = broadcastListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.exampleuser_kopidangdutviral2020.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.exampleuser_kopidangdutviral2020.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.exampleuser_kopidangdutviral2020.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.exampleuser_kopidangdutviral2020.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.exampleuser_kopidangdutviral2020.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.exampleuser_kopidangdutviral2020.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.exampleuser_kopidangdutviral2020.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.exampleuser_kopidangdutviral2020.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.exampleuser_kopidangdutviral2020.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.exampleuser_kopidangdutviral2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.exampleuser_kopidangdutviral2020.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.exampleuser_kopidangdutviral2020.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.exampleuser_kopidangdutviral2020.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.exampleuser_kopidangdutviral2020.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.exampleuser_kopidangdutviral2020.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is unregistered and savingFile is cleared, so startSaving
        // is not blocked. This instance no longer receives the SAVED reply.
        saveCurrent();

        if (currentCache != null) {
            // Listeners are detached because the map can stay reachable through the static
            // registry after the service ends.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        switch (action) {
            case "com.exampleuser_kopidangdutviral2020.AudioCache.action.START":
                break;
            case "com.exampleuser_kopidangdutviral2020.AudioCache.action.SAVE_CACHE": {
                String name = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.FILENAME");
                // Without a name, the current cache is used. If that is empty too, saveCache
                // receives an empty name and startSaving ignores it.
                if ((name == null) || (name.length() == 0)) {
                    if ((currentKey != null) && (currentKey.length() > 0)) {
                        name = currentKey;
                    }
                }

                boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.exampleuser_kopidangdutviral2020.extra.ONLY_IF_CHANGED", false);
                // ONLY_IF_CHANGED skips the save when nothing has changed since the last
                // acknowledged save.
                if (! onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(name);
                }
            }
            break;
            case "com.exampleuser_kopidangdutviral2020.AudioCache.action.LOAD_CACHE": {
                String name = intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.FILENAME");
                if ((name == null) || (name.length() == 0)) {
                    if ((currentKey != null) && (currentKey.length() > 0)) {
                        name = currentKey;
                    }
                }

                loadCache(name);
            }
            break;
            case "com.exampleuser_kopidangdutviral2020.AudioCache.action.SET_ITEM":
                break;
            case "com.exampleuser_kopidangdutviral2020.AudioCache.action.DOWNLOAD": {
                downloadFile(
                    intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.FROM_URI"),
                    intent.getBooleanExtra("com.exampleuser_kopidangdutviral2020.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.exampleuser_kopidangdutviral2020.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.exampleuser_kopidangdutviral2020.extra.AUTOPLAY_INTENT"));
            }
            break;
            case "com.exampleuser_kopidangdutviral2020.AudioCache.action.DELETE": {
                deleteItem(intent.getStringExtra("com.exampleuser_kopidangdutviral2020.extra.FROM_URI"));
            }
            break;
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted to redeliver
        // this command.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
}
