/*
 * Drives the app from the Dart side in tests. The constructor launches MainActivity, call sends a
 * channel method and idles until its reply is done, and await idles until a matching call back to
 * Dart turns up on an engine. Everything runs on the test thread, and idleUntil is the one loop
 * that lets main-looper work and other threads make progress.
 */
package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import app.talderel.hanyu_bct.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.dart.DartExecutor.DartCall;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's Dart side, played through the Flutter stand-in under Robolectric: it calls the
 * channels of the app's engines and waits for replies and calls back, idling the main looper.
 */
public final class DartSide {
  public static final String COMMON = "com.garlavex/common";
  public static final String ALIYUN = "com.garlavex/aliyun";
  public static final String SOCKET = "com.garlavex/socket";
  public static final String SOCKET_BACKGROUND = "com.garlavex/socket_background";

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final DartExecutor main;

  /** Launches MainActivity as Android does. */
  public DartSide() {
    // setup() takes the activity through its launch lifecycle, so the engine and its plugins exist
    // before main is read.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    main = activity.getFlutterEngine().getDartExecutor();
  }

  /** The engine that SocketPlugin.init started, or null before it. */
  public DartExecutor background() {
    // The list is in start order, so its last entry stays the main engine until SocketPlugin's
    // init starts another.
    DartExecutor last = DartExecutor.started.get(DartExecutor.started.size() - 1);
    return last == main ? null : last;
  }

  public Reply call(String channel, String method, Object arguments) {
    return call(main, channel, method, arguments);
  }

  public Reply call(DartExecutor engine, String channel, String method, Object arguments) {
    Reply reply = engine.callMethod(channel, method, arguments);
    // After 20 seconds idleUntil gives up, so a reply that never finishes is returned with done
    // still false.
    idleUntil(() -> reply.done);
    return reply;
  }

  /**
   * Waits for the first call back to Dart on engine whose text ("channel method arguments")
   * holds text, and gives it (null if none came).
   */
  public static DartCall await(DartExecutor engine, String text) {
    // find gives the earliest match, so waiting twice for the same text finds the old call unless
    // callsToDart was cleared.
    idleUntil(() -> find(engine, text) != null);
    return find(engine, text);
  }

  private static DartCall find(DartExecutor engine, String text) {
    for (DartCall call : engine.callsToDart) {
      if (call.toString().contains(text)) return call;
    }
    return null;
  }

  /** Runs the main looper until done holds, for 20 seconds at most. */
  public static void idleUntil(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(getMainLooper()).idle();
      try {
        // The sleep lets threads off the main looper post their work before the next idle.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
    shadowOf(getMainLooper()).idle();
  }

  public static Map<String, Object> args(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    // Keys and values alternate: a repeated key keeps its last value, an odd count throws
    // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
    for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return map;
  }
}
