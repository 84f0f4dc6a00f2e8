/*
 * Drives the launched player screen through taps, menu items and simulated time, then checks both
 * the views and the real AudioService bound behind them. Each helper ends with settle, so the
 * service starts and broadcasts an action causes finish before the checks run. Time moves only
 * when wait advances the main looper, which drives progress updates, blinking and track ends. The
 * tests rely on the launch playlist's rows: Tone A, Tone B, a remote tone and a live stream that
 * the error test makes fail.
 */
package com.telnevel.shelton.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player screen as a user drives it, through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  private final AppHost host = new AppHost();
  private Audio620632 activity;
  private AudioService service;

  @Before
  public void open() {
    // Every track lasts 61 s and prepares at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
    // The media info provider is set before launch, so every player the service creates uses it.
    activity = host.launch();
    service = host.service(AudioService.class);
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * getChildAt indexes laid-out children, which match adapter positions only while the list is not
   * scrolled.
   */
  private void tapRow(int position) {
    ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).performClick();
    host.settle();
  }

  private void tap(int id) {
    activity.findViewById(id).performClick();
    host.settle();
  }

  private void menu(int id) {
    shadowOf(activity).clickMenuItem(id);
    host.settle();
  }

  private void wait(int millis) {
    // Advances the main looper's clock by millis, running every timer that falls due in between.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.settle();
  }

  @Test
  public void tappingARowPlaysThatTrack() {
    tapRow(1);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals("Tone B", text(R.id.track_title));
    assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    // The seek bar's maximum is the duration, 61000, which reads as 1:01.
    assertEquals(61000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    assertEquals("1:01", text(R.id.time_total));
    wait(2000);
    // After 2000 ms of simulated time the elapsed text reads 0:02.
    assertEquals("0:02", text(R.id.time_current));
  }

  @Test
  public void playPauseAndStop() {
    tap(R.id.play);
    assertEquals("Tone A", text(R.id.track_title));
    wait(1000);
    tap(R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, service.getState());
    View elapsed = activity.findViewById(R.id.time_current);
    wait(500);
    int first = elapsed.getVisibility();
    wait(500);
    // Two readings taken 500 ms apart must differ while playback is paused.
    assertTrue("the elapsed time blinks", first != elapsed.getVisibility());
    menu(R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    // Stop resets the elapsed time to 0:00 and shows the play button again.
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void prevAndNextGoToTheServiceWhileThisPlaylistPlays() {
    tapRow(0);
    tap(R.id.next);
    assertEquals("Tone B", text(R.id.track_title));
    tap(R.id.prev);
    assertEquals("Tone A", text(R.id.track_title));
    // At the end of a track, with repeat off, the next one plays.
    wait(61500);
    // 61500 ms passes the 61000 ms end of Tone A, so the service moves on to Tone B.
    assertEquals("Tone B", service.getNowPlayingText());
  }

  @Test
  public void prevAndNextOnlyMoveTheSelectionOtherwise() {
    // setPlaylist(null) detaches the service's playlist; two nexts then leave the second row
    // activated while playback stays stopped.
    service.setPlaylist(null);
    tap(R.id.next);
    tap(R.id.next);
    wait(100);
    RecyclerView list = activity.findViewById(R.id.recycler);
    assertTrue(list.getChildAt(1).isActivated());
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
  }

  @Test
  public void draggingTheSeekBarSeeks() {
    tapRow(0);
    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag would; 30000 ms reads 0:30.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    host.settle();
    assertEquals(30000, service.getPosition());
    assertEquals("0:30", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatModesApplyAndPersist() {
    tapRow(0);
    tap(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    // The repeat indicator cycles: the first tap repeats one track and the second repeats all
    // tracks.
    tap(R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    tap(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    menu(R.id.repeat_mode_off);
    assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    menu(R.id.shuffle_mode_off);
    menu(R.id.repeat_mode_single);
    // Destroys the activity while the host keeps the same service; the relaunched screen must
    // still apply ONE_TRACK and SEQUENTIAL.
    host.screen.pause().stop().destroy();
    activity = host.launch();
    tapRow(2);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
  }

  @Test
  public void shareNamesWhatPlaysAndGoToCurrentTrackShowsItsToast() {
    tapRow(2);
    menu(R.id.share);
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The shared text is the playing title followed by its stream URL.
    assertEquals("Listening to Remote tone http://localhost:8000/remote.ogg",
        send.getStringExtra(Intent.EXTRA_TEXT));
    menu(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void stateBroadcastsCarryTheNamesTheScreenReads() {
    // Listens for the service's state broadcast, whose STATE extra carries the state's name as
    // text.
    List<Intent> heard = UserActions.listen("com.sample.artist.music.broadcast.STATE_CHANGED");
    tapRow(0);
    menu(R.id.stop);
    List<String> states = new ArrayList<>();
    for (Intent intent : heard) {
      states.add(intent.getStringExtra("com.sample.artist.music.extra.STATE"));
    }
    // One tap followed by a stop must produce exactly these three states, in this order.
    assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states);
  }

  @Test
  public void aPlaybackErrorShowsAsTheTitle() {
    // setDataSource throws for this source, which the row at index 3 plays.
    ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/live"), new IOException("no stream"));
    tapRow(3);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    // The title shows the exception's toString, and the service ends in Stopped.
    assertEquals("java.io.IOException: no stream", text(R.id.track_title));
  }
}
