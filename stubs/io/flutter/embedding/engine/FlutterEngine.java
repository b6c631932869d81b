// Stand-in for Flutter's Android embedding (not served by any registry here): only the members
// that the project calls.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's main engine: its Dart side is its DartExecutor; adding a plugin attaches it, and
 * destroying the engine detaches each plugin added.
 */
public class FlutterEngine {
  private final DartExecutor dartExecutor;
  private final PluginRegistry plugins;
  private final List<FlutterPlugin> added = new ArrayList<>();
  private final FlutterPlugin.FlutterPluginBinding binding;

  public FlutterEngine(Context context) {
    FlutterJNI flutterJNI = new FlutterJNI();
    flutterJNI.attachToNative();
    flutterJNI.entrypoint = "main";
    dartExecutor = new DartExecutor(flutterJNI, context.getAssets());
    binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
    // A plugin added twice is attached twice here; Flutter's registry ignores a second plugin of a
    // class already added.
    plugins = plugin -> {
      added.add(plugin);
      plugin.onAttachedToEngine(binding);
    };
  }

  public void destroy() {
    for (FlutterPlugin plugin : added) plugin.onDetachedFromEngine(binding);
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }
}
