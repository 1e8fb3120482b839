/*
 * Runs on the IntentService worker thread. It takes a cache name from the FILENAME extra, reads
 * that cache's file through AudioCacheMap.read and hands the map to
 * AudioCacheService.registerCache. The outcome (LOADED, FILE_NOT_FOUND or ERROR) becomes the last
 * part of a local broadcast action. That broadcast repeats the name and the MERGE_AND_DELETE flag,
 * so the receiver knows which cache it concerns and what to do with it.
 */
package com.dorlador;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a named audio cache from its file, registers it with AudioCacheService and reports the
 * result as a local broadcast.
 */
public class AudioCacheLoader
    extends IntentService
{
    private static final String PREFIX = "com.exampleuser_kopidangdutviral2020.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String name = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A null or empty name never reaches the file system and is reported as ERROR.
        if ((name == null) || (name.length() <= 0)) {
            result = "ERROR";
        } else {
            try {
                AudioCacheService.registerCache(name, AudioCacheMap.read(this, name));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        final Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, name);
        // The flag is passed through unchanged and is false when the request lacked it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
