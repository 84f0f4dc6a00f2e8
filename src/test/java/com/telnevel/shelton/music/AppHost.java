/*
 * Test harness that drives the real activity and services. launch wires the bind to AudioService
 * and builds the activity. settle then alternates idling the main looper with passing each queued
 * start intent to deliver. Services live in one map keyed by class, so repeated starts and binds
 * within a test reach one instance, and startId counts up across them. Each test class instance
 * builds a host, which resets the shared broadcast manager and the playlist before anything runs.
 * The start test prints the visible texts and saves a rendered screen.
 */
package com.telnevel.shelton.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here, and the helper the tests share. Robolectric
 * neither starts nor binds services by itself, so this plays the system's part: a bind gets the
 * real service's binder, and each intent the app starts is handed to its real service until none
 * is left. Run it with: mvn -B -ntp test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
  /**
   * Holds one controller per service class, created on first use by service and never removed, so
   * state carries over between deliveries within a test.
   */
  private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
  /**
   * The last start id handed out; the first delivery gets 1.
   */
  private int startId;
  /**
   * Controller of the launched activity, kept so tests can drive its lifecycle, for example pause,
   * stop and destroy before launching again.
   */
  ActivityController<Audio620632> screen;

  /**
   * LocalBroadcastManager keeps its instance in a static field, which outlives a test in
   * Robolectric's sandbox; each host starts with a new one, so no earlier test's receiver hears
   * this test's broadcasts.
   */
  public AppHost() {
    try {
      java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    // Clears the process-wide current playlist, which would otherwise carry over from an earlier
    // test.
    Audio620632_PlaylistManager.setCurrentPlaylist(null);
  }

  /** Opens the launcher activity with AudioService, the service it binds, bindable, and lets everything settle. */
  Audio620632 launch() {
    Application app = RuntimeEnvironment.getApplication();
    // Registered before the activity is built, so the activity's bindService during setup is
    // answered with the binder of the same instance that service returns.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
    // setup runs the activity through create, start, resume and visible.
    screen = Robolectric.buildActivity(Audio620632.class).setup();
    // Settling afterwards delivers any services the activity started while coming up.
    settle();
    return screen.get();
  }

  /** The one running instance of a started or bound service. */
  <S extends Service> S service(Class<S> type) {
    // computeIfAbsent builds the service and runs its onCreate only on the first request for a
    // type.
    return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get());
  }

  /** Runs the main looper and hands each started intent to its service until none is left. */
  void settle() {
    for (Intent intent; ; ) {
      // Idling first lets posted work issue its start calls; delivering may queue more starts,
      // hence the loop.
      shadowOf(Looper.getMainLooper()).idle();
      if ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null) {
        return;
      }
      deliver(intent);
    }
  }

  @SuppressWarnings("unchecked")
  void deliver(Intent intent) {
    try {
      // The target class is read from the intent's explicit component, so every started intent
      // must name one.
      Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      if (IntentService.class.isAssignableFrom(type)) {
        // An IntentService's work runs here instead of on its worker thread.
        Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
      } else {
        // Makes sure the instance exists before its controller is looked up on the next line.
        service(type);
        // Each start gets the next id, 1, 2, 3 and so on, across all services.
        services.get(type).withIntent(intent).startCommand(0, ++startId);
      }
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void start() throws Exception {
    Audio620632 activity = launch();
    System.out.println("Title bar: " + activity.getSupportActionBar().getTitle());
    RecyclerView list = activity.findViewById(R.id.recycler);
    for (int n = 0; n < list.getChildCount(); n++) {
      System.out.println("Track " + (n + 1) + ": " + ((TextView) list.getChildAt(n)).getText());
    }
    for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
      System.out.println(activity.getResources().getResourceEntryName(id) + ": "
          + ((TextView) activity.findViewById(id)).getText());
    }
    View window = activity.getWindow().getDecorView();
    // Native graphics mode makes the drawing real, so the PNG holds the actual pixels at the
    // configured xhdpi density.
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen: target/start.png");
  }
}
