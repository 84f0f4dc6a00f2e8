/*
 * Runs on an IntentService worker as a foreground service. It looks up the map AudioCacheService
 * has registered under the given file name, writes it to the app-private file of that name, and
 * broadcasts SAVED or ERROR with the file name. startInForeground is shared with
 * AudioCacheUpdater, so both show the same notification id.
 */
package com.telnevel.shelton.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * private files and reports SAVED, or ERROR when there is no such map or the write fails. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.telnevel.shelton.music.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService calls this at once. */
    static void startInForeground(Service service) {
        // The notification uses the "audio_cache" channel. That channel has to exist before this
        // runs on platforms that require channels.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate calls this before any intent is handled, so the foreground promise is kept even
        // when the work is quick.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // The result stays ERROR when no map is registered or when save throws.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(PREFIX + "extra.FILENAME", filename));
    }
}
