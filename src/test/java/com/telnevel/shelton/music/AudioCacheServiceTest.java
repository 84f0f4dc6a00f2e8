/*
 * Exercises the download cache end to end. Each test starts the service with the same action and
 * extra names its callers use, and AppHost delivers the chain of intents from AudioCacheService to
 * FileDownloader and back. Outcomes are read from recorded broadcasts, the service's item state
 * and files on disk. A local TestServer supplies one audio answer and one HTML answer. AsyncTask
 * work is held on a paused executor, so tests that delete or merge must call runAll and then
 * settle before checking. The cancel and cache-switch tests deliver intents one at a time to step
 * between stages.
 */
package com.telnevel.shelton.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The download cache service, started and bound with the intents its callers send. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Prefix shared by every action, extra and broadcast name; for example, request builds P +
   * "AudioCache.action.DOWNLOAD".
   */
  private static final String P = "com.telnevel.shelton.music.";
  private final AppHost host = new AppHost();
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * AsyncTask work queued on this executor runs only when a test calls runAll.
   */
  private final PausedExecutorService tasks = new PausedExecutorService();
  /**
   * A body of 100000 zero bytes; the stored file's length is checked against this size.
   */
  private final byte[] audio = new byte[100000];
  private TestServer server;
  private AudioCacheService service;
  private List<Intent> heard;

  @Before
  public void open() throws IOException {
    // Must come before anything that starts a task, so that no task runs on the default executor.
    ShadowPausedAsyncTask.overrideExecutor(tasks);
    // page.ogg answers with an HTML content type, which the refusal test relies on.
    server = new TestServer().serve("/song.ogg", "audio/ogg", audio).serve("/page.ogg", "text/html", new byte[10]);
    // Obtained through the host, so it is the same instance that deliver starts.
    service = host.service(AudioCacheService.class);
    for (String name : new String[] {"audio_cache.dat", "other.dat", "Audio620632_cache.dat"}) {
      // The three cache file names the tests touch are registered before any test runs.
      AudioCacheService.registerCache(name, null);
    }
    // Records the five cache broadcasts in the order they are sent; last reads the newest one.
    heard = UserActions.listen(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
        P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.LOADED");
  }

  @After
  public void close() {
    server.close();
  }

  /**
   * The intent is explicit, so the host's deliver can find the class; the URL goes in FROM_URI.
   */
  private Intent request(String action, String url) {
    return new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class)
        .putExtra(P + "extra.FROM_URI", url);
  }

  private void start(Intent intent) {
    // settle then hands the intent, and anything it starts in turn, to the real services.
    context.startService(intent);
    host.settle();
  }

  private String last() {
    // Takes the part after the last dot, for example DOWNLOADED; this fails if nothing was heard.
    String action = heard.get(heard.size() - 1).getAction();
    return action.substring(action.lastIndexOf('.') + 1);
  }

  private void download(String url) {
    start(request("DOWNLOAD", url));
  }

  @Test
  public void downloadStoresTheFileFlagsItAndPlays() {
    String url = server.url("/song.ogg");
    // The autoplay PendingIntent broadcasts "play", and the test expects it as the first broadcast
    // sent.
    PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    start(request("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
    assertEquals("DOWNLOADED", last());
    // The binder's serviceRef yields the instance that callers get when they bind.
    AudioCacheService bound = (AudioCacheService) ((ServiceBinder<?>) service.onBind(null)).serviceRef.get();
    assertTrue(bound.isItemCached(url));
    File file = new File(bound.getItemPath(url));
    // The file sits directly in the cache directory and holds all 100000 bytes.
    assertEquals(new File(bound.getCachePath()), file.getParentFile());
    assertEquals(audio.length, file.length());
    assertEquals(CacheItem.CacheState.DOWNLOADED, bound.getItem(url).state);
    assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    // A second request for a cached URL must answer ALREADY_IN_CACHE and end the foreground state.
    download(url);
    assertEquals("ALREADY_IN_CACHE", last());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void anHtmlAnswerIsRefused() {
    String url = server.url("/page.ogg");
    // A text/html answer is an error: the state is ERROR, nothing is cached and no file is left on
    // disk.
    download(url);
    assertEquals("ERROR", last());
    assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
    assertFalse(service.isItemCached(url));
    assertFalse(new File(service.getItemPath(url)).exists());
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception {
    CountDownLatch cancelled = new CountDownLatch(1);
    com.sun.net.httpserver.HttpServer slow = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    slow.createContext("/slow.ogg", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
      // The server declares 200000 bytes but sends only half. It then waits on the latch for up to
      // 10 s before sending the rest, which keeps the download mid-stream.
      exchange.sendResponseHeaders(200, 2 * audio.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(audio);
        out.flush();
        cancelled.await(10, TimeUnit.SECONDS);
        out.write(audio);
      } catch (InterruptedException | IOException e) {
        // The client went away.
      }
    });
    slow.start();
    try {
      String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.ogg";
      context.startService(request("DOWNLOAD", url));
      // Delivering only the service's intent, instead of calling settle, keeps the host from
      // running FileDownloader inline, where it would block on the slow server.
      host.deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
      Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      // The service is built but not run through handleIntent, so onStartCommand queues the work
      // on its real worker thread.
      IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, fetch).create();
      List<Intent> outcome = UserActions.listen(P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.DOWNLOADED");
      // The download runs on the downloader's worker thread; the cancel arrives while it runs.
      downloader.get().onStartCommand(fetch, 0, 1);
      // The cancel goes through the same instance while the first command is still reading.
      downloader.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(P + "extra.FROM_URI", url), 0, 2);
      // Releasing the latch lets the server's handler finish.
      cancelled.countDown();
      // Polls for up to 10 s, settling every 20 ms so broadcasts posted from the worker reach the
      // main looper and the listener.
      for (long end = System.currentTimeMillis() + 10000; outcome.isEmpty() && System.currentTimeMillis() < end; ) {
        Thread.sleep(20);
        host.settle();
      }
      assertEquals(P + "FileDownloader.broadcast.CANCELLED", outcome.get(0).getAction());
      // A cancel marks the item CANCELLED and leaves no partial file behind.
      assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
      assertFalse(new File(service.getItemPath(url)).exists());
    } finally {
      // stop(0) closes the server at once.
      slow.stop(0);
    }
  }

  @Test
  public void deleteRemovesTheFileAndTheFlag() {
    String url = server.url("/song.ogg");
    download(url);
    File file = new File(service.getItemPath(url));
    start(request("DELETE", url));
    // The delete's background work waits on the paused executor until runAll; settle then runs
    // what it posts back.
    tasks.runAll();
    host.settle();
    assertEquals("DELETED", last());
    assertFalse(file.exists());
    assertFalse(service.isItemCached(url));
  }

  @Test
  public void aSavedCacheLoadsBackInANewInstance() {
    String url = server.url("/song.ogg");
    download(url);
    CacheItem before = service.getItem(url);
    // SAVE_CACHE writes the current map to the named file in the app's files directory.
    start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class)
        .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
    assertTrue(context.getFileStreamPath("audio_cache.dat").exists());
    AudioCacheService.registerCache("audio_cache.dat", null);
    // This second instance is built directly, outside the host. The LOAD_CACHE intent below still
    // reaches the host's instance, while the checks read the second one.
    AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
    second.switchCache("audio_cache.dat", false);
    host.settle();
    start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, context, AudioCacheService.class));
    assertEquals("LOADED", last());
    CacheItem after = second.getItem(url);
    // A loaded item must be a new object whose fields match the saved one.
    assertTrue(after != before);
    assertEquals(before.filename, after.filename);
    assertEquals(before.path, after.path);
    assertEquals(before.state, after.state);
    assertEquals(before.progress, after.progress);
    assertTrue(after.downloaded);
  }

  /** Writes a cache file by this name that holds one downloaded item, http://x/old.ogg. */
  private File saveOldItem(String name) throws IOException {
    // A separate map, filled by hand and saved under the given name.
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setItemPath("http://x/old.ogg", "/sdcard/old.ogg");
    other.setItemFlag("http://x/old.ogg", true);
    File file = context.getFileStreamPath(name);
    // mkdirs is needed because the files directory may not exist before anything writes there.
    file.getParentFile().mkdirs();
    other.save(file);
    return file;
  }

  @Test
  public void aLoadOfAnotherFileSwitchesToIt() throws IOException {
    saveOldItem("other.dat");
    // Loads the same file twice, and each load sends one LOADED broadcast, so the count goes 1
    // then 2 and a repeated load still reports.
    for (int n = 0; n < 2; n++) {
      start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, context, AudioCacheService.class)
          .putExtra(P + "extra.FILENAME", "other.dat"));
      assertEquals(n + 1, heard.stream().filter(i -> i.getAction().endsWith(".LOADED")).count());
    }
    // Afterwards other.dat is current and its saved item is visible.
    assertEquals("other.dat", service.currentFilename);
    assertTrue(service.isItemCached("http://x/old.ogg"));
  }

  @Test
  public void aMergeLoadFoldsTheOtherFileInAndDeletesIt() throws IOException {
    File file = saveOldItem("Audio620632_cache.dat");
    String url = server.url("/song.ogg");
    download(url);
    // Before the merge the file is not yet marked not-found.
    assertFalse(AudioCacheService.isNotFound(context, "Audio620632_cache.dat"));
    // AudioCacheLoader with MERGE_AND_DELETE folds the file into the current cache; runAll and
    // settle are needed before the result shows.
    start(new Intent(context, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "Audio620632_cache.dat")
        .putExtra(P + "extra.MERGE_AND_DELETE", true));
    tasks.runAll();
    host.settle();
    assertTrue(service.isItemCached("http://x/old.ogg"));
    assertTrue(service.isItemCached(url));
    assertFalse(file.exists());
    // After merging, both the old item and the fresh download are cached, and the file is gone and
    // marked not-found.
    assertTrue(AudioCacheService.isNotFound(context, "Audio620632_cache.dat"));
  }

  @Test
  public void aMissingMergeFileIsMarkedNotFound() {
    // No file exists here, and the test expects it to be marked not-found without any runAll.
    start(new Intent(context, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "Audio620632_cache.dat")
        .putExtra(P + "extra.MERGE_AND_DELETE", true));
    assertTrue(AudioCacheService.isNotFound(context, "Audio620632_cache.dat"));
  }

  @Test
  public void aDownloadForAnotherCacheFileIsRecordedThere() throws IOException {
    String url = server.url("/song.ogg");
    // The download is requested while other.dat is the current cache.
    service.switchCache("other.dat", false);
    host.settle();
    context.startService(request("DOWNLOAD", url));
    host.deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // Switches back before the fetch runs; the result must still go to other.dat and not to the
    // current map.
    service.switchCache("audio_cache.dat", false);
    host.deliver(fetch);
    host.settle();
    assertEquals("DOWNLOADED", last());
    assertFalse(service.isItemCached(url));
    // A fresh map loaded from other.dat must show the item, and its file must exist.
    AudioCacheMap recorded = new AudioCacheMap(10, null);
    recorded.load(context.getFileStreamPath("other.dat"));
    assertTrue(recorded.isCached(url));
    assertTrue(new File(recorded.getFilePath(url)).exists());
  }

  @Test
  public void aSecondRequestWhileOneIsPendingStartsNoSecondDownloader() {
    String url = server.url("/song.ogg");
    // Two requests for the same URL are queued before either one is handled.
    context.startService(request("DOWNLOAD", url));
    context.startService(request("DOWNLOAD", url));
    host.deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    host.deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    // Only one FileDownloader intent comes out, and the queue is empty afterwards.
    Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(FileDownloader.class.getName(), fetch.getComponent().getClassName());
    assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    host.deliver(fetch);
    host.settle();
    // ALREADY_IN_CACHE does not end with DOWNLOADED, so this counts only completed downloads,
    // which must be exactly one.
    assertEquals(1, heard.stream().filter(i -> i.getAction().endsWith("DOWNLOADED")).count());
  }
}
