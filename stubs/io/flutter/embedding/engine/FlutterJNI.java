// Stand-in for Flutter's Android embedding (not served by any registry here): only the members
// that the project calls. No native engine runs; it keeps where its isolate was started.
package io.flutter.embedding.engine;

import android.content.res.AssetManager;

import java.util.List;

public class FlutterJNI {
  /** The Dart function that this engine's isolate runs, once started. */
  public String entrypoint;

  public void attachToNative() {
  }

  /**
   * Every argument but the function name is ignored.
   */
  public void runBundleAndSnapshotFromLibrary(String bundlePath, String entrypointFunctionName,
      String pathToEntrypointFunction, AssetManager assetManager, List<String> entrypointArgs) {
    entrypoint = entrypointFunctionName;
  }
}
