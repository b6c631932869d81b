// Stand-in for Flutter's Android embedding (not served by any registry here): only the members
// that the project calls.
package io.flutter.embedding.engine.loader;

import android.content.Context;

/** Finds the app's Dart bundle; here the bundle is only a path under the app's files. */
public class FlutterLoader {
  private String appBundlePath;

  public void startInitialization(Context applicationContext) {
    appBundlePath = applicationContext.getFilesDir().getPath() + "/flutter_assets";
  }

  public String findAppBundlePath() {
    return appBundlePath;
  }
}
