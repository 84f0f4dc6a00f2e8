/*
 * Runs an Android service that keeps the in-memory AudioCacheMap for the open cache file and hands
 * the slow work to other services: AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater. Each is started by an intent. Their results come back as local broadcasts to
 * four inner receivers, which update item states, the pending-download set and the active-download
 * count behind the foreground notification, and then re-announce events as AudioCache.broadcast
 * actions. Maps are shared by file name through a static registry. A save is started whenever the
 * last change time is later than the last save time, for example when the last running download
 * ends and on destroy. onCreate registers the receivers and onDestroy unregisters them.
 */
package com.telnevel.shelton.music;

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

/**
 * Implements AudioCacheApi by forwarding each item query and update to currentCache. When that
 * field is null, as it is after onDestroy, each query returns an empty default instead: "", false
 * or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Fetched in onCreate and used to repost the foreground notification with download progress
     * under the same id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so the start notification and every
     * progress update share its title, icon and flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each of the four receivers is created and registered in onCreate only while its field is
     * null, and is unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file a save is running for, or "" when none. startSaving refuses a second save
     * of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the file a load is running for, or "" when none. startLoading refuses to start that
     * name again, and loader results for other names are dropped unless they carry
     * MERGE_AND_DELETE.
     */
    private String loadingFilename;
    /**
     * Name of the cache file currentCache belongs to, or "" for none. Every download intent
     * carries it, so when the result arrives the receiver can tell whether it belongs to the file
     * still open.
     */
    String currentFilename = "";
    /**
     * URIs whose download was started here or announced as running. Every removal sets the field
     * back to null once the set empties, so null and empty both mean none pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Stamped on every item status change and after each load or merge. It is compared with
     * lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime only when that save reports SAVED.
     */
    private long savingStartTime;
    /**
     * Counts downloads that hold the foreground notification. Each end event lowers it, clamped at
     * zero, and reaching zero saves the cache and drops the notification.
     */
    private int activeDownloads;
    /**
     * Set in onCreate. Every broadcast this class sends or receives goes through it, so they stay
     * inside this process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Capacity given to every AudioCacheMap this class creates.
     */
    static final int getDefaultCapacity() {
        return (1024);
    }

    /**
     * Static registry of maps keyed by cache file name. It is created lazily and outlives any one
     * service instance, so getCache finds a map registered by an earlier instance.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Null or empty names are ignored. The else pairs with the inner if, so a null cache removes
     * the entry; ConcurrentHashMap cannot hold a null value.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches != null) if (cache != null) caches.put(filename, cache);
        else caches.remove(filename);
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the first
     * registration creates the registry.
     */
    public static AudioCacheMap getCache(final String filename) {
        return ((filename != null) && (filename.length() > 0) && (caches != null) ?
                caches.get(filename) : null);
    }

    /**
     * Reads the flag that markNotFound writes to the private preferences file "AudioCacheService"
     * under "notfound_" plus the name. For example, "a.cache" is looked up as "notfound_a.cache".
     * It returns false for an empty name or an unset key.
     */
    static final boolean isNotFound(final Context context, final String filename) {
        if (filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) return (prefs.getBoolean("notfound_" + filename, false));
        }
        return (false);
    }

    /**
     * Sets the not-found flag for a name; null or empty names are skipped. apply() updates the
     * in-memory preferences at once and writes to disk in the background, so isNotFound in this
     * process sees true immediately.
     */
    private static final void markNotFound(final Context context, final String filename) {
        if ((filename == null) || (filename.length() <= 0)) return;
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Attached to every map this service creates or adopts. It turns each file deletion result
     * into a DELETED broadcast or an ERROR broadcast whose message names the file.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(final String key, final String filename, final boolean success) {
            if (success) broadcastDeleted(key, filename);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
        }
    };
    /**
     * This initializer runs before onCreate, so the map exists from construction. onCreate
     * attaches statusCallback to it, or replaces it if it is null or the shared empty map.
     */
    AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);
    /**
     * When non-null, it receives each status change after the local broadcast has been sent.
     */
    private StatusListener externalListener;
    /**
     * Any item status change marks the cache as changed by stamping lastChangeTime, so the next
     * saveIfChanged writes it. It then broadcasts STATUS_CHANGE carrying the state's enum name and
     * the item key.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.telnevel.shelton.music.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.telnevel.shelton.music.extra.STATUS", state.name());
            intent.putExtra("com.telnevel.shelton.music.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) externalListener.onStatusChanged(key, state);
        }

    };
    /**
     * A load to start once the running save reports SAVED, CANCELLED or ERROR; "" means none.
     * startLoading clears it itself when it starts that same file.
     */
    private String pendingLoadFilename = "";

    /**
     * Sent when a download ends with a file on disk, whether it was recorded through the
     * downloader receiver or through AudioCacheUpdater.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.telnevel.shelton.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevel.shelton.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.telnevel.shelton.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an item-level ERROR: the FILE extra holds the item key and ERROR_MESSAGE holds the
     * text.
     */
    final void broadcastErrorMessage(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.telnevel.shelton.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevel.shelton.music.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.telnevel.shelton.music.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message. It is used for failed loads and
     * saves and for download errors that carry no text.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.telnevel.shelton.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevel.shelton.music.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that download() found the file already on disk and started nothing.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.telnevel.shelton.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevel.shelton.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.telnevel.shelton.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.telnevel.shelton.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevel.shelton.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.telnevel.shelton.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been switched in or a MERGE_AND_DELETE merge has been folded in.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.telnevel.shelton.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevel.shelton.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled load or save. Cancelled downloads are not announced through this method.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.telnevel.shelton.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnevel.shelton.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, a save starting at t=100 sets lastSaveTime to 100 when it ends. A status change
     * at t=150 during that save keeps this true, and one at t=90 does not.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves currentCache under currentFilename. startSaving drops the call when currentFilename is
     * "", as after closeCache, or when a save of that name is already running.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * If no map is registered under the name, a fresh empty one becomes current at once, is
     * registered, and a load is started. Otherwise the registered map adopts this service's
     * listeners and becomes current, first absorbing the entries of the previous current map when
     * merge is true. currentFilename follows in both cases.
     */
    final void switchCache(final String filename, final boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // The empty map is current right away, so items touched before the load finishes are
            // kept in it.
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);
            currentCache.statusListener = statusCallback;
            AudioCacheService.registerCache(filename, currentCache);
            startLoading(filename);
        } else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusCallback;
            // The identity check keeps a map from merging into itself when the name is already the
            // current one.
            if (merge && (currentCache != null) && (newCache != currentCache))
                newCache.mergeFrom(currentCache);
            currentCache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Skips null or empty names, a null map, or a name already being saved. The map is registered
     * under the name before the saver starts, so getCache(filename) returns it for the length of
     * the save. savingStartTime is recorded before launch, so changes made during the save stay
     * unsaved.
     */
    private final void startSaving(final String filename, final AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0) || (cache == null) || filename.equals(savingFilename))
            return;
        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(filename, cache);
        saverIntent.putExtra("com.telnevel.shelton.music.extra.FILENAME", filename);
        savingFilename = filename;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Skips null or empty names and the file already loading. The result arrives later at
     * AudioCacheLoaderReceiver, which switches it in.
     */
    final void startLoading(final String filename) {
        if ((filename == null) || (filename.length() <= 0) || filename.equals(loadingFilename))
            return;
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.telnevel.shelton.music.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);
        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
    }

    /**
     * Writes currentCache under whatever name is given, which may differ from currentFilename.
     */
    final void saveCache(final String filename) {
        startSaving(filename, currentCache);
    }

    /** Lets go of the open file name; its map stays registered so a pending save still finds it. */
    final void closeCache(final String filename) {
        if (filename.equals(currentFilename)) currentFilename = "";
    }

    /**
     * Directory of the current map, where download() creates files; "" when no map is present.
     */
    public final String getCachePath() {
        return ((currentCache != null) ? currentCache.getDirectory() : "");
    }

    public final CacheItem getItem(final String fromUri) {
        return ((currentCache != null) ? currentCache.getItem(fromUri) : CacheItem.empty());
    }

    public final boolean hasItem(final String fromUri) {
        return ((currentCache != null) && currentCache.hasItem(fromUri));
    }

    public final boolean isItemCached(final String fromUri) {
        return ((currentCache != null) && currentCache.isCached(fromUri));
    }

    public final String getItemPath(final String fromUri) {
        return ((currentCache != null) ? currentCache.getFilePath(fromUri) : "");
    }

    public final String getItemName(final String fromUri) {
        return ((currentCache != null) ? currentCache.getFileName(fromUri) : "");
    }

    public final void setItemProgress(final String fromUri, final int progress) {
        if (currentCache != null) currentCache.setItemProgress(fromUri, progress);
    }

    public final void setItemProgressStatus(final String fromUri, final int progress,
                                            final CacheItem.CacheState status) {
        if (currentCache != null) currentCache.setItemProgressStatus(fromUri, progress, status);
    }

    public final void setItemStatus(final String fromUri, final CacheItem.CacheState status) {
        if (currentCache != null) currentCache.setItemStatus(fromUri, status);
    }

    public final void setItemFlag(final String fromUri, final boolean state) {
        if (currentCache != null) currentCache.setItemFlag(fromUri, state);
    }

    /**
     * False for a null URI and whenever no download is pending.
     */
    final boolean isDownloadPending(final String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }

    /**
     * Same as download() without overwrite, autoplay or a PendingIntent, and returns its result.
     */
    public final boolean queueDownload(final String fromUri) {
        return (download(fromUri, false, false, null));
    }

    /**
     * The builder uses channel "audio_cache", created in onCreate on Android O and later. It is
     * ongoing and alerts only once, so the frequent progress reposts stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return (notificationBuilder);
    }

    /**
     * Each call raises the count and calls startForeground with the same id, so several downloads
     * share one notification rather than stacking.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Being a set, it collapses duplicates: a URI added by download() and again by its DOWNLOADING
     * broadcast is one entry.
     */
    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or newly queued. It returns
     * false for a null or empty URI, a null map, or when WifiOnlyFlag.isEnabled() is false. For
     * example, a cached item whose file exists is only marked READY and announced with
     * ALREADY_IN_CACHE.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay,
                                  final PendingIntent autoplay_intent) {
        // A repeated request for a URI in flight starts nothing, keeping activeDownloads equal to
        // the downloads really started.
        if (isDownloadPending(fromUri)) return (true);
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Being marked cached is not enough. If the file has gone from disk, the code falls
            // through and downloads it again; overwrite skips this check entirely.
            if (!overwrite && currentCache.isCached(fromUri)) {
                final String toPath = currentCache.getFilePath(fromUri);
                if ((new File(toPath)).exists()) {
                    currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return (true);
                }
            }
            if (WifiOnlyFlag.isEnabled()) {
                // The directory is created and the target path stored in the map before the intent
                // is built, so TO_PATH carries the freshly generated path.
                currentCache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                (new File(currentCache.getDirectory())).mkdirs();
                currentCache.setItemPath(fromUri, currentCache.generatePath(fromUri));
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.telnevel.shelton.music.extra.FROM_URI", fromUri);
                intent.putExtra("com.telnevel.shelton.music.extra.TO_PATH",
                        currentCache.getFilePath(fromUri));
                intent.putExtra("com.telnevel.shelton.music.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.telnevel.shelton.music.extra.AUTOPLAY", autoplay);
                // Carries the open file name so the result can be matched to this map, or sent on
                // to AudioCacheUpdater if another file is open by then.
                intent.putExtra("com.telnevel.shelton.music.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                intent.putExtra("com.telnevel.shelton.music.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplay_intent != null)
                    intent.putExtra("com.telnevel.shelton.music.extra.AUTOPLAY_INTENT", autoplay_intent);
                intent.putExtra("com.telnevel.shelton.music.extra.OVERWRITE", false);
                final ArrayList<String> exceptionTypes = new ArrayList<>();
                exceptionTypes.add("text/html");
                intent.putStringArrayListExtra("com.telnevel.shelton.music.extra.UNACCEPTABLE_MIME_TYPES",
                        exceptionTypes);
                // Only a started downloader counts one active download; its end lowers the count.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingDownload(fromUri);
                return (true);
            }
        }
        return (false);
    }

    /**
     * Returns true whenever the item is cached and the checks pass, even with an empty path, and
     * before the asynchronous delete finishes. The outcome is reported later by a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0) &&
                WifiOnlyFlag.isEnabled() && currentCache.isCached(fromUri)) {
            final String path = currentCache.getFilePath(fromUri);
            if ((path != null) && (path.length() > 0)) {
                if ((new File(path)).exists()) {
                    // Deletion runs in FileDeleteTask. On success, the callback clears the item's
                    // flag, sets it READY and broadcasts DELETED with the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(final boolean success) {
                            if (success) {
                                currentCache.setItemFlag(fromUri, false);
                                currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
                                        path));
                        }
                    }).execute(path);
                }
                else {
                    // With no file on disk, the item is reset at once and no DELETED broadcast is
                    // sent.
                    currentCache.setItemFlag(fromUri, false);
                    currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return (true);
        } else return (false);
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into cache files other than
     * the open one. It fires autoplay if asked, and releases the download slot when the key is
     * still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.telnevel.shelton.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.telnevel.shelton.music.extra.KEY");
                if ((key == null) || (key.length() <= 0)) return;
                final String path = intent.getStringExtra("com.telnevel.shelton.music.extra.PATH");
                // A PendingIntent that has been cancelled is skipped without error.
                if (intent.getBooleanExtra("com.telnevel.shelton.music.extra.AUTOPLAY", false)) {
                    final PendingIntent autoplay_intent =
                            intent.getParcelableExtra("com.telnevel.shelton.music.extra.AUTOPLAY_INTENT");
                    if (autoplay_intent != null)
                        try {
                            autoplay_intent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                }
                // Only a key still pending lowers the count; DOWNLOADED is broadcast in both
                // branches.
                if (isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    // Clamping at zero keeps extra end events from driving the count negative.
                    // When the last download ends, the cache is saved, then the foreground state
                    // is left and its notification removed.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.telnevel.shelton.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.telnevel.shelton.music.extra.KEY");
                if ((key == null) || (key.length() <= 0) || !isDownloadPending(key)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.telnevel.shelton.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.telnevel.shelton.music.extra.KEY");
                if ((key == null) || (key.length() <= 0) || !isDownloadPending(key)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * `current` is true when the download was started for the file open now. Events for another
     * file are still applied when currentCache happens to hold the URI; all others are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.telnevel.shelton.music.extra.AUDIO_CACHE_FILENAME");
            final boolean current = ((filename != null) && filename.equals(currentFilename));
            if ("com.telnevel.shelton.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.telnevel.shelton.music.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0) ||
                        (!current && !currentCache.hasItem(fromUri))) return;
                final String toPath = intent.getStringExtra("com.telnevel.shelton.music.extra.TO_PATH");
                currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                // A download announced by the downloader joins the pending set even if this
                // instance did not start it, and a URI already present is not added twice.
                addPendingDownload(fromUri);
                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.telnevel.shelton.music.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.telnevel.shelton.music.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.telnevel.shelton.music.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.telnevel.shelton.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.telnevel.shelton.music.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Updates the current map when the download belongs to it or the map already
                    // has the URI. For a download from another file, this block and the hand-off
                    // below both run.
                    if (current || currentCache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.telnevel.shelton.music.extra.TO_PATH");
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.telnevel.shelton.music.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplay_intent =
                                    intent.getParcelableExtra("com.telnevel.shelton.music.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null)
                                try {
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                        }
                        // Read before the removal below, since isDownloadPending would already be
                        // false afterwards.
                        boolean broadcast = (current || isDownloadPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // DOWNLOADED goes out whether or not the URI was pending; only the count
                        // update depends on `broadcast`.
                        broadcastDownloaded(fromUri, toPath);
                        if (broadcast) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The result belongs to a file not open now, so it is sent on to
                    // AudioCacheUpdater.
                    if (!current) {
                        // The download belongs to another cache file: let AudioCacheUpdater record it there
                        final String toPath = intent.getStringExtra("com.telnevel.shelton.music.extra.TO_PATH");
                        // The file name, URI and path are all required, because the updater needs
                        // each one to record the download.
                        if ((filename == null) || filename.isEmpty() ||
                                (fromUri == null) || fromUri.isEmpty() ||
                                (toPath == null) || toPath.isEmpty()) return;
                        final Intent updaterIntent = new Intent("com.telnevel.shelton.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // Copies every downloader extra, such as AUTOPLAY and its PendingIntent,
                        // then sets the file name, KEY and PATH that the updater's result
                        // broadcast echoes back.
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.telnevel.shelton.music.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.telnevel.shelton.music.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.telnevel.shelton.music.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.telnevel.shelton.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.telnevel.shelton.music.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0) ||
                        (!current && !currentCache.hasItem(fromUri))) return;
                final long current_bytes = intent.getLongExtra("com.telnevel.shelton.music.extra.PROGRESS_BYTES", 0);
                final long total_bytes = intent.getLongExtra("com.telnevel.shelton.music.extra.TOTAL_BYTES", 0);
                String name = "";
                final String path = intent.getStringExtra("com.telnevel.shelton.music.extra.TO_PATH");
                if (path != null) {
                    // The name is the text after the last '/' or, failing that, the last '\'. For
                    // example, "/x/song.mp3" gives "song.mp3", "C:\a\b.mp3" gives "b.mp3", and
                    // "song.mp3" stays as it is.
                    int n = path.lastIndexOf('/');
                    if (n < 0) n = path.lastIndexOf('\\');
                    if (n >= 0) name = path.substring(n + 1);
                    else name = path;
                }
                // Byte counts are narrowed to int for the progress bar; both default to 0 when the
                // extras are absent.
                Notification notification = getNotificationBuilder().setContentText(name)
                        .setProgress((int) total_bytes, (int) current_bytes, false).build();
                // Posting under the startForeground id updates the foreground notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.telnevel.shelton.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.telnevel.shelton.music.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0) ||
                        (!current && !currentCache.hasItem(fromUri))) return;
                // The status is set even when the URI is not pending; the slot is released only
                // for the current file or a pending URI.
                currentCache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                if (current || isDownloadPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.telnevel.shelton.music.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.telnevel.shelton.music.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0) ||
                        (!current && !currentCache.hasItem(fromUri))) return;
                // The item is marked ERROR before the message goes out, so a listener reading the
                // item sees the failure state.
                currentCache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                final String message = intent.getStringExtra("com.telnevel.shelton.music.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction("com.telnevel.shelton.music.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The message travels in the ERROR_MESSAGE extra of the ERROR broadcast;
                    // without one, an error with an empty file is sent instead.
                    errorIntent.putExtra("com.telnevel.shelton.music.extra.ERROR_MESSAGE", message);
                    localBroadcastManager.sendBroadcast(errorIntent);
                }
                else broadcastError();
                // As with a cancel, the count drops only for the open file's download or a pending
                // URI.
                if (current || isDownloadPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another file into the open
     * cache and deletes that file. A plain load replaces the current map, but only if it is still
     * the file loading or the one open.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.telnevel.shelton.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telnevel.shelton.music.extra.FILENAME");
                if ((filename == null) || (filename.length() <= 0)) return;
                if (intent.getBooleanExtra("com.telnevel.shelton.music.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    // The merge needs a map registered under the loaded name, and never merges the
                    // open file into itself.
                    if ((filename.length() > 0) && !filename.equals(currentFilename)) {
                        AudioCacheMap oldCache = getCache(filename);
                        if (oldCache != null) {
                            oldCache.deleteListener = deleteCallback;
                            oldCache.statusListener = statusCallback;
                            if ((oldCache != currentCache) && (currentCache != null))
                                oldCache.mergeFrom(currentCache);
                            currentCache = oldCache;
                            // The merged map is registered under the open file's name, so saves
                            // and getCache for that name reach it. The loaded name's own entry is
                            // removed below.
                            AudioCacheService.registerCache(currentFilename, currentCache);
                            // The merged-away file lies in the app's private files directory and
                            // is deleted there; the result of the deletion is ignored.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(final boolean success) {
                                        // NOP
                                    }
                                }).execute(path);
                            }
                            // Recording the name as not found makes isNotFound report true for it
                            // afterwards.
                            markNotFound(AudioCacheService.this, filename);
                            if ((filename != null) && (filename.length() > 0) && (caches != null))
                                caches.remove(filename);
                            merged = true;
                        }
                    }
                    // Only a merge that took place counts as a change and is announced as LOADED.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                    // Switching with merge true keeps entries the in-memory map picked up while
                    // the load ran, by merging them into the loaded map.
                    switchCache(filename, true);
                    if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
                    // Stamping the change time makes the merged result due for the next
                    // saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            } else if ("com.telnevel.shelton.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telnevel.shelton.music.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.telnevel.shelton.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.telnevel.shelton.music.extra.FILENAME");
                if (intent.getBooleanExtra("com.telnevel.shelton.music.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.telnevel.shelton.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telnevel.shelton.music.extra.FILENAME");
                if (!intent.getBooleanExtra("com.telnevel.shelton.music.extra.MERGE_AND_DELETE", false) &&
                        (filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the running save only. Every outcome clears
     * savingFilename before starting any queued load, so that load is never refused while the save
     * still counts as running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.telnevel.shelton.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.telnevel.shelton.music.extra.FILENAME");
                if ((filename == null) || !filename.equals(savingFilename)) return;
                // Marks the changes made before the save started as saved; a change made while it
                // ran keeps hasChanged() true.
                lastSaveTime = savingStartTime;
                // The saver's SAVED is re-announced on this service's own action, carrying the
                // file name.
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.telnevel.shelton.music.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.telnevel.shelton.music.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFilename = "";
                if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                    startLoading(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            } else if ("com.telnevel.shelton.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telnevel.shelton.music.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.telnevel.shelton.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telnevel.shelton.music.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return (new ServiceBinder<>(this));
    }

    /**
     * The notification channel is low importance, hidden on the lock screen, and has no badge,
     * lights or vibration. It is created only on Android O and later, where channels exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map is also replaced when it is AudioCacheMap.EMPTY_MAP, so statusCallback is never
        // attached to that shared object.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY_MAP))
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);
        currentCache.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telnevel.shelton.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telnevel.shelton.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telnevel.shelton.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telnevel.shelton.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telnevel.shelton.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // Clearing the saving name here means no earlier save blocks the first startSaving.
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telnevel.shelton.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telnevel.shelton.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telnevel.shelton.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telnevel.shelton.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telnevel.shelton.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.telnevel.shelton.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telnevel.shelton.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telnevel.shelton.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.telnevel.shelton.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.telnevel.shelton.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Every action may omit FILENAME and fall back to the open file. START and SET_ITEM do nothing
     * here, and unknown actions are ignored. START_NOT_STICKY means the system will not restart a
     * killed service on its own.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.telnevel.shelton.music.AudioCache.action.START")) {
            // Nothing to do; setup happens in onCreate()
        } else if (action.equals("com.telnevel.shelton.music.AudioCache.action.SAVE_CACHE")) {
            // Save current in-memory cache to an on-disk file by launching AudioCacheSaver service
            String filename = intent.getStringExtra("com.telnevel.shelton.music.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) filename = currentFilename;
            // With ONLY_IF_CHANGED the save runs only when hasChanged() is true; without it, the
            // save always runs.
            if (!intent.getBooleanExtra("com.telnevel.shelton.music.extra.ONLY_IF_CHANGED", false) ||
                    hasChanged()) saveCache(filename);
        } else if (action.equals("com.telnevel.shelton.music.AudioCache.action.LOAD_CACHE")) {
            // Load current in-memory cache from an on-disk file by launching AudioCacheLoader service
            String filename = intent.getStringExtra("com.telnevel.shelton.music.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) filename = currentFilename;
            startLoading(filename);
        } else if (action.equals("com.telnevel.shelton.music.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.telnevel.shelton.music.AudioCache.action.DOWNLOAD")) {
            // Add specific item from URI to cache and download it to the local device
            final String from = intent.getStringExtra("com.telnevel.shelton.music.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.telnevel.shelton.music.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.telnevel.shelton.music.extra.AUTOPLAY", false);
            final PendingIntent autoplay_intent = intent.getParcelableExtra("com.telnevel.shelton.music.extra.AUTOPLAY_INTENT");
            // The result is ignored; the outcome reaches listeners through ALREADY_IN_CACHE,
            // DOWNLOADING, DOWNLOADED or ERROR broadcasts.
            download(from, overwrite, autoplay, autoplay_intent);
        } else if (action.equals("com.telnevel.shelton.music.AudioCache.action.DELETE")) {
            // Delete cached item and reset it to non-cached state
            final String from = intent.getStringExtra("com.telnevel.shelton.music.extra.FROM_URI");
            deleteItem(from);
        }
        return (START_NOT_STICKY);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return (true);
    }

    /**
     * Receivers are unregistered first, so no late result changes state during teardown. The final
     * save then starts a saver, and startSaving registers the map by name so the saver can still
     * find it. Finally the listeners are detached and the field cleared, after which the
     * AudioCacheApi methods return their empty defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so a save ending now is not tracked by
        // savingFilename.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
}
