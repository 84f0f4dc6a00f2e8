/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static query
 * helpers can read the status from any context. The playlist that was loaded or expanded last is
 * kept in a static field. Expand and save read that field, so a load or setCurrentPlaylist must
 * come first. A cancel intent is acted on in onStartCommand on the main thread while the worker
 * may be busy; onHandleIntent does nothing further with it.
 */
package com.telnevel.shelton.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.telnevel.shelton.music.Playlist.PlaylistExpander;
import com.telnevel.shelton.music.Playlist.PlaylistExpander.ExpandState;
import com.telnevel.shelton.music.Playlist.PlaylistLoader;
import com.telnevel.shelton.music.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio620632_PlaylistManager extends IntentService {
  /**
   * Also used as the preferences file name and, with a trailing dot, as the public prefix.
   */
  private static final String TAG = "com.sample.artist.music.Audio620632.PlaylistManager";
  /**
   * 24 hours. It applies only when a load intent lacks the max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
  private static final String EXTRA_STATUS = "com.sample.artist.music.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILENAME = "com.sample.artist.music.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.sample.artist.music.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.sample.artist.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String ACTION_LOAD = "com.sample.artist.music.Audio620632.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.sample.artist.music.Audio620632.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.sample.artist.music.Audio620632.PlaylistManager.action.CANCEL";
  private static final String EXTRA_FILES_RES_ID = "com.sample.artist.music.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sample.artist.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sample.artist.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String ACTION_SAVE = "com.sample.artist.music.Audio620632.PlaylistManager.action.SAVE";
  private static final String EXTRA_TITLES_RES_ID = "com.sample.artist.music.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sample.artist.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String PREFS_NAME = TAG;
  private static final String PREF_STATUS = "STATUS";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.sample.artist.music.Audio620632.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.sample.artist.music.Audio620632.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sample.artist.music.Audio620632.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sample.artist.music.Audio620632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = "com.sample.artist.music.Audio620632.PlaylistManager.broadcast.ERROR";
  
  /**
   * Static, so it is shared across service instances and outlives each one. It is written on a
   * successful load or expand and by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  	
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The only assignment sets it to true, so once cancelled, this instance treats later loads and
   * expands as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Reused for saving as well as loading; onDestroy checks status to tell the two apart.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  
  public Audio620632_PlaylistManager() {
    super("Audio620632_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check, so a stored playlist of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(Audio620632_PlaylistManager.ACTION_LOAD, null, context, Audio620632_PlaylistManager.class);
	intent.putExtra(Audio620632_PlaylistManager.EXTRA_FILENAME, filename);
	intent.putExtra(Audio620632_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
  }
  
  /**
   * Returns null when the load was cancelled, failed, stale, missing or hit an I/O error. On a
   * cancelled or FAILED load no status is set here, so the caller's LOADING remains.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist playlist = null;
	loader = new PlaylistLoader();
	if (loader != null) {
	  try {
		long loadStartTime = System.currentTimeMillis();
		loader.load(this, filename);
		if (!loader.isCancelled() && loader.state != LoadState.FAILED) {
		  // Example: with the 24-hour default of 86,400,000 ms, a timestamp 25 hours before the
		  // load start gives 90,000,000, which is too old and yields STALE. A timestamp later than
		  // the start gives a negative age, which is also treated as STALE.
		  long loadedAgoMillis = loadStartTime - loader.timestamp;
		  // A stored playlist older than the allowed age is not used
		  if (maxAgeMillis > 0) {
			if (loadedAgoMillis < 0 || loadedAgoMillis > maxAgeMillis) {
			  setStatus(PlaylistStatus.STALE);
			  return playlist;
			}
		  }
		  playlist = new Playlist(loader, this);
		  setStatus(PlaylistStatus.FRESH);
		  // AudioService is told before onHandleIntent broadcasts the load.
		  AudioService.onPlaylistLoaded(playlist);
		}
		return playlist;
	  } catch(FileNotFoundException fnf) {
		setStatus(PlaylistStatus.NOT_FOUND);
	  } catch(IOException ioe) {
		  ioe.printStackTrace();
		  setStatus(PlaylistStatus.ERROR_LOADING);
	  }
    }
    return playlist;
  }

  /**
   * A missing key yields UNKNOWN; a stored string that names no PlaylistStatus constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {if (prefs.contains(PREF_STATUS)) {status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));}}
    return status;
  }

  public static String getPrefix() {
    return TAG + ".";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
   * otherwise the status goes SAVING, then SAVED, and the saved broadcast is sent.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    	return;
    }
    setStatus(PlaylistStatus.SAVING);
    try {
      loader = new PlaylistLoader(playlist);
      if (loader != null) {
    	loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      }
    } catch(IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so the new status is persisted before the broadcast that usually
   * follows.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  private void saveStatus(final String name, final PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
    	editor.putString(name, value.name());
    	editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status, not a live field, so they report the last value
   * written even after the service instance is gone.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    return (readStatus(ctx) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.SAVING) || (status ==  PlaylistStatus.EXPANDING);
  }

  /**
   * The status extra is the current field value, so callers set the error status first, as every
   * caller here does.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
	// broadcastManager is assigned in onCreate, which the platform runs before any intent is
	// handled.
	broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void broadcastSaved(final String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader in use for a save is left running; a pending or running load is marked cancelled,
    // and a pending or running expansion is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.state == LoadState.PENDING || loader.state == LoadState.RUNNING) {
        loader.state = LoadState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.state == ExpandState.PENDING || expander.state == ExpandState.RUNNING) {
    	expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
	  // Set before the extras are checked, so status readers see LOADING for the whole attempt.
	  setStatus(PlaylistStatus.LOADING);
	  String filename = intent.getStringExtra(EXTRA_FILENAME);
	  // The 24-hour default applies only when the extra is absent; createLoadIntent always
	  // supplies 0.
	  long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	  if (filename == null || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_LOADING);
	    broadcastError(filename, null);
	    return;
	  } else {
		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		// Checked after loadPlaylist returns, because a cancel can arrive on the main thread
		// during the load. Cancellation outranks any result, including an expander cancelled
		// during an earlier intent.
		if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
		  setStatus(PlaylistStatus.CANCELLED_LOADING);
		  broadcastError(filename, null);
		  return;
		} else
		  if (null != playlist) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast is sent, so a receiver calling getCurrentPlaylist sees
			// the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		  } else {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status extra says why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
			// the loader failed without throwing.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		  }
	    }
	}
    else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works only on a playlist already loaded or set; with none it reports
      // ERROR_EXPANDING.
      Playlist inputPlaylist = currentPlaylist;
      if (inputPlaylist == null) {
	      setStatus(PlaylistStatus.ERROR_EXPANDING);
	      broadcastError(null, null);
	      return;
      }
      String playlistId = inputPlaylist.id;
      Playlist expandedPlaylist = null;
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      boolean saveAfter = false;
      // A null filename passes this check, so saveAfter can be true and savePlaylist then rejects
      // the null with ERROR_SAVING.
      if (!"".equals(filename)) {
    	saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      }
      if (cancelled) {
    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	broadcastError(null, inputPlaylist.id);
    	return;
      } else {
        Resources res = getResources();
        if (res != null) {
      		expander = new PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
      		if (expander != null) {
      		  String[] files = res.getStringArray(filesResId);
      		  String[] titles = res.getStringArray(titlesResId);
      		  String[] descriptions = res.getStringArray(descriptionsResId);
      		  String[] trackTypes = res.getStringArray(trackTypesResId);
    		  // The input playlist's metadata is copied onto the expander so the built playlist
    		  // carries it.
    		  expander.source = inputPlaylist.source;
    		  expander.category = inputPlaylist.category;
    		  expander.description = inputPlaylist.description;
    		  expander.options = inputPlaylist.options;
    		  expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
      		}
        }
      }
      // As with loading, a cancel that lands during expansion outranks a built playlist.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      } else if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the input playlist; the expanded one becomes current just below.
        AudioService.onPlaylistExpanded(inputPlaylist);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
        // The save runs within the same intent after the EXPANDED broadcast, so the status moves
        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
        if (saveAfter) {
          savePlaylist(expandedPlaylist, filename);
          return;
        }
	  } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
    }
    else if (ACTION_SAVE.equals(action)) {
      // Set here and again inside savePlaylist when its inputs are valid.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    } else if (ACTION_CANCEL.equals(action)) {
      return;
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel can stop a load or expansion
   * that is running on the worker. The cancel intent is still passed to super and queued
   * afterwards.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
	  if (ACTION_CANCEL.equals(action)) {
	    cancelled = true;
	    if (loader != null) {
	      loader.state = LoadState.CANCELLED;
	    }
	    if (expander != null) {
	      expander.cancel();
	    }
	    stopSelf();
	  }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
