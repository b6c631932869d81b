/*
 * Gives each new socket channel its pipeline; one SocketClient is shared by every SocketHandler
 * built here.
 */
package com.garlavex.socket;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * Builds each connection's pipeline: all-idle events after SocketClient.IDLE_SECONDS (a heartbeat
 * in SocketHandler), raw bytes in and out, then the client's handler.
 */
public class SocketInitializer extends ChannelInitializer<SocketChannel> {

    protected SocketClient client;

    public SocketInitializer(SocketClient socketClient) {
        client = socketClient;
    }

    @Override
    protected void initChannel(SocketChannel channel) {
        // IdleStateHandler sits first so it sees all traffic, and its zeros turn off the read and
        // write checks, leaving only all-idle; inbound bytes pass the decoder before
        // SocketHandler, and outbound bytes pass the encoder.
        channel.pipeline().addLast(
                new IdleStateHandler(0, 0, SocketClient.IDLE_SECONDS),
                new SocketDecoder(),
                new SocketEncoder(),
                new SocketHandler(client));
    }
}
