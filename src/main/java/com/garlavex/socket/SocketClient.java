/*
 * Manages one TCP connection through Netty and reports its progress to the plugin on the Android
 * main thread. initConnect stores the address. connect opens a channel asynchronously from a fresh
 * Bootstrap on the shared event loop group, and its listener records the channel and a Status that
 * is forwarded as OnConnectStatus. send, close and the one-shot heartbeat timer work on the
 * channel field, and every callback to the plugin goes through runOnUiThread.
 */
package com.garlavex.socket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garlavex.SocketPlugin;
import com.garlavex.common.Fields;
import com.garlavex.http.HttpClient;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.x3.json.JsonObject;

public class SocketClient {
    protected String TAG = "SocketClient";
    protected String ip;
    protected int port;
    protected int heartbeatInterval;
    protected Timer timer; // 发送心跳包的定时器
    public static final int IDLE_SECONDS = 3 * 60; // 心跳包的发送间隔秒
    public Channel channel = null; // 需要用到的信道，用来发送数据
    protected EventLoopGroup workerGroup = null;
    /**
     * Runs writes off the caller's thread; see send.
     */
    protected ExecutorService cachedThreadPool;
    protected SocketPlugin plugin;
    /**
     * Last reported state; it is written both on caller threads and on the event loop in connect's
     * listener.
     */
    protected Status status;

    /**
     * Any exception here is only logged, so a failed construction still returns an object.
     */
    public SocketClient(SocketPlugin socketPlugin) {
        try {
            cachedThreadPool =Executors.newCachedThreadPool();
            plugin = socketPlugin;
            init();
        } catch (Exception e) {
            Log.d(TAG,e.getLocalizedMessage());
        }

    }

    public void init() {
        // Every Bootstrap built by createBootstrap shares this group.
        workerGroup = new NioEventLoopGroup();
    }

    /***
     * 创建一个bootstrap链接
     */
    public Bootstrap createBootstrap() {
        Log.d(TAG,"*** create  Bootstrap");
        Bootstrap b = new Bootstrap().channel(NioSocketChannel.class).group(workerGroup);
        // TCP_NODELAY sends small writes at once instead of batching them, and a connect attempt
        // fails after 30000 ms, that is 30 seconds.
        b.option(ChannelOption.TCP_NODELAY, true);
        b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 30000);
        b.handler(new SocketInitializer(this));
        return b;
    }

    /***
     * 设置连接参数
     *
     * @param ip
     * @param port
     */
    public void initConnect(String ip, int port, int heartbeatInterval) {
        // connect reads these fields, so this must be called first.
        this.ip = ip;
        this.port = port;
        this.heartbeatInterval = heartbeatInterval;
        Log.d(TAG,"initConnect初始化ip:" + ip + " port:" + port + " heartbeatInterval:" + heartbeatInterval);
    }

    private boolean isActive() {
        return channel != null && channel.isActive();
    }

    /**
     * Posts to the main looper, so plugin callbacks run on the UI thread whatever thread raised
     * them.
     */
    protected void runOnUiThread(Runnable runnable ){
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void connect()   {
        // A live channel makes this a no-op. A dead one is first waited on until its close
        // completes, which can block the caller.
        if (isActive())
            return;
        if (channel != null) {
            channel.closeFuture().awaitUninterruptibly();// 拆除老连接
            channel = null;
        }
        HttpClient.postTrace("INFO", "SocketPlugin", "connect", "开始连接");

        status = Status.connecting;
        // Reported before connect starts, so it always comes before the outcome from the listener.
        invokeMethod(Fields.OnConnectStatus, JsonObject.Create(Fields.Status, status.name()));
        // The listener runs on the event loop once the attempt ends. Only then is channel set, so
        // send reports sendFail until the connect succeeds.
        createBootstrap().connect(ip, port).addListener((ChannelFutureListener) future -> {
            if (future.isDone() && future.isSuccess()) {
                Log.d(TAG,"future================================" + future + "====isDone===" + future.isDone()+ "==future.isSuccess()==" + future.isSuccess());
                channel = future.channel();
                status = Status.connected;
            } else {
                channel = null;
                status = Status.connectFail;
            }

            invokeMethod(Fields.OnConnectStatus, JsonObject.Create(Fields.Status, status.name()));
            });
    }

    public enum Status{
        connecting,
        close,
        connected,
        connectFail,
        sendFail
    }

    public void close() {
        HttpClient.postTrace("INFO", "SocketPlugin", "close", "主动关闭Socket");

        // Waits for the close to finish before clearing the field and reporting close.
        if((channel!=null)&&(channel.isActive()))
            channel.close().syncUninterruptibly();
        channel = null;
        status = Status.close;
        invokeMethod(Fields.OnConnectStatus, JsonObject.Create(Fields.Status, status.name()));
    }

    public void invokeMethod(String method, Map<String, Object> map){
        runOnUiThread(()-> {plugin.invokeMethod(method, map); });
    }

    public void invokeHeartbeat(){
        runOnUiThread(()-> {plugin.invokeHeartbeat(); });
    }

    public void invokeData(byte[] data, int len){
        runOnUiThread(()-> {plugin.invokeData(data,len); });
    }

    /**
     * Any earlier timer is cancelled first, so at most one heartbeat is pending.
     */
    public void startHeartbeat() {
        stopHeartbeat();
        timer = new Timer();
        // 延迟heartbeatInterval * 1000毫秒后执行一次
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                invokeHeartbeat();
            }
        };
        timer.schedule(task, heartbeatInterval * 1000L);
        HttpClient.postTrace("INFO", "SocketPlugin", "startHeartbeat", "启动Socket心跳线程");
    }

    public void stopHeartbeat() {
        if (timer == null)
            return;
        HttpClient.postTrace("INFO", "SocketPlugin", "stopHeartbeat", "停止Socket心跳线程");
        timer.cancel();
        timer = null;
    }

    public void send(byte[] b) {

        if (!isActive()) {
            status = Status.sendFail;
            invokeMethod(Fields.OnConnectStatus, JsonObject.Create(Fields.Status, status.name()));
            return;
        }
        // The write uses the channel captured here, so clearing the field afterwards does not
        // affect a queued write.
        Channel current = channel;
        cachedThreadPool.execute(() -> current.writeAndFlush(b));

    }


}
