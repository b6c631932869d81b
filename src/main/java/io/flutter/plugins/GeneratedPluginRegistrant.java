/*
 * Adds one new CommonPlugin to each engine passed in; it is the only plugin registered here.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine that FlutterActivity builds. CommonPlugin attaches
 * AliyunPlugin and SocketPlugin itself.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new com.garlavex.CommonPlugin());
  }
}
