/*
 * Writes outbound byte arrays to the channel unchanged; a null array writes nothing.
 */
package com.garlavex.socket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class SocketEncoder extends MessageToByteEncoder<byte[]> {

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, byte[] bytes, ByteBuf byteBuf) {
        if (bytes == null)
            return;
        byteBuf.writeBytes(bytes);
    }
}
