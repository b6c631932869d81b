/*
 * Turns each inbound buffer into one byte array holding all its readable bytes, with no framing; a
 * buffer whose capacity is 12 bytes or less yields nothing.
 */
package com.garlavex.socket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

public class SocketDecoder extends MessageToMessageDecoder<ByteBuf> {

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) {
        byteBuf.discardReadBytes();
        if (byteBuf.capacity() <= 12) {
            return;
        } else {
            byte[] array = new byte[byteBuf.readableBytes()];
            byteBuf.readBytes(array);
            list.add(array);
        }

    }
}
