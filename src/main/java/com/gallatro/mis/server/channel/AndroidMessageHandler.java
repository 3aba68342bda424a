/*
 * Handles one Android connection, and a new instance is created per channel, so its fields are
 * per-connection state. The first message that parses as a MISSocketRequest records the client's
 * identity, registers this handler in AndroidConnectListener and writes a login record to SQLite.
 * Every parsed request then goes to AndroidRequestHandler on the shared thread pool, so user
 * methods run off the Netty event loop. Those methods reply through writeAndFlush or the stored
 * context. The request map lets them track pending requests by id until the channel closes.
 */
package com.gallatro.mis.server.channel;

import com.gallatro.mis.core.model.MISSocketRequest;
import com.gallatro.mis.server.db.SQLiteManager;
import com.gallatro.mis.server.model.AndroidConnectorInfo;
import com.gallatro.mis.server.model.AndroidRequestStruct;
import com.gallatro.mis.server.model.LoginRecord;
import com.gallatro.mis.server.util.ThreadPoolManager;
import com.gallatro.mis.util.Tools;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class AndroidMessageHandler extends ChannelInboundHandlerAdapter {
    private static Logger LOGGER = Logger.getLogger(AndroidMessageHandler.class);

    // 注意！当前类为切换线程后要用到的属性
    private AndroidConnectorInfo androidConnecterInfo;
    /**
     * Captured in channelActive so that pool threads can write back to this channel after the
     * event-loop call has returned.
     */
    private ChannelHandlerContext ctx;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Pending requests keyed by request id. The putRequest overloads fill it, and it is cleared
     * when the channel goes inactive.
     */
    private ConcurrentHashMap<Long, AndroidRequestStruct> requestMap = new ConcurrentHashMap<>();

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
        LOGGER.debug("当前用户数量：" + AndroidConnectListener.getAndroidConnecter().size());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Anything that is not a String is dropped by closing the channel. This includes the
        // IllegalStateException the decoder returns for a rejected class.
        if (msg instanceof String) {
            String json = (String) msg;
            MISSocketRequest socketRequest = Tools.getObjectFromJson(json, MISSocketRequest.class);
            if (socketRequest != null) {
                // Only the first valid message registers the user, and later ones go straight to
                // dispatch. Username, device id and login name therefore stay as they were sent
                // first.
                if (androidConnecterInfo == null) {
                    InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
                    String clientIP = insocket.getAddress().getHostAddress();
                    androidConnecterInfo = new AndroidConnectorInfo();
                    androidConnecterInfo.setName(socketRequest.getUsername());
                    // The key is the channel object's hash code, not a value sent by the client.
                    androidConnecterInfo.setKey(ctx.channel().hashCode());
                    androidConnecterInfo.setIp(clientIP);
                    androidConnecterInfo.setConnectTime(dateFormat.format(new Date()));
                    androidConnecterInfo.setDeviceId(socketRequest.getPhoneIMEI());
                    androidConnecterInfo.setLoginName(socketRequest.getLoginName());
                    AndroidConnectListener.putConnecter(androidConnecterInfo.getUserKey(), this);
                    LoginRecord loginRecord = new LoginRecord();
                    loginRecord.setDeviceId(androidConnecterInfo.getDeviceId());
                    loginRecord.setIp(clientIP);
                    loginRecord.setLoginName(androidConnecterInfo.getLoginName());
                    loginRecord.setTime(androidConnecterInfo.getConnectTime());
                    loginRecord.setUserName(androidConnecterInfo.getName());
                    SQLiteManager.insert("login_record", loginRecord);
                }
                AndroidRequestHandler handler = new AndroidRequestHandler(socketRequest, this);
                ThreadPoolManager.getInstance().execute(handler);
            } else {
                socketRequest = new MISSocketRequest();
                socketRequest.setCode(3);
                socketRequest.setMessage("消息格式错误");
                ctx.writeAndFlush(Tools.getJsonFromObject(socketRequest));
                ctx.close();
            }
        } else {
            ctx.close();
        }
    }

    /**
     * A null struct is skipped rather than stored under the id.
     */
    public void putRequest(long requestId, AndroidRequestStruct request) {
        if (request != null)
            requestMap.put(requestId, request);
    }

    /**
     * Builds the pending entry from the request itself, keyed by the request's own key, with the
     * current time in milliseconds as its start. For a null request it stores nothing and returns
     * null.
     */
    public AndroidRequestStruct putRequest(MISSocketRequest socketRequest) {
        if (socketRequest != null) {
            Date date = new Date();
            AndroidRequestStruct androidRequest = new AndroidRequestStruct();
            androidRequest.setKey(socketRequest.getKey());
            androidRequest.setStartTime(date.getTime());
            androidRequest.setOverTime(socketRequest.getOverTime());
            androidRequest.setAndroidMessageHandler(this);
            androidRequest.setMISSocketRequest(socketRequest);
            requestMap.put(socketRequest.getKey(), androidRequest);
            return androidRequest;
        }
        return null;
    }

    public AndroidRequestStruct getRequest(long requestId) {
        return requestMap.get(requestId);
    }

    public void removeRequest(long requestId) {
        requestMap.remove(requestId);
    }

    public int requestSize() {
        return requestMap.size();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // 断开连接执行
        requestMap.clear();
        LOGGER.info("[" + (androidConnecterInfo != null ? androidConnecterInfo.getUserKey() : "无用户信息") + "]" + "断开连接……");
        // A connection that never sent a valid message was never registered and has nothing to
        // remove.
        if (androidConnecterInfo != null)
            AndroidConnectListener.removeAndroidInfo(androidConnecterInfo.getUserKey());
        ctx.close();
        LOGGER.debug("当前用户数量：" + AndroidConnectListener.getAndroidConnecter().size());
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        ctx.flush();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        StringBuilder sb = new StringBuilder();
        sb.append("用户[" + (androidConnecterInfo != null ? androidConnecterInfo.getUserKey() : "无用户信息") + "]的异常：\n");
        for (StackTraceElement e : cause.getStackTrace()) {
            sb.append(e.toString()).append("\n");
        }
        LOGGER.error(sb);
        LOGGER.info((androidConnecterInfo != null ? androidConnecterInfo.getName() : "无用户信息") + "发生错误：" + cause.toString());
    }

    /**
     * @Description 发送方法
     * @Param data 待发送数据
     */
    public void writeAndFlush(String data) {
        if (ctx != null)
            ctx.writeAndFlush(data);
    }

    public ChannelHandlerContext getChannelHandlerContext() {
        return ctx;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only reader idleness, 10 seconds without input under the listener's settings, sends a
        // heartbeat request of type -1. Writer-idle and all-idle events are ignored.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.READER_IDLE) {
                // 读空闲时发送心跳
                MISSocketRequest req = new MISSocketRequest();
                req.setType(-1);
                ctx.writeAndFlush(Tools.getJsonFromObject(req));
            }
        }
    }

    public AndroidConnectorInfo getConnecterInfo() {
        return androidConnecterInfo;
    }
}
