/*
 * Runs as an IntentService: onStartCommand sees each intent on the main thread, then
 * onHandleIntent handles them one at a time on a single worker thread. A cancel intent is recorded
 * in cancelled at once and is also queued behind earlier downloads. The copy loop polls that set
 * between blocks. Every report is a local broadcast built by reply, whose action is PREFIX plus
 * "FileDownloader.broadcast." plus the report name.
 */
package com.telnevel.shelton.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each report carries the request's extras, so
 * AUDIO_CACHE_FILENAME, FROM_URI, TO_PATH, AUTOPLAY and AUTOPLAY_INTENT come back as sent. A
 * response whose type is in UNACCEPTABLE_MIME_TYPES is refused and no file is kept.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.telnevel.shelton.music.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * Only FROM_URI has a constant; the other extras are read inline as PREFIX + "extra." + name,
     * so senders must use the same strings.
     */
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

    /** URIs whose download is to stop; filled on the main thread, read by the worker. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first onStartCommand, so the manager exists before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted at once, so a running download stops at its next block.
        String fromUri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        if (ACTION_CANCEL.equals(intent != null ? intent.getAction() : null) && fromUri != null) {
            // Only a cancel that names a URI is noted; its mark stays in the set until the queued
            // copy of the same cancel is handled.
            cancelled.add(fromUri);
        }
        // The cancel intent is queued here as well, so the worker reaches it later and clears the
        // mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled.
            if (fromUri != null) {
                // Clearing the mark means a later request for the same URI downloads normally.
                cancelled.remove(fromUri);
            }
            return;
        }
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // A null or malformed FROM_URI throws MalformedURLException, which is reported as
            // ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts as success; any other code, 206 included, ends as ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
            }
            String type = connection.getContentType();
            // Parameters are cut off and the type is lowercased, so "Text/HTML; charset=UTF-8" is
            // compared as "text/html"; with no header the type is empty.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Refused " + mimeType + " from " + fromUri);
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            report(intent, "DOWNLOADING");
            // The result of mkdirs is not checked; a missing folder shows up when the
            // FileOutputStream fails to open.
            file.getParentFile().mkdirs();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // done holds the bytes written before the current block and grows by n after each
                // pass.
                for (int n; (n = in.read(buffer)) != -1; done += n) {
                    // The check comes before the write, so a cancelled download writes nothing
                    // more and stops with done short of total.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    // One PROGRESS per block: if every read fills the 65536-byte buffer, a
                    // 150000-byte file reports 65536, 131072 and then 150000, each with
                    // TOTAL_BYTES 150000.
                    broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
                            .putExtra(PREFIX + "extra.PROGRESS_BYTES", done + n)
                            .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                }
            }
            // The set is checked again because the loop also ends at end of stream; a cancel that
            // arrives after the last block still turns the result into CANCELLED.
            if (cancelled.contains(fromUri)) {
                file.delete();
                report(intent, "CANCELLED");
            } else {
                report(intent, "DOWNLOADED");
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, before or during the copy, deletes TO_PATH, so no partial or refused
            // file remains after ERROR.
            file.delete();
            // ERROR_MESSAGE holds the exception's toString, which is its class name followed by
            // its message.
            broadcastManager.sendBroadcast(reply(intent, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                // Runs on success, cancel and error alike, after try-with-resources has closed
                // both streams.
                connection.disconnect();
            }
        }
    }

    private Intent reply(Intent request, String name) {
        // putExtras copies every extra of the request into the reply; CATEGORY_DEFAULT lets
        // receivers whose filters list that category match.
        return new Intent(PREFIX + "FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void report(Intent request, String name) {
        broadcastManager.sendBroadcast(reply(request, name));
    }
}
