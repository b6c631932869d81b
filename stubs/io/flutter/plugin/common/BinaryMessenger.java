// Stand-in for Flutter's Android embedding (not served by any registry here): only the members
// that the project calls, with method calls in place of encoded messages.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  TaskQueue makeBackgroundTaskQueue();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue);

  void invokeMethod(String channel, String method, Object arguments);

  interface TaskQueue {}
}
