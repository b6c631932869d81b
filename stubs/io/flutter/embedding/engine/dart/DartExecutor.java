// Stand-in for Flutter's Android embedding (not served by any registry here): only the members
// that the project calls, plus the Dart side of each engine for a driver: callMethod calls a
// channel as Dart would, and callsToDart keeps every call that the platform made to Dart. As in
// Flutter, a call to Dart from any thread but the main one throws.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DartExecutor implements BinaryMessenger {
  /** Every engine's executor, in the order they were made: the main engine's first. */
  public static final List<DartExecutor> started = new CopyOnWriteArrayList<>();

  public final FlutterJNI flutterJNI;
  public final List<DartCall> callsToDart = new CopyOnWriteArrayList<>();
  private final Map<String, Handler> handlers = new ConcurrentHashMap<>();

  public DartExecutor(FlutterJNI flutterJNI, AssetManager assetManager) {
    this.flutterJNI = flutterJNI;
    started.add(this);
  }

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public TaskQueue makeBackgroundTaskQueue() {
    return new SerialTaskQueue();
  }

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, new Handler(handler, (SerialTaskQueue) taskQueue));
  }

  @Override
  public void invokeMethod(String channel, String method, Object arguments) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException(method + " sent to Dart from " + Thread.currentThread().getName() + ", not the main thread");
    }
    // kept as it was sent, as the codec would have encoded it then
    Object sent = arguments instanceof Map ? new LinkedHashMap<>((Map<?, ?>) arguments) : arguments;
    callsToDart.add(new DartCall(channel, method, sent));
  }

  /**
   * Dart side: calls method on channel. The handler runs on its task queue (or on this thread),
   * and the reply lands in the returned Reply; a RuntimeException becomes an "error" reply.
   */
  public Reply callMethod(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    Handler handler = handlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
      return reply;
    }
    Runnable call = () -> {
      try {
        handler.handler.onMethodCall(new MethodCall(method, arguments), reply);
      } catch (RuntimeException e) {
        // The message is the exception's toString, class name included, with null details, where
        // Flutter sends getMessage and the stack trace.
        reply.error("error", String.valueOf(e), null);
      }
    };
    // A queued call returns before the handler runs, with done still false, so the caller must
    // wait on done before reading the reply.
    if (handler.taskQueue == null) call.run();
    else handler.taskQueue.executor.execute(call);
    return reply;
  }

  private static final class Handler {
    final MethodChannel.MethodCallHandler handler;
    final SerialTaskQueue taskQueue;

    Handler(MethodChannel.MethodCallHandler handler, SerialTaskQueue taskQueue) {
      this.handler = handler;
      this.taskQueue = taskQueue;
    }
  }

  /** Runs one call after another on its own thread, as Flutter's background task queues do. */
  private static final class SerialTaskQueue implements TaskQueue {
    final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "flutter-task-queue");
      thread.setDaemon(true);
      return thread;
    });
  }

  public static final class DartCall {
    public final String channel;
    public final String method;
    public final Object arguments;

    DartCall(String channel, String method, Object arguments) {
      this.channel = channel;
      this.method = method;
      this.arguments = arguments;
    }

    @Override
    public String toString() {
      return channel + " " + method + " " + arguments;
    }
  }

  /** The answer Dart gets: a value, an error or not implemented; done once it came. */
  public static final class Reply implements MethodChannel.Result {
    public volatile boolean done;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    @Override
    public void success(Object result) {
      value = result;
      done = true;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      done = true;
    }

    @Override
    public void notImplemented() {
      notImplemented = true;
      done = true;
    }

    @Override
    public String toString() {
      return notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + value;
    }
  }
}
