/*
 * An IntentService, so requests run one at a time on a worker thread. onHandleIntent reads the
 * item, folder and type from the extras and calls setSound. setSound picks the public directory,
 * copies the track there through open, inserts a MediaStore row and sets that row as the default
 * for the type. Any IOException or RuntimeException becomes the ERROR broadcast; otherwise
 * RINGTONE_SET is sent, both named as PREFIX plus the result.
 */
package com.telnevel.shelton.music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder for its sound type, adds it to the MediaStore flagged as
 * that type and makes it the default sound. Reports RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.sample.artist.music.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "RINGTONE_SET";
        try {
            // A missing item gives null, and the NullPointerException this causes in setSound ends
            // the request as ERROR.
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            // RINGTONE_TYPE defaults to TYPE_RINGTONE when it is absent.
            setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                    intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent after every request, success or failure, with CATEGORY_DEFAULT and no extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_RINGTONE goes to Ringtones and TYPE_NOTIFICATION to Notifications; any other type,
        // TYPE_ALARM included, goes to Alarms.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
        // fails and the request ends as ERROR.
        dir.mkdirs();
        // Named by the last path segment of the URL, so a/b/song.mp3 becomes song.mp3; a URL with
        // no slash is used whole, and an existing file of that name is overwritten.
        File file = new File(dir, item.url.substring(item.url.lastIndexOf('/') + 1));
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            IoUtils.copy(in, out);
        } catch (IOException e) {
            // A failed copy removes the partial file before the error goes up to onHandleIntent.
            file.delete();
            throw e;
        }
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one IS_ flag is true for each of the three known types; any other type leaves
        // all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null Uri means the row was not added; the copied file stays and the request reports
        // ERROR.
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + file);
        }
        // Needs the WRITE_SETTINGS permission; without it, a SecurityException ends the request as
        // ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** An asset opens from the assets folder, prefixed by the playlist folder; a remote file from its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "songs" and url a.mp3 the asset path is songs/a.mp3; a null or empty
            // folder uses the url alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // Any other item is read over the network through the URL's default stream, with no
        // timeouts set.
        return new URL(item.url).openStream();
    }
}
