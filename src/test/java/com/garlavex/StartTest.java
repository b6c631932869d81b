/*
 * Robolectric tests that drive the app's channels from the Dart side through DartSide. After
 * launch, the COMMON, ALIYUN and SOCKET channels answer calls, a SOCKET close replies 0, and the
 * main engine's Dart side is told the connection status is close. Destroying one activity stops
 * getDeviceId on its own engine, while a second DartSide still answers it.
 */
package com.garlavex;

import static example.DartSide.ALIYUN;
import static example.DartSide.COMMON;
import static example.DartSide.SOCKET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.DartSide;

import io.flutter.embedding.engine.dart.DartExecutor.Reply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launchingMainActivityBringsUpAllThreeChannels() {
    DartSide dart = new DartSide();

    assertTrue(dart.call(COMMON, "nothing", null).notImplemented);
    assertTrue(dart.call(ALIYUN, "nothing", null).notImplemented);
    Reply close = dart.call(SOCKET, "close", null);
    assertEquals(0, close.value);
    assertEquals("{status=close}", DartSide.await(dart.main, "onConnectStatus").arguments.toString());
  }

  @Test
  public void destroyingMainActivityDetachesTheCommonChannelOfItsEngineOnly() {
    DartSide dart = new DartSide();
    DartSide other = new DartSide();
    // Checked before the destroy, so that the later notImplemented can only come from it.
    assertFalse(dart.call(COMMON, "getDeviceId", null).notImplemented);

    dart.controller.pause().stop().destroy();

    assertTrue(dart.call(COMMON, "getDeviceId", null).notImplemented);
    assertFalse(other.call(COMMON, "getDeviceId", null).notImplemented);
  }
}
