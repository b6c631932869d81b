// Stand-in for Flutter's Android embedding (not served by any registry here): only the members
// that the project calls.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Builds the engine and registers the app's plugins through its generated registrant; destroys
 * the engine when it is destroyed.
 */
public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getDeclaredMethod("registerWith", FlutterEngine.class)
          .invoke(null, flutterEngine);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("GeneratedPluginRegistrant.registerWith failed", e);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    flutterEngine.destroy();
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
