/*
 * Starts the server under test once per JVM and gives tests a Netty peer that talks to it over
 * loopback. Frames travel as serialized Java strings through ObjectEncoder and ObjectDecoder, each
 * one a MISSocketRequest in JSON. The channel's event loop queues incoming strings, and receive on
 * the test thread takes them, either skipping heartbeats or picking only heartbeats. startServer
 * also empties three SQLite tables on every call.
 */
package com.gallatro.mis.server;

import com.gallatro.mis.core.config.ConfigReader;
import com.gallatro.mis.core.model.MISSocketRequest;
import com.gallatro.mis.util.Tools;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Test helper: the server started in-process as main joins it, and a Netty peer (Android client or
 * project server) that speaks its wire format on loopback.
 */
public class TestPeer implements AutoCloseable {
    /**
     * The port for Android clients; project servers use PROJECT_PORT.
     */
    public static final int ANDROID_PORT = 8686;
    public static final int PROJECT_PORT = 8989;

    /**
     * Read and written only inside the synchronized startServer.
     */
    private static boolean started;

    /** The MariaDB pool that .ci/run sets up, from the shipped settings. */
    public static BasicDataSource dataSource(String url) {
        // Driver, user and password come from the configuration and only the URL from the caller;
        // building the pool opens no connection.
        ConfigReader config = ConfigReader.getInstance();
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName(config.getValue("DBDriver"));
        dataSource.setUrl(url);
        dataSource.setUsername(config.getValue("DBUser"));
        dataSource.setPassword(config.getValue("DBPassword"));
        return dataSource;
    }

    /** Starts the server once per JVM, and empties its SQLite records on every call. */
    public static synchronized void startServer() throws Exception {
        if (!started) {
            // Launches the server with a pool for the configured URL, then probes each port. A
            // refused connect is retried every 100 ms, and the exception from the 102nd failure
            // (about 10 s) is rethrown.
            MISAppCloudServer.lunch(dataSource(ConfigReader.getInstance().getValue("DBUrl")));
            for (int port : new int[] {ANDROID_PORT, PROJECT_PORT}) {
                for (int i = 0; ; i++) {
                    try (Socket socket = new Socket("127.0.0.1", port)) {
                        break;
                    } catch (Exception e) {
                        if (i > 100)
                            throw e;
                        Thread.sleep(100);
                    }
                }
            }
            // Set only after both ports accepted a connection, so a start that threw is attempted
            // again on the next call.
            started = true;
        }
        // Runs on every call, even when the server already runs, so each test starts without
        // stored records.
        clearRecords();
    }

    public static Connection sqlite() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + ConfigReader.getInstance().getValue("SQLiteFile"));
    }

    private static void clearRecords() throws SQLException {
        // Deletes the rows but keeps the tables, which are the ones the tests read back through
        // SQLiteManager.
        try (Connection conn = sqlite(); Statement statement = conn.createStatement()) {
            statement.execute("DELETE FROM login_record");
            statement.execute("DELETE FROM query_record");
            statement.execute("DELETE FROM project_info");
        }
    }

    public static MISSocketRequest request(int type, String username, String loginName) {
        MISSocketRequest request = new MISSocketRequest();
        request.setType(type);
        request.setUsername(username);
        request.setLoginName(loginName);
        return request;
    }

    /**
     * One event-loop thread per peer, shut down in close.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel channel;
    /**
     * Raw frames in arrival order. The event-loop thread adds to this queue and the test thread
     * drains it, hence a blocking queue.
     */
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

    public TestPeer(int port) throws InterruptedException {
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The decoder accepts objects of any size and resolves classes without
                        // caching. The handler takes only String messages, so other decoded
                        // objects are passed on and never queued.
                        ch.pipeline().addLast(new ObjectDecoder(Integer.MAX_VALUE, ClassResolvers.cacheDisabled(null)),
                                new ObjectEncoder(), new SimpleChannelInboundHandler<String>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, String msg) {
                                        frames.add(msg);
                                    }
                                });
                    }
                });
        // Blocks until connected; a refused connection throws from sync.
        channel = bootstrap.connect("127.0.0.1", port).sync().channel();
    }

    /** Sends each request as its JSON, or any other frame as it is, in one flush. */
    public void send(Object... frames) {
        // All frames are written before one flush, so they leave together, which
        // frameWithoutLoginNameIsIgnored relies on for two frames sent back to back.
        for (Object frame : frames)
            channel.write(frame instanceof MISSocketRequest ? Tools.getJsonFromObject(frame) : frame);
        channel.flush();
    }

    /** The next frame that is not a heartbeat (type -1), or null when none comes in time. */
    public MISSocketRequest receive(long timeoutMillis) throws InterruptedException {
        return receive(timeoutMillis, false);
    }

    public MISSocketRequest receiveHeartbeat(long timeoutMillis) throws InterruptedException {
        return receive(timeoutMillis, true);
    }

    private MISSocketRequest receive(long timeoutMillis, boolean heartbeat) throws InterruptedException {
        // Each poll waits only for the time left before the deadline. For example, with 5000 ms
        // and a heartbeat arriving at 1000 ms, the heartbeat is discarded rather than requeued,
        // and the next poll waits about 4000 ms. A poll that times out returns null at once.
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; left > 0; left = end - System.currentTimeMillis()) {
            String frame = frames.poll(left, TimeUnit.MILLISECONDS);
            if (frame == null)
                return null;
            MISSocketRequest request = Tools.getObjectFromJson(frame, MISSocketRequest.class);
            if ((request.getType() == -1) == heartbeat)
                return request;
        }
        return null;
    }

    public MISSocketRequest ask(MISSocketRequest request) throws InterruptedException {
        // Returns whatever non-heartbeat frame comes within 5 s, which need not be the answer to
        // this request.
        send(request);
        return receive(5000);
    }

    public boolean closedWithin(long timeoutMillis) {
        // True when either side has closed the channel within the timeout; it does not close it.
        return channel.closeFuture().awaitUninterruptibly(timeoutMillis);
    }

    @Override
    public void close() {
        channel.close().awaitUninterruptibly();
        // Shuts the loop down with no quiet period and at most one second, once the channel has
        // finished closing.
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }
}
