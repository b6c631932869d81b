/*
 * Robolectric tests of the Netty pipeline that SocketInitializer builds for a SocketClient. One
 * test checks the handler order and the idle timeouts on an unconnected channel. The other runs
 * decoder, encoder and handler in an EmbeddedChannel and checks three things: only an all-idle
 * event becomes a heartbeat, read bytes reach the client, and written byte arrays leave as
 * buffers. The client is a subclass that records heartbeats and data in this test's fields.
 */
package com.garlavex.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketPipelineTest {
  private int heartbeats;
  private final List<byte[]> data = new ArrayList<>();
  private final SocketClient client = new SocketClient(null) {
    @Override
    public void invokeHeartbeat() {
      heartbeats++;
    }

    @Override
    public void invokeData(byte[] bytes, int len) {
      // Only the array is kept, not len, so the read test passes only if the handler hands over an
      // array holding exactly the bytes read.
      data.add(bytes);
    }
  };

  @Test
  public void pipelineIsIdleThenBytesInAndOutThenTheClient() {
    NioSocketChannel channel = new NioSocketChannel();
    new SocketInitializer(client).initChannel(channel);
    IdleStateHandler idle = channel.pipeline().get(IdleStateHandler.class);
    assertEquals(SocketClient.IDLE_SECONDS * 1000L, idle.getAllIdleTimeInMillis());
    assertEquals(0, idle.getReaderIdleTimeInMillis());
    List<Class<?>> handlers = new ArrayList<>();
    // Pipeline iteration runs from head to tail, so the list also checks the order of the
    // handlers.
    channel.pipeline().forEach(entry -> handlers.add(entry.getValue().getClass()));
    assertEquals(List.of(IdleStateHandler.class, SocketDecoder.class, SocketEncoder.class, SocketHandler.class), handlers);
  }

  @Test
  public void onlyAllIdleIsAHeartbeatAndReadBytesGoToTheClient() {
    EmbeddedChannel channel = new EmbeddedChannel(new SocketDecoder(), new SocketEncoder(), new SocketHandler(client));
    channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
    channel.pipeline().fireUserEventTriggered(IdleStateEvent.ALL_IDLE_STATE_EVENT);
    assertEquals(1, heartbeats);

    // The buffer has capacity 64 but only three readable bytes, so handing over its whole backing
    // array would fail the check below.
    channel.writeInbound(Unpooled.buffer(64).writeBytes(new byte[] {1, 2, 3}));
    assertArrayEquals(new byte[] {1, 2, 3}, data.get(0));
    channel.writeOutbound(new byte[] {4, 5});
    byte[] written = new byte[2];
    ((io.netty.buffer.ByteBuf) channel.readOutbound()).readBytes(written);
    assertArrayEquals(new byte[] {4, 5}, written);
    assertNull(channel.readOutbound());
  }
}
