/*
 * Base for the channel tests. Before each test it launches a fresh MainActivity through DartSide
 * and sends initContext pointing at one RestHost. That host is shared by every subclass through a
 * static field and is never stopped. The helpers give tests an address where nothing listens and a
 * local HTTP server with a fixed answer.
 */
package com.garlavex;

import static example.DartSide.COMMON;
import static example.DartSide.args;

import com.sun.net.httpserver.HttpServer;

import example.DartSide;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.RestHost;

/**
 * Launches MainActivity and gives the app the session settings, with the REST host and OSS
 * replacement on this machine. One replacement serves all tests, as OSS clients are cached.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  static RestHost host;
  protected DartSide dart;

  @Before
  public void launch() throws IOException {
    // The host is made on first use only, so later tests and classes reach the same host their
    // cached clients know.
    if (host == null) host = new RestHost("demo-video", "demo-picture");
    dart = new DartSide();
    initContext(host.address(), false);
  }

  void initContext(String restHost, boolean trace) {
    dart.call(COMMON, "initContext", args("_id", "ctx", "userId", "u1", "userName", "demo", "cookieId", "cookie-1",
        "restHost", restHost, "protocol", "http", "site", "demo", "trace", trace,
        "pictureDomain", "http://pic/KEY.png"));
  }

  /** "127.0.0.1:PORT" where nothing listens. */
  static String closedAddress() throws IOException {
    // Port 0 takes a free port, and closing the socket leaves that port with no listener.
    try (ServerSocket closed = new ServerSocket(0)) {
      return "127.0.0.1:" + closed.getLocalPort();
    }
  }

  /** A server on this machine that answers every request with answer and keeps each request body. */
  static HttpServer serverAnswering(String answer, List<String> requests) throws IOException {
    // Port 0 picks a free port, and a backlog of 0 means the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Requests arrive on the server's threads, so callers pass a thread-safe list.
      requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }
}
