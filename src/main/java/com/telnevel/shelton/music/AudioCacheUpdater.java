/*
 * Marks one download as finished in a named cache file on an IntentService worker, running in the
 * foreground. It uses the map AudioCacheService has registered for that name, or otherwise reads
 * one from disk. It sets the item's path, flag and DOWNLOADED status, then writes the whole map
 * back. The reply broadcast always carries KEY. Only SAVED also carries the path and autoplay
 * extras passed in.
 */
package com.telnevel.shelton.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the open one: the item of KEY gets PATH
 * and the downloaded flag, the file is saved, and SAVED goes out with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT (ERROR with KEY when the file cannot be read or written).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.telnevel.shelton.music.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        // The reply starts as ERROR and is only replaced once save has succeeded, so any
        // IOException leaves ERROR.
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        try {
            // The map in memory is the newest; without one the file is read first.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            if (map == null) {
                // When there is no registered map and no file, the saved file ends up holding only
                // this one record.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                if (file.exists()) {
                    map.load(file);
                }
            }
            map.setItemPath(key, path);
            map.setItemFlag(key, true);
            // setItemStatus also tells the map's status listener, if one is set, on this worker
            // thread.
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
            reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED")
                    .putExtra(PREFIX + "extra.PATH", path)
                    .putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false))
                    .putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                            intent.<Parcelable>getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                reply.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.KEY", key));
    }
}
