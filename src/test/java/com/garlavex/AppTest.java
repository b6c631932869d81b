package com.garlavex;

import static example.DartSide.COMMON;
import static example.DartSide.args;

import example.DartSide;

import java.io.IOException;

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
    if (host == null) host = new RestHost("demo-video", "demo-picture");
    dart = new DartSide();
    dart.call(COMMON, "initContext", args("_id", "ctx", "userId", "u1", "userName", "demo", "cookieId", "cookie-1",
        "restHost", host.address(), "protocol", "http", "site", "demo", "trace", false,
        "pictureDomain", "http://pic/KEY.png"));
  }
}
