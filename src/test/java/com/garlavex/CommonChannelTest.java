/*
 * Checks the common channel. initContext fills Context.self and echoes its _id, getDeviceId
 * returns ANDROID_ID, clearContext turns the session into a visitor, and setTrace decides whether
 * plugin events are posted to the RestHost's tracelog. Traces reach host.traces asynchronously, so
 * the tests idle until the expected action shows up.
 */
package com.garlavex;

import static example.DartSide.ALIYUN;
import static example.DartSide.COMMON;
import static example.DartSide.SOCKET;
import static example.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.garlavex.common.Context;
import com.sun.net.httpserver.HttpServer;

import example.DartSide;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.x3.json.JsonObject;

public class CommonChannelTest extends AppTest {

  @Test
  public void initContextKeepsTheSettingsTellsDartAndRepliesTheId() {
    // The reply value is the _id that was passed in.
    assertEquals("ctx-2", dart.call(COMMON, "initContext", args("_id", "ctx-2", "userId", "u2", "restHost", host.address(),
        "protocol", "http", "site", "demo", "trace", true, "pictureDomain", "http://pic/KEY.png")).value);
    assertEquals("{id=ctx-2}", DartSide.await(dart.main, "ctx-2").arguments.toString());
    assertEquals("u2", Context.self.userId);
    assertTrue(Context.self.trace);
    // restHostUri joins the protocol, the host and the path.
    assertEquals("http://" + host.address() + "/oss/readOssConfig", Context.self.restHostUri("oss/readOssConfig"));
    assertEquals("http://pic/k1.png", Context.self.pictureUri("k1"));
    // No video domain was passed, so videoUri gives an empty string.
    assertEquals("", Context.self.videoUri("k1"));
  }

  @Test
  public void initContextWithMissingKeysGivesTheDefaults() {
    // A null errorCode shows initContext accepted the sparse arguments and fell back on defaults.
    assertNull(dart.call(COMMON, "initContext", args("userId", "u3")).errorCode);
    assertEquals("https", Context.self.protocol);
    assertEquals("", Context.self.restHost);
    assertNull(Context.self.site);
    assertFalse(Context.self.trace);
  }

  @Test
  public void getDeviceIdGivesTheAndroidId() {
    Settings.Secure.putString(dart.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    assertEquals("9774d56d682e549c", dart.call(COMMON, "getDeviceId", null).value);
  }

  @Test
  public void clearContextRepliesThePreviousUserLeavesAVisitorAndDropsTheOssClients() {
    Map<String, Object> download = args("_id", "d", "bucket", "video", "fileKey", "u1/none.mp4", "filePath", "media");
    // The first download makes a client for u1; after clearContext the same download must read the
    // config again, which happens only if the client was dropped.
    dart.call(ALIYUN, "download", download);
    assertFalse(Context.self.isVisitor());
    assertEquals("u1", dart.call(COMMON, "clearContext", null).value);
    assertTrue(Context.self.isVisitor());

    dart.call(COMMON, "setTrace", args("trace", true));
    // Clearing the traces means a readOssConfig action can come only from the second download.
    host.traces.clear();
    dart.call(ALIYUN, "download", download);
    DartSide.idleUntil(() -> actions().contains("readOssConfig"));
    assertTrue(actions().contains("readOssConfig"));
  }

  @Test
  public void traceEventsReachTheTracelogOnlyWhileTraceIsOn() {
    // Only the connect trace is checked here, not whether the connection succeeds.
    dart.call(SOCKET, "initConnect", args("ip", "127.0.0.1", "port", 1, "heartbeatInterval", 5));
    assertEquals(true, dart.call(COMMON, "setTrace", args("trace", true)).value);
    dart.call(SOCKET, "connect", null);
    DartSide.idleUntil(() -> actions().contains("connect"));
    JsonObject event = host.traces.get(host.traces.size() - 1);
    assertEquals("INFO", event.getString("level"));
    assertEquals("SocketPlugin", event.getString("eventName"));
    assertEquals("u1", event.getString("userId"));
    assertEquals("demo", event.getString("userName"));
    assertEquals("cookie-1", event.getString("cookieId"));
    // cookieId appears both in the event body and as cookieIdHeader.
    assertEquals("cookie-1", event.getString("cookieIdHeader"));
    assertTrue(event.getString("datetime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));

    host.traces.clear();
    // With trace off the connect is not posted; only the close, sent after trace is back on, is
    // posted.
    dart.call(COMMON, "setTrace", args("trace", false));
    dart.call(SOCKET, "connect", null);
    dart.call(COMMON, "setTrace", args("trace", true));
    dart.call(SOCKET, "close", null);
    DartSide.idleUntil(() -> actions().contains("close"));
    assertEquals("[close]", actions().toString());
  }

  @Test
  public void aMarkupAnswerToATraceIsNotTracedAgain() throws Exception {
    List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer markup = serverAnswering("<html>502 Bad Gateway</html>", requests);
    try {
      initContext("127.0.0.1:" + markup.getAddress().getPort(), true);
      dart.call(SOCKET, "close", null);
      // The absence of a second request can't be awaited, so the test idles for a fixed second.
      long later = System.currentTimeMillis() + 1000;
      DartSide.idleUntil(() -> System.currentTimeMillis() > later);
      // A single request shows that the markup answer to the close trace produced no trace of its
      // own.
      assertEquals(1, requests.size());
      assertTrue(requests.get(0).contains("\"action\": \"close\""));
    } finally {
      markup.stop(0);
    }
  }

  private static List<String> actions() {
    // A trace without an action gives null in the list.
    return host.traces.stream().map(trace -> trace.getString("action")).collect(Collectors.toList());
  }
}
