/*
 * Runs the whole app as a plain program. main hands this class to JUnit, and its single test
 * starts RestHost and EchoServer, launches the activity through DartSide, calls the common,
 * upload/download and socket methods in turn, and prints every reply and every new call back to
 * Dart. The order matters: initContext comes first so later calls have a REST host, and init comes
 * before initConnect and connect. The socket channel is closed and the context cleared before the
 * activity is destroyed and both servers are stopped. The field printed is shared by call and
 * printCalls, so each call back is printed exactly once.
 */
package example;

import static example.DartSide.ALIYUN;
import static example.DartSide.COMMON;
import static example.DartSide.SOCKET;
import static example.DartSide.SOCKET_BACKGROUND;
import static example.DartSide.args;

import android.provider.Settings;

import com.garlavex.http.HttpClient;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.view.FlutterCallbackInformation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.EchoServer;
import replacement.RestHost;

/**
 * Starts the app as Android does (MainActivity under Robolectric), starts the replacements of the
 * REST host, OSS and the socket server on this machine, calls every method of the three channels
 * and prints each reply and each call back to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  public static void main(String[] arguments) {
    Result result = new JUnitCore().run(StartExample.class);
    // Failures print their stack traces, and the exit status is 0 only when every test passed.
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private DartSide dart;
  /**
   * Index of the next main-engine call to print; it stays valid because this class never clears
   * that list.
   */
  private int printed;

  @Test
  public void run() throws Exception {
    RestHost host = new RestHost("demo-video", "demo-picture");
    EchoServer echo = new EchoServer();
    dart = new DartSide();
    System.out.println("MainActivity started; REST host and OSS at " + host.address() + ", socket server at port " + echo.port());

    call(COMMON, "initContext", args("_id", "ctx-1", "userId", "u1", "userName", "demo", "cookieId", "cookie-1",
        "restHost", host.address(), "protocol", "http", "site", "demo", "trace", false));
    // Gives getDeviceId an ANDROID_ID to answer with.
    Settings.Secure.putString(dart.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    call(COMMON, "getDeviceId", null);
    call(COMMON, "setTrace", args("trace", true));

    byte[] bytes = "hello, oss".getBytes(StandardCharsets.UTF_8);
    call(ALIYUN, "upload", args("_id", "up-1", "fileId", "f1", "fileName", "hello.mp4", "fileData", bytes,
        "bucket", "video", "fileDate", "2026-12-15 10:00:00"));
    // This repeats up-1's name, data and date with a new fileId; AliyunChannelTest shows that such
    // an upload is answered with the stored file's id and not put again.
    call(ALIYUN, "upload", args("_id", "up-2", "fileId", "f2", "fileName", "hello.mp4", "fileData", bytes,
        "bucket", "video", "fileDate", "2026-12-15 10:00:00"));
    File dir = dart.activity.getCacheDir();
    File clip = new File(dir, "clip.mp4");
    Files.write(clip.toPath(), "a clip".getBytes(StandardCharsets.UTF_8));
    File shot = new File(dir, "shot.png");
    Files.write(shot.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
    // There is no fileData here, so the upload reads the file at fileName and sends the snapshot
    // file with it.
    call(ALIYUN, "upload", args("_id", "up-3", "fileId", "f3", "fileName", clip.getPath(), "bucket", "video",
        "snapshot", shot.getPath(), "duration", 7));
    // The RestHost knows only the buckets it was made with, so this audio upload prints a failed
    // result.
    call(ALIYUN, "upload", args("_id", "up-4", "fileId", "f4", "fileName", "a.mp3", "fileData", bytes, "bucket", "audio"));
    call(ALIYUN, "download", args("_id", "down-1", "bucket", "video", "fileKey", "u1/f1.mp4", "filePath", "downloads"));
    // The download lands under the cache dir at filePath followed by fileKey, which is where it is
    // read back from.
    System.out.println("  saved: " + new String(Files.readAllBytes(new File(dir, "downloads/u1/f1.mp4").toPath()), StandardCharsets.UTF_8));
    // This key was never stored, so the download's call back reports a failure.
    call(ALIYUN, "download", args("_id", "down-2", "bucket", "video", "fileKey", "u1/none.mp4", "filePath", "downloads"));
    System.out.println("HttpClient.readVodAccessToken: " + HttpClient.readVodAccessToken().blockingFirst().toJson());

    // The handle names the entrypoint that init runs in a second engine.
    long handle = FlutterCallbackInformation.register("socketBackground", "package:app/socket.dart");
    call(SOCKET, "init", args("backgroundHandler", handle));
    DartExecutor background = dart.background();
    System.out.println("  background engine runs " + background.flutterJNI.entrypoint);
    call(SOCKET, "initConnect", args("ip", "127.0.0.1", "port", echo.port(), "heartbeatInterval", 1));
    call(SOCKET, "connect", null);
    // connect only starts the connection, so send waits until the connected status has reached
    // Dart.
    DartSide.await(dart.main, "{status=connected}");
    printCalls();
    call(SOCKET, "send", args("data", "ping".getBytes(StandardCharsets.UTF_8)));
    DartSide.await(background, "onData");
    call(SOCKET, "startHeartbeat", null);
    DartSide.await(background, "onHeartbeat");
    call(SOCKET, "stopHeartbeat", null);
    // Data from the background engine is printed as UTF-8 text; other calls print only their
    // channel and method.
    for (DartExecutor.DartCall back : background.callsToDart) {
      Object data = back.arguments instanceof Map ? ((Map<?, ?>) back.arguments).get("data") : null;
      System.out.println("  to Dart (background) " + back.channel + " " + back.method
          + (data instanceof byte[] ? " " + new String((byte[]) data, StandardCharsets.UTF_8) : ""));
    }
    // This channel lives on the background engine, so the call is sent there and not to main.
    System.out.println(SOCKET_BACKGROUND + " send (on the background engine) -> "
        + dart.call(background, SOCKET_BACKGROUND, "send", args("data", "from background".getBytes(StandardCharsets.UTF_8))));
    call(SOCKET, "close", null);
    // A send after close, printing what the socket channel answers then.
    call(SOCKET, "send", args("data", bytes));

    call(COMMON, "clearContext", null);
    System.out.println("tracelog events kept by the REST host: " + host.traces.size());
    dart.controller.pause().stop().destroy();
    // Called after destroy, to show what the common channel still answers.
    System.out.println("MainActivity destroyed; " + COMMON + " getDeviceId -> " + dart.call(COMMON, "getDeviceId", null));
    echo.stop();
    host.stop();
  }

  private void call(String channel, String method, Object arguments) {
    // The reply is printed once the call returns, followed by any calls back that it caused.
    System.out.println(channel + " " + method + " " + printable(arguments) + " -> " + dart.call(channel, method, arguments));
    printCalls();
  }

  private void printCalls() {
    // A condition that is already true makes idleUntil run the queued work just once, so call
    // backs posted by the last call are in the list.
    DartSide.idleUntil(() -> true);
    while (printed < dart.main.callsToDart.size()) {
      System.out.println("  to Dart " + dart.main.callsToDart.get(printed++));
    }
  }

  private static String printable(Object arguments) {
    if (!(arguments instanceof Map)) return String.valueOf(arguments);
    // A TreeMap fixes the printed key order, and as a copy it leaves the caller's map holding its
    // byte arrays.
    Map<Object, Object> copy = new TreeMap<>((Map<?, ?>) arguments);
    // Byte arrays print as element lists, for example {1, 2} as [1, 2], not as an array's identity
    // text.
    copy.replaceAll((key, value) -> value instanceof byte[] ? Arrays.toString((byte[]) value) : value);
    return copy.toString();
  }
}
