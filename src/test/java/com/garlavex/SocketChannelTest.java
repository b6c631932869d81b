/*
 * Checks the socket channel against a local EchoServer. Before each test, SocketPlugin's init
 * starts the background engine from a registered callback, and after each test the socket is
 * closed and the server stopped. Connection status reaches Dart on the main engine, while received
 * data and heartbeats reach it on the background engine. AppTest's @Before runs first, so dart is
 * ready when init is called.
 */
package com.garlavex;

import static example.DartSide.SOCKET;
import static example.DartSide.SOCKET_BACKGROUND;
import static example.DartSide.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import example.DartSide;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.view.FlutterCallbackInformation;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import replacement.EchoServer;

public class SocketChannelTest extends AppTest {
  private EchoServer echo;
  private DartExecutor background;

  @Before
  public void startBackgroundEngine() throws Exception {
    echo = new EchoServer();
    long handle = FlutterCallbackInformation.register("socketBackground", "package:app/socket.dart");
    // init replies 0, and the new engine must run the registered entrypoint.
    assertEquals(0, dart.call(SOCKET, "init", args("backgroundHandler", handle)).value);
    background = dart.background();
    assertEquals("socketBackground", background.flutterJNI.entrypoint);
  }

  @After
  public void stopServer() throws Exception {
    dart.call(SOCKET, "close", null);
    echo.stop();
  }

  private void connect(int port) {
    // 0 is the success reply of both calls.
    assertEquals(0, dart.call(SOCKET, "initConnect", args("ip", "127.0.0.1", "port", port, "heartbeatInterval", 1)).value);
    assertEquals(0, dart.call(SOCKET, "connect", null).value);
  }

  @Test
  public void connectedDataGoesToTheServerAndItsAnswerReachesTheBackgroundChannel() throws Exception {
    connect(echo.port());
    // connecting must arrive before connected.
    assertNotNull(DartSide.await(dart.main, "{status=connecting}"));
    assertNotNull(DartSide.await(dart.main, "{status=connected}"));

    byte[] ping = "ping".getBytes(StandardCharsets.UTF_8);
    dart.call(SOCKET, "send", args("data", ping));
    Map<?, ?> data = (Map<?, ?>) DartSide.await(background, "onData").arguments;
    assertArrayEquals(ping, echo.received.get(0));
    assertArrayEquals(ping, (byte[]) data.get("data"));
    // size is the answer's byte count, 4 for "ping".
    assertEquals(4, data.get("size"));

    // Dropping the server's side must show up as disconnect, and a later send as sendFail.
    echo.closeConnections();
    assertNotNull(DartSide.await(dart.main, "{status=disconnect}"));
    dart.call(SOCKET, "send", args("data", ping));
    assertNotNull(DartSide.await(dart.main, "{status=sendFail}"));
  }

  @Test
  public void connectWhereNothingListensFails() throws Exception {
    int port;
    // The port is freed before connect, so nothing listens on it.
    try (ServerSocket closed = new ServerSocket(0)) {
      port = closed.getLocalPort();
    }
    connect(port);
    assertNotNull(DartSide.await(dart.main, "{status=connectFail}"));
  }

  @Test
  public void heartbeatComesAfterTheIntervalUnlessStoppedAndASecondInitChangesNothing() {
    long handle = FlutterCallbackInformation.register("other", "package:app/other.dart");
    // A second init with another callback keeps the first engine.
    assertEquals(0, dart.call(SOCKET, "init", args("backgroundHandler", handle)).value);
    assertSame(background, dart.background());

    dart.call(SOCKET, "initConnect", args("ip", "127.0.0.1", "port", echo.port(), "heartbeatInterval", 1));
    dart.call(SOCKET, "startHeartbeat", null);
    dart.call(SOCKET, "stopHeartbeat", null);
    // 1.5 seconds is longer than the one-second interval, so a heartbeat that had not been stopped
    // would have arrived by then.
    long later = System.currentTimeMillis() + 1500;
    DartSide.idleUntil(() -> System.currentTimeMillis() > later);
    assertTrue(background.callsToDart.isEmpty());

    dart.call(SOCKET, "startHeartbeat", null);
    assertNotNull(DartSide.await(background, "onHeartbeat"));
  }
}
