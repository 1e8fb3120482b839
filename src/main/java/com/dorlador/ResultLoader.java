/*
 * Gets one track ready to play through the cache. load registers a local broadcast receiver for
 * the cache's four actions, then asks CacheManager to download the item's URL. The receiver
 * ignores broadcasts about other URLs and reports one outcome to the listener, unregistering
 * itself before each report. A download that cannot be started is unregistered and reported at
 * once as ERROR_NOT_STARTED. A failure takes two broadcasts: a STATUS_CHANGE with ERROR marks it,
 * and the ERROR broadcast that follows supplies the message.
 */
package com.dorlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track ready to play: has the cache download it, then answers from the cache's
 * broadcasts for its URL.
 */
public class ResultLoader
{
    public interface ResultListener
    {
        void onResult(LoadResult loadResult);

        void onError(String errMsg, int errCode);
    }

    /** The download ended in an error. */
    public static final int ERROR_DOWNLOAD = -1;

    /** The download was cancelled. */
    public static final int ERROR_CANCELLED = -2;

    /** The download could not be started. */
    public static final int ERROR_NOT_STARTED = -3;

    private static final String PREFIX = "com.exampleuser_kopidangdutviral2020.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";

    private final Context context;

    private final CacheManager cacheManager;

    public ResultLoader(Context context, CacheManager cacheManager)
    {
        this.context = context;
        this.cacheManager = cacheManager;
    }

    public void load(final AudioItem item, final ResultListener listener)
    {
        // The receiver is registered before downloadFile is called, so it is already listening for
        // whatever the cache sends once the download starts.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        final IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(PREFIX + "AudioCache.broadcast.ERROR");
        // A filter matches only intents whose categories it lists, so it must include the default
        // category for the cache's broadcasts to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        final BroadcastReceiver receiver = new Receiver(item.url, listener);
        broadcastManager.registerReceiver(receiver, filter);

        // When the start fails, no broadcast will come for this load, so the receiver is removed
        // here and the listener is told directly.
        if (! cacheManager.downloadFile(item.url, false, false, null)) {
            broadcastManager.unregisterReceiver(receiver);
            listener.onError(context.getString(R.string.unable_to_start_download, item.url),
                ERROR_NOT_STARTED);
        }
    }

    private class Receiver
        extends BroadcastReceiver
    {
        private final String url;

        private final ResultListener listener;

        /**
         * The entry turned ERROR; the cache's ERROR broadcast that follows gives the message.
         */
        private boolean failed;

        Receiver(String url, ResultListener listener)
        {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // The ERROR broadcast carries no URL check here. It counts only after this receiver
            // has seen ERROR status for its own URL. An absent or empty message falls back to the
            // unable_to_download text.
            if ((PREFIX + "AudioCache.broadcast.ERROR").equals(action)) {
                if (failed) {
                    String message = intent.getStringExtra(EXTRA_FILE);
                    finish(context);
                    listener.onError((message != null) && (message.length() > 0) ? message
                        : context.getString(R.string.unable_to_download, url), ERROR_DOWNLOAD);
                }
                return;
            }
            if ((PREFIX + "AudioCache.broadcast.STATUS_CHANGE").equals(action)) {
                // Statuses for other URLs are ignored. Of this URL's statuses, only ERROR and
                // CANCELLED matter; any other keeps the receiver waiting.
                if (url.equals(intent.getStringExtra(EXTRA_FILE))) {
                    String status = intent.getStringExtra(PREFIX + "extra.STATUS");
                    if (CacheItem.DownloadState.ERROR.name().equals(status)) {
                        failed = true;
                    } else if (CacheItem.DownloadState.CANCELLED.name().equals(status)) {
                        finish(context);
                        listener.onError(context.getString(R.string.download_cancelled, url),
                            ERROR_CANCELLED);
                    }
                }
                return;
            }
            // Reached for DOWNLOADED and ALREADY_IN_CACHE alike. Either one matching this URL
            // yields the local path from the TO_PATH extra.
            if (url.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                finish(context);
                listener.onResult(new LoadResult(url,
                    intent.getStringExtra(PREFIX + "extra.TO_PATH")));
            }
        }

        /**
         * Unregistering before each listener call means no later broadcast can trigger a second
         * report.
         */
        private void finish(Context context)
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }
}
