/*
 * Tests rules of Playlist, TimeFormatter and StreamMetadata that run as plain JUnit without
 * Robolectric. Each repeat-mode test builds a three-track playlist, sets the current index, and
 * checks the return value of next() or previous() together with the index that follows. Shuffle
 * order is replaced by a fixed list so each step can be predicted. The metadata tests feed
 * status-page lines straight to parse().
 */
package com.telnevel.shelton.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** The rules the jobs rest on that need no Android runtime. */
public class RulesTest {
  private static Playlist threeTracks(Playlist.RepeatMode repeatMode, int current) {
    // The builder gets null and only file names; the titles, descriptions and types arrays are
    // empty, and the repeat mode is set before build().
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
    builder.setTracks(new String[] {"a", "b", "c"}, new String[0], new String[0], new String[0]);
    builder.repeatMode = repeatMode;
    Playlist playlist = builder.build();
    playlist.setCurrentIndex(current);
    return playlist;
  }

  @Test
  public void repeatOffStopsAfterTheLastTrack() {
    Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, 2);
    // With repeat off, next() from the last track returns false and keeps index 2; previous() from
    // index 0 also returns false.
    assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, playlist.getCurrentIndex());
    playlist.setCurrentIndex(0);
    assertFalse(playlist.previous());
    assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(1, playlist.getCurrentIndex());
  }

  @Test
  public void repeatAllWrapsBothWays() {
    Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS, 2);
    // Repeat all wraps forward from 2 to 0 and back from 0 to 2, and both moves return true.
    assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.previous());
    assertEquals(2, playlist.getCurrentIndex());
  }

  @Test
  public void repeatOneRepeatsAtTheEndOfATrackButNotOnATap() {
    Playlist playlist = threeTracks(Playlist.RepeatMode.ONE_TRACK, 1);
    // One-track repeat keeps index 1 when a track completes, but a manual next still moves on to
    // 2.
    assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(1, playlist.getCurrentIndex());
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(2, playlist.getCurrentIndex());
  }

  @Test
  public void shuffleFollowsTheShuffleOrder() {
    Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, 2);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Order [2, 0, 1] with current 2: the first next goes to 0, the second to 1, and the third
    // returns false because repeat is off.
    playlist.shuffleOrder = Arrays.asList(2, 0, 1);
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(1, playlist.getCurrentIndex());
    assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
    playlist.shuffle();
    // After shuffle() the order must still hold each of 0, 1 and 2 exactly once.
    assertEquals(Arrays.asList(0, 1, 2), playlist.shuffleOrder.stream().sorted().toList());
  }

  @Test
  public void samePlaylistMeansSameId() {
    Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, 0);
    playlist.id = "x";
    Playlist copy = threeTracks(Playlist.RepeatMode.OFF, 0);
    copy.id = "x";
    assertTrue(playlist.isSamePlaylist(copy));
    copy.id = "y";
    assertFalse(playlist.isSamePlaylist(copy));
    // A null playlist is never the same playlist.
    assertFalse(playlist.isSamePlaylist(null));
  }

  @Test
  public void timesReadMinutesAndSeconds() {
    // Milliseconds become minutes:seconds, truncated: 59999 gives 0:59 and 61000 gives 1:01.
    // 4500000 gives 75:00, because minutes are not folded into hours, and a negative value gives
    // 0:00.
    assertEquals("0:00", TimeFormatter.format(0));
    assertEquals("0:59", TimeFormatter.format(59999));
    assertEquals("1:01", TimeFormatter.format(61000));
    assertEquals("75:00", TimeFormatter.format(4500000));
    assertEquals("0:00", TimeFormatter.format(-1));
  }

  @Test
  public void statusPageLineIsParsed() {
    // Six numbers and then a title, wrapped in HTML. The title keeps its own comma, so everything
    // after the sixth comma is the title.
    StreamMetadata metadata = StreamMetadata.parse("<html><body>3,1,9,100,5,128,Artist - Song, live</body></html>");
    assertEquals(3, metadata.currentListeners);
    assertEquals(1, metadata.status);
    assertEquals(9, metadata.peakListeners);
    assertEquals(100, metadata.maxListeners);
    assertEquals(5, metadata.uniqueListeners);
    assertEquals(128, metadata.bitrate);
    assertEquals("Artist - Song, live", metadata.getServerTitle());
  }

  @Test
  public void shortOrGarbledStatusPageGivesEmptyMetadata() {
    // Too few fields, a field that is not a number, or no data at all each give the one shared
    // empty instance, whose title is "".
    assertSame(StreamMetadata.empty(), StreamMetadata.parse("3,1,9,100,5,128"));
    assertSame(StreamMetadata.empty(), StreamMetadata.parse("x,1,9,100,5,128,Song"));
    assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html>Not found</html>"));
    assertEquals("", StreamMetadata.empty().getServerTitle());
  }
}
