/*
 * Runs on the IntentService worker thread. It loads a saved cache file into a fresh AudioCacheMap
 * and registers that map with AudioCacheService under the same file name. It then announces the
 * outcome as a local broadcast whose action ends in the result name. The MERGE_AND_DELETE flag
 * only passes through to the receiver.
 */
package com.telnevel.shelton.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new map, registers it under the file's
 * name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.telnevel.shelton.music.";
    /**
     * onDestroy sets this from the main thread while the worker may still be loading, so the field
     * is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // A null or empty name gives no file, so the result stays FILE_NOT_FOUND.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        String result = "FILE_NOT_FOUND";
        if (file != null && file.exists()) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            try {
                map.load(file);
                // The outcome is CANCELLED unless the service is still alive once parsing ends; a
                // map loaded after destruction is never registered.
                result = "CANCELLED";
                if (!cancelled) {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                // A malformed record or a read failure makes the whole load ERROR, and nothing is
                // registered.
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(PREFIX + "extra.FILENAME", filename)
                        .putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false)));
    }
}
