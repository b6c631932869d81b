/*
 * Receives a connection's channel events and forwards them to SocketClient, which passes them to
 * the plugin on the UI thread. Inbound byte arrays go on as data, all-idle events as heartbeat
 * requests, and the loss of the current channel as a disconnect status. Exceptions are traced and
 * printed.
 */
package com.garlavex.socket;

import android.util.Log;

import com.garlavex.common.Fields;
import com.garlavex.http.HttpClient;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.x3.json.JsonObject;

/**
 * Sharable lets one instance sit in several pipelines; its only field is the client reference.
 */
@ChannelHandler.Sharable
public class SocketHandler extends ChannelDuplexHandler {

    protected SocketClient client;

    public SocketHandler(SocketClient socketClient) {
        client = socketClient;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Only the client's current channel reports a disconnect, so an old connection that closes
        // late stays silent.
        if (ctx.channel() != client.channel)
            return;

        HttpClient.postTrace("ERROR", "SocketPlugin", "channelInactive", "Socket连接已经断开");
        client.invokeMethod(Fields.OnConnectStatus, JsonObject.Create(Fields.Status, "disconnect"));
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // The event is passed on before it is inspected, so later handlers also see it.
        super.userEventTriggered(ctx, evt);
        if (!(evt instanceof IdleStateEvent))
            return;
        IdleStateEvent event = (IdleStateEvent) evt;
        if (event.state() == IdleState.ALL_IDLE) {
            client.invokeHeartbeat();
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {

        if (!(msg instanceof  byte[]))
            return;
        byte[] bytes = (byte[])msg;
        client.invokeData(bytes, bytes.length);
        Log.d("bytes.length","bytes===="+bytes.length);

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        HttpClient.postTrace("ERROR", "SocketPlugin", "exceptionCaught", cause.getLocalizedMessage());
        cause.printStackTrace();

    }
}
