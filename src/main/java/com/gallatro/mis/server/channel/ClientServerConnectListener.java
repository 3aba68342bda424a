/*
 * Runs the Netty server for project servers, on port 8989 by default. It also supplies the
 * String-only decoder that the Android listener uses. As with the Android listener, run() calls
 * bind(), which blocks until the server channel closes, so it needs its own thread. Every accepted
 * connection gets a fresh pipeline from MyServerInitializer.
 */
package com.gallatro.mis.server.channel;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public class ClientServerConnectListener implements Runnable {
    static final class MyServerInitializer extends ChannelInitializer<SocketChannel> {
        protected void initChannel(SocketChannel ch) throws Exception {
            // Idle limits in seconds are reader 5, writer 10 and all 4. The resulting events
            // travel on to the handlers after this one.
            ch.pipeline().addLast(
                    new IdleStateHandler(5, 10, 4, TimeUnit.SECONDS));
            ch.pipeline().addLast(newStringDecoder());
            ch.pipeline().addLast(new ObjectEncoder());
            ch.pipeline().addLast(new ClientServerMessageHandler());
        }
    }

    /**
     * 帧里只有String（JSON），最大1MB；读String不需要解析类，所以任何类都被拒绝。
     * 抛出的是非受检异常：ClassNotFoundException会让CompactObjectInputStream退回默认的类加载。
     * 被拒绝的帧以这个异常交给处理器，当作非String消息处理，同一次读到的后续帧照常解码
     */
    static ObjectDecoder newStringDecoder() {
        return new ObjectDecoder(1024 * 1024, className -> {
            throw new IllegalStateException("拒绝反序列化的类：" + className);
        }) {
            @Override
            protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
                try {
                    return super.decode(ctx, in);
                } catch (IllegalStateException e) {
                    // The exception itself becomes the decoded message passed to the next handler.
                    // The Android handler closes the channel for any such non-String object.
                    return e;
                }
            }
        };
    }

    /**
     * 服务器单例对象
     */
    private static ClientServerConnectListener INSTANCE = new ClientServerConnectListener();

    /**
     * @Description 服务器对象获取方法
     * @Return 单例对象
     */
    public static ClientServerConnectListener getInstance() {
        return INSTANCE;
    }

    /**
     * bossGroup
     */
    private EventLoopGroup bossGroup;
    /**
     * workerGroup
     */
    private EventLoopGroup workerGroup;
    /**
     * socket引导对象
     */
    private ServerBootstrap bootstrap;
    /**
     * socket监听的端口号
     */
    private int port = 8989;

    private ClientServerConnectListener() {
    }

    /**
     * @Description 服务器监听绑定
     */
    public void bind() {
        // No thread count is given, so Netty uses its default size for both groups, unlike the
        // fixed 2 and 4 of the Android listener.
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        bootstrap = new ServerBootstrap();
        bootstrap.option(ChannelOption.SO_BACKLOG, 1024);
        bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new MyServerInitializer()).childOption(ChannelOption.SO_KEEPALIVE, true);
        try {
            ChannelFuture cf = bootstrap.bind(port).sync();
            // Blocks until the listening channel closes. The finally block then shuts both groups
            // down.
            cf.channel().closeFuture().sync();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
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
