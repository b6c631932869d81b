// Stand-in for Flutter's Android embedding (not served by any registry here): only the members
// that the project calls.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {
  private static final FlutterInjector instance = new FlutterInjector();
  private final FlutterLoader flutterLoader = new FlutterLoader();

  public static FlutterInjector instance() {
    return instance;
  }

  public FlutterLoader flutterLoader() {
    return flutterLoader;
  }
}
