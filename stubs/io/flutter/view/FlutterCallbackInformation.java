// Stand-in for Flutter's Android embedding (not served by any registry here): only the members
// that the project calls, and register, the Dart side's PluginUtilities.getCallbackHandle.
package io.flutter.view;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class FlutterCallbackInformation {
  private static final Map<Long, FlutterCallbackInformation> callbacks = new ConcurrentHashMap<>();
  private static final AtomicLong lastHandle = new AtomicLong(1L << 40);

  public final String callbackName;
  public final String callbackLibraryPath;

  private FlutterCallbackInformation(String name, String libraryPath) {
    callbackName = name;
    callbackLibraryPath = libraryPath;
  }

  /** Dart side: registers a top-level function and gives the handle that names it. */
  public static long register(String callbackName, String callbackLibraryPath) {
    // The same function registered twice gets two handles here; Flutter gives one function the
    // same handle each time.
    long handle = lastHandle.incrementAndGet();
    callbacks.put(handle, new FlutterCallbackInformation(callbackName, callbackLibraryPath));
    return handle;
  }

  public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
    return callbacks.get(handle);
  }
}
