/*
 * Checks that a first launch shows the four shipped tracks in order and an idle player with "no
 * track" and a total time of 0:00.
 */
package com.telnevel.shelton.music;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
  @Test
  public void screenOpensWithTheShippedTracks() {
    Audio620632 activity = new AppHost().launch();
    RecyclerView list = activity.findViewById(R.id.recycler);
    assertEquals(4, list.getAdapter().getItemCount());
    assertEquals("Tone A", ((TextView) list.getChildAt(0)).getText().toString());
    assertEquals("Live stream", ((TextView) list.getChildAt(3)).getText().toString());
    assertEquals("no track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
  }
}
