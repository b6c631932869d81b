/*
 * Registers the common method channel for a Flutter engine, handling requests to load, clear and
 * query the shared session Context, toggle tracing and read the Android device id. Attaching also
 * attaches new AliyunPlugin and SocketPlugin instances on the same binding. Calls arrive on a
 * background task queue, so every reply goes through MethodResultWrapper, which posts it to the
 * main thread. The onInitContext notice is also posted there. Session state lives in the static
 * Context.self, which initContext overwrites and which clearContext and setTrace change in place.
 */
package com.garlavex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.garlavex.common.Fields;
import com.garlavex.util.StringUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.HashMap;
import java.util.Map;

import org.x3.json.JsonObject;
import org.x3.json.JsonUtil;

public class CommonPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
  /**
   * 通道
   *
   * */
  static String CHANNEL_COMMON_NAME =  "com.garlavex/common";
  /**
   * This engine's channel: initContext notifies through it, and detaching releases only it.
   */
  MethodChannel channel;
  /**
   * Application context saved on attach; getDeviceId reads the content resolver through it, so
   * that call depends on attach having run.
   */
  private Context context;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext();

    BinaryMessenger binaryMessenger = flutterPluginBinding.getBinaryMessenger();
    // Handlers for this channel run on this background queue rather than the main thread, which is
    // why every reply is wrapped.
    BinaryMessenger.TaskQueue taskQueue = binaryMessenger.makeBackgroundTaskQueue();
    channel = new MethodChannel(binaryMessenger, CHANNEL_COMMON_NAME, StandardMethodCodec.INSTANCE, taskQueue);
    channel.setMethodCallHandler(this);

    new AliyunPlugin().onAttachedToEngine(flutterPluginBinding);
    new SocketPlugin().onAttachedToEngine(flutterPluginBinding);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result rawResult) {
    // Flutter expects replies on the platform thread, and the wrapper reposts each reply there
    // from the background queue.
    MethodChannel.Result result = new MethodResultWrapper(rawResult);
    switch (call.method) {
      case "initContext":
        initContext(call, result);
        break;
      case "getDeviceId":
        getDeviceId(call, result);
        break;
      case "clearContext":
        clearContext(call, result);
        break;
      case "setTrace":
        setTrace(call, result);
        break;
      default:
        result.notImplemented();
    } // switch
  }//onMethodCall

  /**
   * 初始化上下文
   *
   * */
  private void initContext(MethodCall call, MethodChannel.Result result){
    // The arguments are turned into JSON text and parsed again so refresh can read each key with
    // its own default.
    String json = StringUtil.toJson(call.arguments);
    JsonObject jo = JsonUtil.parse(json);
    com.garlavex.common.Context.self.refresh(jo);

    // _id is taken from the raw arguments and echoed both to onInitContext and as the reply; if
    // the key is absent, both carry null.
    String id = call.argument("_id");

    Map<String, String> args = new HashMap<>();
    args.put(Fields.ID, id);
    // The Dart side is told under the key "id" before this call replies, both from the main thread.
    new Handler(Looper.getMainLooper()).post(() -> channel.invokeMethod("onInitContext", args));

    result.success(id);
  }

  /**
   * 清除上下文，返回原用户id
   *
   * */
  private void clearContext(MethodCall call, MethodChannel.Result result){
    AliyunPlugin.clearClients();

    // The reply captures the old user id before the field is cleared, so the caller receives the
    // previous id even though the posted reply runs later.
    result.success(com.garlavex.common.Context.self.userId);
    com.garlavex.common.Context.self.userId = "";
  }

  /**
   * 根据Android device id
   *
   * */
  private void getDeviceId(MethodCall call, MethodChannel.Result result){
    String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    result.success(androidId);
  }

  /**
   * 设置跟踪开关
   *
   * */
  private void setTrace(MethodCall call, MethodChannel.Result result){
    // A missing or null trace argument throws on unboxing into the boolean field; the reply echoes
    // the value now stored.
    com.garlavex.common.Context.self.trace = call.argument("trace");
    result.success(com.garlavex.common.Context.self.trace);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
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
