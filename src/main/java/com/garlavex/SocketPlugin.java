/*
 * Exposes a socket client to Dart over two method channels. The foreground socket channel carries
 * commands such as initConnect, connect, send and the heartbeat controls. A background channel is
 * bound to a separate Dart entry point that init starts in its own engine. Both channels feed the
 * same onMethodCall switch, which forwards each command to the one SocketClient and replies 0.
 * Data and heartbeats go out through invokeData and invokeHeartbeat on the background channel, so
 * init must have run before either is called.
 */
package com.garlavex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garlavex.common.Fields;
import com.garlavex.http.HttpClient;
import com.garlavex.socket.SocketClient;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.view.FlutterCallbackInformation;
import io.flutter.view.FlutterRunArguments;

import java.util.HashMap;
import java.util.Map;

import org.x3.json.JsonObject;

/**
 * 插件
 * */
public class SocketPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {

  static String CHANNEL_SOCKET_NAME = "com.garlavex/socket";
  static String CHANNEL_SOCKET_BACKGROUND_NAME = "com.garlavex/socket_background";
  /**
   * This engine's channel: invokeMethod sends through it.
   */
  MethodChannel channel;
  private Context context;
  /**
   * Created once by init and kept afterwards; null means the background entry point has not been
   * started.
   */
  private MethodChannel backgroundChannel = null;

  /**
   * One client per plugin instance, handed this plugin at construction.
   */
  protected final SocketClient client = new SocketClient(this);

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext();

    BinaryMessenger binaryMessenger = flutterPluginBinding.getBinaryMessenger();
    BinaryMessenger.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
    channel = new MethodChannel(binaryMessenger, CHANNEL_SOCKET_NAME, StandardMethodCodec.INSTANCE, taskQueue);
    channel.setMethodCallHandler(this);
  }

  /**
   * Sends on the foreground channel; Flutter requires invokeMethod to be called on the platform
   * thread.
   */
  public void invokeMethod(String fn, Map<String, Object> args){
    channel.invokeMethod(fn, args);
  }

  /**
   * Packs the raw bytes and their count under data and size and sends them as onData on the
   * background channel; backgroundChannel is null until init has run.
   */
  public void invokeData(byte[] data, int size){
    Map args = new HashMap();
    args.put("data",data);
    args.put("size",size);

    this.backgroundChannel.invokeMethod(Fields.OnData, args);
  }

  public void invokeHeartbeat(){
    // Sends onHeartbeat with an empty JsonObject payload, again on the background channel only.
    this.backgroundChannel.invokeMethod(Fields.OnHeartbeat, JsonObject.VOID());
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result rawResult) {
    MethodChannel.Result result = new MethodResultWrapper(rawResult);
    switch (call.method) {
      case "init":
        /**
         * 为了启用后台运行这个，初始化要在主线程中进行否则报错，FlutterInjector.instance().flutterLoader()
         * 无法使用
         * */
        Handler handler = new Handler(context.getMainLooper());
        // The reply still goes through the wrapper, so init's result reaches Dart only after both
        // posted tasks have run on the main thread.
        handler.post(() -> {
          init(call, result);
        });
        break;
      case "initConnect":
        initConnect(call, result);
        break;
      case "connect":
        connect(call, result);
        break;
      case "close":
        close(call, result);
        break;
      case "startHeartbeat":
        startHeartbeat(call, result);
        break;
      case "stopHeartbeat":
        stopHeartbeat(call, result);
        break;
      case "send":
        send(call, result);
        break;
      default:
        result.notImplemented();
    } // switch
  }//onMethodCall

  /**
   *  初始化通道
   * */
  @SuppressWarnings("unchecked")
  private void init(MethodCall call, MethodChannel.Result result){
    // Only the first init starts the background engine; later calls reply here.
    if(null != this.backgroundChannel) { result.success(0); return; } // 防止重复初始化
    // initialize FlutterLoader
    //创建、引擎、初始化调用，传入的参数均为当前的context
    FlutterLoader loader = FlutterInjector.instance().flutterLoader();
    // Starts the loader so findAppBundlePath can resolve the bundle path used below.
    loader.startInitialization(context);

    // The standard codec decodes integers that fit in 32 bits as Integer and larger ones as Long,
    // so the handle is read through Number; a handle of 5 arrives as Integer and one of 2^40 as
    // Long, and both convert.
    long callbackHandle = ((Number) call.argument(Fields.BackgroundHandler)).longValue();
    // Resolves the handle to the callback's function name and library path, which become the entry
    // point of the new engine.
    FlutterCallbackInformation info = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle);
    FlutterJNI flutterJNI = new FlutterJNI();
    flutterJNI.attachToNative();
    FlutterRunArguments args = new FlutterRunArguments();

    Log.i("回调函数名",info.callbackName);
    Log.i("程序包路径",loader.findAppBundlePath());

    args.bundlePath = loader.findAppBundlePath();
    args.entrypoint = info.callbackName;
    args.libraryPath = info.callbackLibraryPath;

    String bundlePath = loader.findAppBundlePath();
    // Runs that callback in a fresh engine attached through FlutterJNI; the DartExecutor below
    // wraps the same engine so a channel can be opened to it.
    flutterJNI.runBundleAndSnapshotFromLibrary(bundlePath, info.callbackName, info.callbackLibraryPath, context.getResources().getAssets(), null);
    DartExecutor executor = new DartExecutor(flutterJNI, context.getAssets());
    BinaryMessenger binaryMessenger = executor.getBinaryMessenger();
    BinaryMessenger.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
    // Handlers here also run on a background queue, and because the handler is this plugin, calls
    // from the background isolate reach the same switch and client as foreground calls.
    this.backgroundChannel = new MethodChannel(binaryMessenger, CHANNEL_SOCKET_BACKGROUND_NAME,
      StandardMethodCodec.INSTANCE, taskQueue);
    this.backgroundChannel.setMethodCallHandler(this);

    HttpClient.postTrace("INFO", "SocketPlugin", "init", "设置后台Isolate.Socket回调");
    result.success(0);
  }

  private void initConnect(MethodCall call, MethodChannel.Result result){
    String ip = call.argument(Fields.Ip);
    // Port and interval must be present; a null argument throws on unboxing into int.
    int port = call.argument(Fields.Port);
    int heartbeatInterval = call.argument(Fields.HeartbeatInterval);

    this.client.initConnect(ip,port,heartbeatInterval);
    result.success(0);
  }

  private void startHeartbeat(MethodCall call, MethodChannel.Result result){
    this.client.startHeartbeat();
    result.success(0);
  }

  private void stopHeartbeat(MethodCall call, MethodChannel.Result result){
    this.client.stopHeartbeat();
    result.success(0);
  }

  private void connect(MethodCall call, MethodChannel.Result result){
    this.client.connect();
    result.success(0);
  }

  private void close(MethodCall call, MethodChannel.Result result){
    this.client.close();
    result.success(0);
  }

  private void send(MethodCall call, MethodChannel.Result result){
    // The codec delivers a Dart Uint8List as a byte array, which is handed to the client
    // unchanged.
    byte[] data = call.argument(Fields.Data);
    this.client.send(data);
    result.success(0);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Only the foreground handler is removed; the background channel and its engine are left as
    // they are.
    channel.setMethodCallHandler(null);
  }

  private static class MethodResultWrapper implements MethodChannel.Result {
    private MethodChannel.Result methodResult;
    private Handler handler;

    MethodResultWrapper(MethodChannel.Result result) {
      methodResult = result;
      handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void success(final Object result) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          methodResult.success(result);
        }
      });
    }

    @Override
    public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          methodResult.error(errorCode, errorMessage, errorDetails);
        }
      });
    }

    @Override
    public void notImplemented() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          methodResult.notImplemented();
        }
      });
    }
  }

} // class
