/*
 * Runs the Netty server for Android clients and keeps a process-wide registry of connected users.
 * run() calls bind(), which blocks until the server channel closes, so it is started on its own
 * thread. Each accepted connection gets a fresh AndroidMessageHandler. That handler registers
 * itself here under its user key on its first valid message and removes itself when the channel
 * goes inactive.
 */
package com.gallatro.mis.server.channel;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AndroidConnectListener implements Runnable {
    private static Logger LOGGER = Logger.getLogger(AndroidConnectListener.class);

    /**
     * Shared by every connection's handler. Putting a key that already exists replaces the earlier
     * handler for that user.
     */
    private static ConcurrentHashMap<String, AndroidMessageHandler> ANDROID_CONNECTER = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<String, AndroidMessageHandler> getAndroidConnecter() {
        return ANDROID_CONNECTER;
    }

    public static void putConnecter(String key, AndroidMessageHandler connecter) {
        LOGGER.debug("接入用户：[" + key + "]");
        ANDROID_CONNECTER.put(key, connecter);
    }

    /**
     * Returns the removed handler, or null when the key was not registered.
     */
    public static AndroidMessageHandler removeAndroidInfo(String key) {
        LOGGER.debug("移除用户：[" + key + "]");
        return ANDROID_CONNECTER.remove(key);
    }

    /**
     * 服务器单例对象
     */
    private static AndroidConnectListener INSTANCE = new AndroidConnectListener();

    /**
     * @Description 服务器对象获取方法
     * @Return 单例对象
     */
    public static AndroidConnectListener getInstance() {
        return INSTANCE;
    }

    /**
     * Timeouts in seconds for the IdleStateHandler. A reader-idle event after 10 seconds without
     * input makes the handler send a heartbeat.
     */
    private final int READ_IDLE_TIME_OUT = 10;
    private final int WRITE_IDLE_TIME_OUT = 10;
    // 至少几秒没有和客户端发生读或者写
    private final int ALL_IDLE_TIME_OUT = 15;

    /**
     * assignment: netty parents thread number
     */
    private static int parentThreadNum = 2;
    /**
     * assignment: netty child thread number
     */
    private static int childThreadNum = 4;

    private EventLoopGroup parentGroup;
    private EventLoopGroup childGroup;
    private ServerBootstrap bootstrap;
    /**
     * Default port. setPort only takes effect if it is called before run() binds.
     */
    private int port = 8686;

    private AndroidConnectListener() {
    }

    /**
     * @Description 服务器监听绑定
     */
    public void bind() {
        parentGroup = new NioEventLoopGroup(parentThreadNum);
        childGroup = new NioEventLoopGroup(childThreadNum);
        bootstrap = new ServerBootstrap();
        bootstrap.option(ChannelOption.SO_BACKLOG, 1024);
        bootstrap.group(parentGroup, childGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        // Pipeline order matters. Inbound bytes pass the idle handler, then the
                        // String-only decoder, then the message handler. Strings the handler
                        // writes go outward through ObjectEncoder.
                        ch.pipeline().addLast(
                                new IdleStateHandler(READ_IDLE_TIME_OUT, WRITE_IDLE_TIME_OUT, ALL_IDLE_TIME_OUT,
                                        TimeUnit.SECONDS));
                        ch.pipeline().addLast(ClientServerConnectListener.newStringDecoder());
                        ch.pipeline().addLast(new ObjectEncoder());
                        ch.pipeline().addLast(new AndroidMessageHandler());
                    }
                }).childOption(ChannelOption.SO_KEEPALIVE, true);

        try {
            ChannelFuture cf = bootstrap.bind(port).sync();
            // Blocks this thread until the listening channel closes. The finally block then shuts
            // both event loop groups down, also when interrupted.
            cf.channel().closeFuture().sync();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            parentGroup.shutdownGracefully();
            childGroup.shutdownGracefully();
        }
    }

    /**
     * @Description 设置服务器监听端口
     * @Param port 端口号
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * socket单例对象绑定线程开启方法 run
     */
    public void run() {
        bind();
    }
}
