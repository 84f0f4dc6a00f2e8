/*
 * Covers the row context menu entries that set a track as the notification, alarm or ringtone
 * sound, and the entry that shares it. open() sets up a working device first: a fake media
 * provider, mounted storage, write-settings access and the storage permission. Individual tests
 * then take one of these away. The provider numbers the rows inserted into it, so the default
 * sound URIs end in 1, 2 and so on, in the order they are set within a test. Defaults are read
 * back through RingtoneManager and the copied file is checked in the matching public folder.
 */
package com.telnevel.shelton.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as a sound, and sharing it, from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  /**
   * Prefix of the set-ringtone service's broadcast actions; RINGTONE_SET and ERROR are appended to
   * it.
   */
  private static final String SERVICE = "com.sample.artist.music.SetRingtoneService.";
  private final AppHost host = new AppHost();
  private final Context context = RuntimeEnvironment.getApplication();
  private Audio620632 activity;

  /** Stands in for the device's MediaStore: it numbers what is inserted and knows it is audio. */
  public static class MediaStoreProvider extends ContentProvider {
    private int rows;

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Pre-increment makes the first insert get id 1 and the second id 2, which the tests expect
      // in the default sound URIs.
      return ContentUris.withAppendedId(uri, ++rows);
    }

    @Override
    public String getType(Uri uri) {
      // Every URI reports the same audio type.
      return "audio/ogg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }
  }

  @Before
  public void open() {
    // The setup order gives a device where every step can succeed before the screen opens; each
    // test then removes one condition.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    allowWriteSettings(true);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity = host.launch();
  }

  /** Answers the write-settings check as the system would after the user's choice. */
  private void allowWriteSettings(boolean allowed) {
    // Sets the write_settings app op for this uid and package. MODE_ERRORED stands for the user's
    // refusal.
    shadowOf(context.getSystemService(AppOpsManager.class)).setMode("android:write_settings", Process.myUid(),
        context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private static Uri sound(int type) {
    // Gives null when no default of that type has been set, which the failure tests rely on.
    return RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
  }

  private static File copied(String folder) {
    // Expected copy of the tone_a.ogg asset in a public folder such as Notifications or Alarms.
    return new File(Environment.getExternalStoragePublicDirectory(folder), "tone_a.ogg");
  }

  @Test
  public void assetBecomesTheNotificationAndTheAlarmSound() {
    UserActions.contextMenu(host, activity, 0, "Set as notification sound");
    assertTrue(copied(Environment.DIRECTORY_NOTIFICATIONS).length() > 0);
    // Id 1 because this is the first insert into the provider in this test; the alarm that follows
    // gets id 2.
    assertEquals("content://media/external/audio/media/1", String.valueOf(sound(RingtoneManager.TYPE_NOTIFICATION)));
    UserActions.contextMenu(host, activity, 0, "Set as alarm sound");
    assertTrue(copied(Environment.DIRECTORY_ALARMS).exists());
    assertEquals("content://media/external/audio/media/2", String.valueOf(sound(RingtoneManager.TYPE_ALARM)));
  }

  @Test
  public void ringtoneIsOfferedOnlyWithTelephony() {
    UserActions.contextMenu(host, activity, 1, "Set as ringtone");
    // Only the count of files in the ringtones folder is checked, one after copying row 1, so its
    // file name is not fixed here.
    assertTrue(copied(Environment.DIRECTORY_RINGTONES).getParentFile().list().length == 1);
    assertEquals("content://media/external/audio/media/1", String.valueOf(sound(RingtoneManager.TYPE_RINGTONE)));
    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    // With no phone type the "Set as ringtone" entry is absent, so contextMenu fails with
    // AssertionError.
    assertThrows(AssertionError.class, () -> UserActions.contextMenu(host, activity, 1, "Set as ringtone"));
  }

  @Test
  public void withoutWriteSettingsTheSystemScreenIsAskedFirst() {
    allowWriteSettings(false);
    UserActions.contextMenu(host, activity, 0, "Set as alarm sound");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // The request names this app's package as the data URI.
    assertEquals("package:com.telnevel.shelton.music", settings.getDataString());
    allowWriteSettings(true);
    // Access is granted before the result comes back, so the request held back earlier now
    // completes and the copy appears.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    host.settle();
    assertTrue(copied(Environment.DIRECTORY_ALARMS).exists());
  }

  @Test
  public void decliningWriteSettingsDropsTheRequest() {
    allowWriteSettings(false);
    UserActions.contextMenu(host, activity, 0, "Set as alarm sound");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    host.settle();
    // Declining starts no activity and drops the request, so nothing is copied.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertFalse(copied(Environment.DIRECTORY_ALARMS).exists());
  }

  @Test
  public void withoutStoragePermissionItIsRequestedFirst() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    UserActions.contextMenu(host, activity, 0, "Set as notification sound");
    assertFalse(copied(Environment.DIRECTORY_NOTIFICATIONS).exists());
    // Storage permission is requested with code 2, and nothing is copied until the answer arrives;
    // a granted answer carries the request through.
    assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    host.settle();
    assertTrue(copied(Environment.DIRECTORY_NOTIFICATIONS).exists());
  }

  @Test
  public void liveStreamsAndMissingStorageAreRefused() {
    // Row 3 is the live stream, refused with a toast. The second attempt uses an asset, refused
    // because storage is removed.
    UserActions.contextMenu(host, activity, 3, "Set as alarm sound");
    assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    UserActions.contextMenu(host, activity, 0, "Set as alarm sound");
    assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    // Neither attempt sets an alarm default.
    assertNull(sound(RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void shareSendsTheTracksText() {
    AudioItem item = Audio620632_PlaylistManager.getCurrentPlaylist().getItem(2);
    item.album = "Album";
    item.artist = "Singer";
    UserActions.contextMenu(host, activity, 2, "Share");
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // Shared text is "Listening to" title "(" album ", " artist ")" and the track's URL.
    assertEquals("Listening to Remote tone (Album, Singer) http://localhost:8000/remote.ogg",
        send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void anUnreadableTrackReportsAnErrorAndChangesNoDefault() {
    List<Intent> heard = UserActions.listen(SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
    // A URL that names no asset makes the service broadcast ERROR first and leave the notification
    // default unset.
    Audio620632_PlaylistManager.getCurrentPlaylist().getItem(0).url = "missing.ogg";
    UserActions.contextMenu(host, activity, 0, "Set as notification sound");
    assertEquals(SERVICE + "ERROR", heard.get(0).getAction());
    assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
  }
}
