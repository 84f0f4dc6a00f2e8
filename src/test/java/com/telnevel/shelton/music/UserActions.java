/*
 * Gives the tests two helpers: acting on a row's context menu the way a user would, and collecting
 * local broadcasts the way a receiver would. contextMenu long-presses a row, finds the entry by
 * its shown text and clicks it, then lets the host settle. listen registers a receiver on the
 * current broadcast manager and returns the list it fills as broadcasts arrive.
 */
package com.telnevel.shelton.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests do as a user, or see as a listener, beside the host's part. */
final class UserActions {
  private UserActions() {
  }

  /** Long-presses a row of the track list and picks the context menu entry with this title. */
  static void contextMenu(AppHost host, Audio620632 activity, int row, String title) {
    ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
    // The long-press shows an AlertDialog list; entries are compared by their string value.
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    for (int n = 0; n < menu.getListView().getCount(); n++) {
      if (title.equals(String.valueOf(menu.getListView().getItemAtPosition(n)))) {
        shadowOf(menu).clickOnItem(n);
        // Settling lets the work started by the click finish before the caller checks its effects.
        host.settle();
        return;
      }
    }
    // A missing entry throws AssertionError, which RingtoneTest expects when the ringtone entry
    // must be absent.
    throw new AssertionError("No entry " + title);
  }

  /** Collects the local broadcasts for these actions, in the order they are delivered. */
  static List<Intent> listen(String... actions) {
    List<Intent> heard = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // The default category is added to the filter along with the actions.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is never unregistered and keeps adding to the returned list, so callers may
    // read it or clear it at any time.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        heard.add(intent);
      }
    }, filter);
    return heard;
  }
}
