/*
 * Checks the track info dialog for each kind of track: asset tags, a live stream server's status
 * page, a remote file, cancellation and rotation. The app's background tasks go to a paused
 * executor, so info() can open the dialog, run every queued task, and then let the main thread
 * deliver the result before reading the newest dialog. Network tracks are pointed at a local
 * TestServer by changing a row's URL in the shared current playlist.
 */
package com.telnevel.shelton.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** "Track info" from a row's context menu, for each kind of track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private final AppHost host = new AppHost();
  /**
   * Holds background tasks until runAll(), so the tests decide when the lookup runs.
   */
  private final PausedExecutorService tasks = new PausedExecutorService();
  private Audio620632 activity;

  @Before
  public void open() {
    // Must happen before launch so the screen's tasks use this executor.
    ShadowPausedAsyncTask.overrideExecutor(tasks);
    activity = host.launch();
  }

  /** Opens track info for a row and lets its task run to the end. */
  private Dialog info(int row) {
    UserActions.contextMenu(host, activity, row, "Track info");
    tasks.runAll();
    host.settle();
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    // Gives null for a hidden field, so tests can tell "not shown" from empty text.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  private static void pointAt(int row, String url) {
    Audio620632_PlaylistManager.getCurrentPlaylist().getItem(row).url = url;
  }

  @Test
  public void assetShowsItsTags() throws Exception {
    // Maps the asset's file descriptor to a key built from its offset, so metadata registered here
    // matches the source the app opens for the same asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor afd = activity.getAssets().openFd("tone_a.ogg")) {
      DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }
    Dialog dialog = info(0);
    assertEquals("Tone A", text(dialog, R.id.title_text));
    assertEquals("Artist", text(dialog, R.id.artist_text));
    assertEquals("Album", text(dialog, R.id.album_text));
    assertEquals("2024", text(dialog, R.id.year_text));
    assertEquals("A one-second tone at 440 Hz", text(dialog, R.id.description_text));
  }

  @Test
  public void liveStreamShowsTheServersStatus() throws Exception {
    try (TestServer server = new TestServer()
        .serve("/live/7.html", "text/html", "<html><body>3,1,9,100,5,128,Song</body></html>".getBytes())) {
      pointAt(3, server.url("/live"));
      Dialog dialog = info(3);
      String nl = System.getProperty("line.separator");
      assertEquals("Live stream" + nl + nl + "Song", text(dialog, R.id.title_text));
      assertEquals("Online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 9" + nl
          + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }
  }

  @Test
  public void liveStreamWithNoServerShowsTheTitleOnly() throws Exception {
    // The server is started and closed at once, so the URL points at a port where nothing listens;
    // the dialog then shows only the title and hides the status text.
    TestServer gone = new TestServer();
    pointAt(3, gone.url("/live"));
    gone.close();
    Dialog dialog = info(3);
    assertEquals("Live stream", text(dialog, R.id.title_text));
    assertEquals(null, text(dialog, R.id.shoutcast_text));
  }

  @Test
  public void remoteFileShowsTitleAndDescription() throws Exception {
    try (TestServer server = new TestServer().serve("/remote.ogg", "audio/ogg", new byte[] {1, 2, 3})) {
      pointAt(2, server.url("/remote.ogg"));
      Dialog dialog = info(2);
      assertEquals("Remote tone", text(dialog, R.id.title_text));
      assertEquals("A tone served over HTTP", text(dialog, R.id.description_text));
    }
  }

  @Test
  public void cancellingTheProgressDialogCancelsTheTask() {
    UserActions.contextMenu(host, activity, 2, "Track info");
    Dialog progress = ShadowDialog.getLatestDialog();
    // Cancelling before the task runs means no result dialog follows: the progress dialog stays
    // the latest one, now closed.
    progress.cancel();
    tasks.runAll();
    host.settle();
    assertEquals(progress, ShadowDialog.getLatestDialog());
    assertFalse(progress.isShowing());
  }

  @Test
  public void theOpenDialogsInfoSurvivesRotation() throws Exception {
    try (TestServer server = new TestServer().serve("/remote.ogg", "audio/ogg", new byte[] {1})) {
      pointAt(2, server.url("/remote.ogg"));
      Dialog before = info(2);
      // Recreating the screen keeps the showingTrackInfo flag, and showDialog(2) builds a new
      // dialog with the same text without running any task again.
      host.screen.recreate();
      host.settle();
      Audio620632 rotated = host.screen.get();
      assertTrue(rotated.showingTrackInfo);
      rotated.showDialog(2);
      Dialog after = ShadowDialog.getLatestDialog();
      assertNotEquals(before, after);
      assertEquals("Remote tone", text(after, R.id.title_text));
      assertEquals("A tone served over HTTP", text(after, R.id.description_text));
    }
  }
}
