// Stand-in for Flutter's Android embedding (not served by any registry here): only the members
// that the project calls.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

/** The app's main engine: its Dart side is its DartExecutor; adding a plugin attaches it. */
public class FlutterEngine {
  private final DartExecutor dartExecutor;
  private final PluginRegistry plugins;

  public FlutterEngine(Context context) {
    FlutterJNI flutterJNI = new FlutterJNI();
    flutterJNI.attachToNative();
    flutterJNI.entrypoint = "main";
    dartExecutor = new DartExecutor(flutterJNI, context.getAssets());
    FlutterPlugin.FlutterPluginBinding binding =
        new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
    plugins = plugin -> plugin.onAttachedToEngine(binding);
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }
}
