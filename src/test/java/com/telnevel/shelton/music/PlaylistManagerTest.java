/*
 * Checks how the playlist manager service loads, expands, saves and reports the screen's playlist,
 * using real launches, stops and restarts of the screen. Each test records the manager's local
 * broadcasts through listen() and compares their order by the last part of each action name.
 * firstSession() leaves a saved file behind for the tests that start again from it. A fresh
 * AppHost brings a new broadcast manager, so listen() must come after the host it watches. Saved
 * state lives in the app's private file FILE and in preferences that are named after MANAGER.
 */
package com.telnevel.shelton.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The screen's playlist through the real Audio620632_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Ends with a dot so that "action." and "broadcast." names can be appended; without that dot it
   * is also the preferences name used in stoppingSavesAndRestartingReloadsOrExpandsByStatus.
   */
  private static final String MANAGER = "com.sample.artist.music.Audio620632.PlaylistManager.";
  private static final String EXTRA = "com.sample.artist.music.PlaylistManager.extra.";
  /**
   * Name of the saved playlist in the app's private files directory, where every test looks for it
   * through getFileStreamPath.
   */
  private static final String FILE = "Audio620632_playlist.json";
  private final AppHost host = new AppHost();
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Keeps only the text after the last dot, so "...broadcast.PLAYLIST_SAVED" becomes
   * "PLAYLIST_SAVED". The result keeps delivery order, so tests can compare whole sequences.
   */
  private static List<String> actions(List<Intent> heard) {
    return heard.stream().map(Intent::getAction).map(a -> a.substring(a.lastIndexOf('.') + 1)).toList();
  }

  /** Listens from now on; a new AppHost starts a new broadcast manager, so call it after one. */
  private static List<Intent> listen() {
    return UserActions.listen(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
        MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
  }

  /**
   * Counts the adapter's items rather than laid-out child views, so it gives the length of the
   * playlist itself.
   */
  private static int rows(Audio620632 activity) {
    return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
  }

  private static MenuItem refreshItem(Audio620632 activity) {
    // The screen's toolbar is reached through the appcompat action bar id. findItem returns null
    // when no refresh entry was added, which the offline test checks.
    Toolbar toolbar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
    return toolbar.getMenu().findItem(R.id.refresh);
  }

  /** Opens the screen, marks track 2 current and closes it, which saves the playlist. */
  private void firstSession() {
    Audio620632 activity = host.launch();
    // The index is set on the shared current playlist before the stop, so the saved file records
    // track 2 as current; nextStartLoadsTheSavedPlaylist checks this through the activated row.
    Audio620632_PlaylistManager.getCurrentPlaylist().setCurrentIndex(2);
    host.screen.pause().stop();
    // Lets the save started by stop() finish and broadcast before the screen is destroyed.
    host.settle();
    host.screen.destroy();
  }

  /**
   * Rewrites only the "savedAt" key and keeps every other field, so a later launch sees a playlist
   * that differs only in its age.
   */
  private void setSavedAt(long time) throws Exception {
    File file = context.getFileStreamPath(FILE);
    JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(json.put("savedAt", time).toString().getBytes("UTF-8"));
    }
  }

  @Test
  public void firstStartExpandsAndSavesThePlaylist() {
    List<Intent> heard = listen();
    Audio620632 activity = host.launch();
    // With no file yet, loading fails first, then the list is built from the arrays and saved, and
    // only after that is the status SAVED.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(heard));
    assertEquals(4, rows(activity));
    assertTrue(context.getFileStreamPath(FILE).exists());
    assertEquals(PlaylistStatus.SAVED, Audio620632_PlaylistManager.readStatus(activity));
  }

  @Test
  public void nextStartLoadsTheSavedPlaylist() {
    firstSession();
    // A new host stands for a new process; listen() is called after it because the host replaces
    // the broadcast manager.
    AppHost next = new AppHost();
    List<Intent> heard = listen();
    Audio620632 activity = next.launch();
    assertEquals("PLAYLIST_LOADED", actions(heard).get(0));
    assertEquals(4, rows(activity));
    assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).isActivated());
  }

  @Test
  public void aPlaylistOlderThanADayOrFromTheFutureIsExpandedAgain() throws Exception {
    firstSession();
    // Two save times are tried: 25 hours ago, which is more than a day, and one minute ahead of
    // now. Both must be reported as STALE.
    for (long savedAt : new long[] {System.currentTimeMillis() - 25 * 3600_000L, System.currentTimeMillis() + 60_000L}) {
      setSavedAt(savedAt);
      AppHost next = new AppHost();
      List<Intent> heard = listen();
      next.launch();
      // The status travels as an extra on the first broadcast, which is PLAYLIST_NOT_LOADED.
      assertEquals(PlaylistStatus.STALE.name(), heard.get(0).getStringExtra(EXTRA + "STATUS"));
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(heard));
    }
  }

  @Test
  public void refreshShowsASpinnerUntilTheListIsExpanded() {
    Audio620632 activity = host.launch();
    MenuItem refresh = refreshItem(activity);
    // Choosing refresh puts a spinner in the item's action view; settle() runs the expansion, and
    // the spinner is removed when the expansion ends.
    activity.onOptionsItemSelected(refresh);
    assertNotNull(refresh.getActionView());
    host.settle();
    assertNull(refresh.getActionView());
    assertEquals(4, rows(activity));
  }

  @Test
  public void stoppingSavesAndRestartingReloadsOrExpandsByStatus() {
    host.launch();
    // Listening starts after the launch, so the launch's own broadcasts stay out of the list and
    // index 0 is the save made on stop.
    List<Intent> heard = listen();
    host.screen.pause().stop();
    host.settle();
    assertEquals(Arrays.asList("PLAYLIST_SAVED"), actions(heard));
    host.screen.restart();
    host.settle();
    // Index 1, because index 0 is still the PLAYLIST_SAVED from the first stop.
    assertEquals("PLAYLIST_LOADED", actions(heard).get(1));
    host.screen.pause().stop();
    host.settle();
    heard.clear();
    // Writes EXPANDED into the manager's preferences, named by MANAGER without its trailing dot,
    // so the next restart must expand and save instead of loading.
    context.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit()
        .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
    host.screen.restart();
    host.settle();
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(heard));
  }

  private Intent request(String action) {
    // Explicit intent to the manager service with an action under MANAGER + "action.".
    return new Intent(MANAGER + "action." + action, null, context, Audio620632_PlaylistManager.class);
  }

  private String handle(Intent intent) {
    List<Intent> heard = listen();
    // handleIntent() runs the service's work on the test thread. The first broadcast's STATUS
    // extra is the outcome returned.
    Robolectric.buildIntentService(Audio620632_PlaylistManager.class, intent).create().handleIntent();
    host.settle();
    return heard.get(0).getStringExtra(EXTRA + "STATUS");
  }

  @Test
  public void errorsAreBroadcastWithTheirStatus() {
    // An empty file name makes both loading and saving fail.
    assertEquals("ERROR_LOADING", handle(request("LOAD").putExtra(EXTRA + "FILENAME", "")));
    assertEquals("ERROR_SAVING", handle(request("SAVE").putExtra(EXTRA + "FILENAME", "")));
    // EXPAND is sent without the resource-array extras.
    assertEquals("ERROR_EXPANDING", handle(request("EXPAND")));
    // A file that is not JSON cannot be loaded.
    context.getFileStreamPath(FILE).getParentFile().mkdirs();
    // Writes text that is not JSON under the real file name, so loading fails while parsing rather
    // than for want of a name.
    try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(FILE))) {
      out.write("not json".getBytes());
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
    assertEquals("ERROR_LOADING", handle(request("LOAD").putExtra(EXTRA + "FILENAME", FILE)));
    // The status is read through a different context, the service's, so the stored status does not
    // depend on the activity.
    assertEquals(PlaylistStatus.ERROR_LOADING, Audio620632_PlaylistManager.readStatus(host.service(AudioService.class)));
  }

  @Test
  public void cancelStopsLoadingAndExpanding() {
    Audio620632_PlaylistManager.setCurrentPlaylist(new Playlist("p"));
    for (String action : new String[] {"LOAD", "EXPAND"}) {
      List<Intent> heard = listen();
      IntentServiceController<Audio620632_PlaylistManager> manager = Robolectric.buildIntentService(
          Audio620632_PlaylistManager.class, request(action).putExtra(EXTRA + "FILENAME", FILE)
              .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio620632_track_files)
              .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio620632_track_titles)
              .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio620632_track_descriptions)
              .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio620632_track_types)).create();
      // CANCEL arrives through onStartCommand before the queued request is handled, so the work
      // sees it and reports "CANCELLED_" + action + "ING", e.g. CANCELLED_LOADING.
      manager.get().onStartCommand(request("CANCEL"), 0, 1);
      manager.handleIntent();
      host.settle();
      assertEquals("CANCELLED_" + action + "ING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
    }
  }

  @Test
  public void offlineTheListComesStraightFromTheArraysWithNoRefresh() {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network makes the app behave as offline.
    shadowOf(manager).setActiveNetworkInfo(null);
    List<Intent> heard = listen();
    Audio620632 activity = host.launch();
    assertEquals(4, rows(activity));
    // Offline, the manager is never called: no broadcast is heard, no refresh entry exists and no
    // file is written.
    assertTrue(heard.isEmpty());
    assertNull(refreshItem(activity));
    assertFalse(context.getFileStreamPath(FILE).exists());
  }

  @Test
  public void saveAndLoadKeepEveryField() throws Exception {
    Playlist playlist = new Playlist("id");
    playlist.name = "name";
    playlist.activityClassName = "class";
    playlist.folder = "folder";
    playlist.category = "category";
    playlist.description = "description";
    playlist.options = "options";
    playlist.source = Playlist.PlaylistSource.AUTOMATIC;
    playlist.loadMode = Playlist.PlaylistBuilder.BuilderLoadMode.FROM_RESOURCES;
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.playerState = AudioService.PlaybackState.Paused;
    AudioItem item = new AudioItem("http://x/y.ogg", "title", "text", AudioItem.TrackType.REMOTE);
    item.album = "album";
    item.albumArtist = "album artist";
    item.artist = "artist";
    playlist.items.add(item);
    playlist.items.add(new AudioItem("a.ogg", null, null, AudioItem.TrackType.ASSET));
    playlist.shuffleOrder = Arrays.asList(1, 0);
    playlist.setCurrentIndex(1);
    long before = System.currentTimeMillis();
    new Playlist.PlaylistLoader(playlist).save(context, "round.json");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "round.json");
    // The saved timestamp must fall between the moment before the save and now.
    assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    Playlist copy = new Playlist(loader, context);
    // Every instance field of Playlist is compared by reflection, so a field that does not survive
    // save and load fails with its own name as the message.
    for (java.lang.reflect.Field field : Playlist.class.getDeclaredFields()) {
      if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
        field.setAccessible(true);
        assertEquals(field.getName(), field.get(playlist), field.get(copy));
      }
    }
  }
}
