/*
 * Acts as the Netty inbound handler for one connected project-side client and keeps the shared
 * registry of live project connections, keyed by device id. Each incoming String is parsed as a
 * JSON MISSocketRequest. Type -1 heartbeats are handled on the I/O thread, and every other type is
 * handed to a ClientServerRequestHandler on the thread pool. The static CLIENT_CONNECTER map is
 * filled only after the type -2 handshake, which sets projectServerInformation on this handler.
 * requestMap holds requests forwarded to this project that are still waiting for a reply, and on
 * disconnect each of them is answered with an error.
 */
package com.gallatro.mis.server.channel;

import com.gallatro.mis.core.model.MISSocketRequest;
import com.gallatro.mis.core.model.ProjectServerInformation;
import com.gallatro.mis.server.model.AndroidRequestStruct;
import com.gallatro.mis.server.util.ThreadPoolManager;
import com.gallatro.mis.util.Tools;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 一个连接过来的项目端，其网络消息节点
 */
public class ClientServerMessageHandler extends ChannelInboundHandlerAdapter {
	private static Logger LOGGER = Logger.getLogger(ClientServerMessageHandler.class);

	/**
	 * 当前在线所有的连接映射集合
	 */
	private static ConcurrentHashMap<String, ClientServerMessageHandler> CLIENT_CONNECTER = new ConcurrentHashMap<String, ClientServerMessageHandler>();

	/**
	 * Returns the live shared map rather than a copy, so callers such as receiveHeartPackage
	 * change the registry directly.
	 */
	public static ConcurrentHashMap<String, ClientServerMessageHandler> getClientConnecter() {
		return CLIENT_CONNECTER;
	}

	/**
	 * Replaces any handler already stored under the same device id, so the most recently
	 * registered connection wins.
	 */
	public static void putConnecter(String name, ClientServerMessageHandler handler) {
		CLIENT_CONNECTER.put(name, handler);
	}

	/**
	 * Removes whatever handler is mapped under the name, even if it is not the caller's own
	 * connection.
	 */
	public static ClientServerMessageHandler removeProjectServerInformation(String name) {
		return CLIENT_CONNECTER.remove(name);
	}

	/**
	 * Stays null until the type -2 handshake has been processed, which is why the heartbeat,
	 * disconnect and error paths all check for null.
	 */
	private ProjectServerInformation projectServerInformation;
	private ChannelHandlerContext ctx;
	// 正在处理的请求映射集合
	private ConcurrentHashMap<Long, AndroidRequestStruct> requestMap = new ConcurrentHashMap<Long, AndroidRequestStruct>();

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// Stored so that worker threads can write to this channel later through writeAndFlush and
		// sendRequest.
		this.ctx = ctx;
		InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
		String clientIP = insocket.getAddress().getHostAddress();
		LOGGER.info("公网IP：" + clientIP);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof String) {
			String body = (String) msg;
			MISSocketRequest socketRequest = Tools.getObjectFromJson(body, MISSocketRequest.class);
			// 非法请求屏蔽
			if ((socketRequest == null) || (socketRequest.getUsername() == null)
					|| (socketRequest.getLoginName() == null)) {
				// A message that does not parse, or that lacks a username or login name, is passed
				// down the pipeline instead of being processed here.
				ctx.fireChannelRead(msg);
				return;
			}
			// 心跳包的话不需要丢入工作线程
			if (socketRequest.getType() != -1) {
				// 收到回复后移除对应的请求记录，再交给工作线程处理
				requestMap.remove(Long.valueOf(socketRequest.getKey()));
				ClientServerRequestHandler requestHandler = new ClientServerRequestHandler(socketRequest,
						this);
				ThreadPoolManager.getInstance().execute(requestHandler);
			} else {
				// 如果是心跳包就简单判断
				receiveHeartPackage(socketRequest);
			}
		} else {
			// Anything that is not a String is forwarded unchanged to the next handler.
			ctx.fireChannelRead(msg);
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		// Flushing once after a batch of reads pushes out any writes queued during that batch.
		ctx.flush();
	}

	/**
	 * 处理收到的心跳包
	 * 
	 * @param socketRequest
	 */
	private void receiveHeartPackage(MISSocketRequest socketRequest) {
		// A heartbeat that arrives before the handshake has no registered device id to key on, so
		// it is ignored.
		if (socketRequest.getDeviceId() == null || projectServerInformation == null) {
			return;
		}
		// The key is the device id registered during the handshake, not the one in the heartbeat;
		// if that entry is missing, this live connection puts itself back.
		if (getClientConnecter().get(projectServerInformation.getDeviceId()) == null) {
			getClientConnecter().put(projectServerInformation.getDeviceId(), this);
			LOGGER.info("由于未知原因断线重连成功：[" + projectServerInformation.getProjectName() + ","
					+ projectServerInformation.getProjectNo() + "]连接成功！");
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// Answers every pending request with code -1 so the waiting Android callers get a reply
		// instead of nothing.
		if ((requestMap != null) && (requestMap.size() > 0)) {
			synchronized (requestMap) {
				// 需要遍历
				for (Long key : requestMap.keySet()) {
					AndroidRequestStruct struct = requestMap.get(key);
					if (struct == null) {
						continue;
					}
					// The original request object is reused, so its code and message are
					// overwritten before it is sent back.
					MISSocketRequest tempResult = struct.getMISSocketRequest();
					tempResult.setCode(-1);
					tempResult
							.setMessage((projectServerInformation != null
									? (projectServerInformation.getProjectName() + "断开连接，无返回结果！")
									: "服务器错误，无返回结果！"));
					struct.getAndroidMessageHandler().writeAndFlush(Tools.getJsonFromObject(tempResult));
					// Also drops the key from the Android side's own tracking, keeping both maps
					// consistent.
					struct.getAndroidMessageHandler().removeRequest(key);
				}
				requestMap.clear();
			}
		}
		// 删除掉连接
		if (projectServerInformation != null) {
			LOGGER.info("[" + projectServerInformation.getProjectName() + "]断开了连接……");
			String key = projectServerInformation.getDeviceId();
			// The two-argument remove deletes the entry only if it still points at this handler,
			// so a newer connection registered under the same device id stays.
			getClientConnecter().remove(key, this);
			LOGGER.info("移除：[" + key + "]");
		} else {
			LOGGER.info("未知的目标断开了连接……");
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : cause.getStackTrace()) {
			sb.append(e.toString()).append("\n");
		}
		LOGGER.error(sb);
		LOGGER.info("[" + (projectServerInformation != null ? projectServerInformation.getProjectName() : "未知设备") + "]遇到了一些错误：\n"
				+ cause.toString());
		// Closing the channel leads to channelInactive, which fails the pending requests and
		// unregisters this handler.
		ctx.close();
	}

	public void setProjectServerInformation(ProjectServerInformation projectServerInformation) {
		this.projectServerInformation = projectServerInformation;
	}

	public ProjectServerInformation getProjectServerInformation() {
		return this.projectServerInformation;
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
		try {
			// An idle event triggers a type -1 message, the same type that channelRead treats as a
			// heartbeat.
			if (evt instanceof IdleStateEvent) {
				// 空闲时主动向项目端发送心跳包
				MISSocketRequest req = new MISSocketRequest();
				req.setType(-1);
				ctx.writeAndFlush(Tools.getJsonFromObject(req));
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.info("发送心跳失败：[" + projectServerInformation.getExpressName() + "]，断开连接！");
			ctx.close();
		}
	}

	/**
	 * 刚刚某个其他线程需要响应给那谁呢，那么直接回复出去
	 * 
	 * @param data
	 */
	@Deprecated
	public void writeAndFlush(String data) {
		if (ctx == null) {
			return;
		}
		ctx.writeAndFlush(data);
	}

	public ChannelHandlerContext getChannelHandlerContext() {
		return ctx;
	}

	/**
	 * 连接发送数据
	 * 
	 * @param request
	 *            请求
	 * @param requestStruct
	 *            落地结构
	 */
	public void sendRequest(MISSocketRequest request, AndroidRequestStruct requestStruct) {
		// Null arguments are dropped without being recorded.
		if (request == null || requestStruct == null) {
			return;
		}
		if (ctx != null) {
			// The request is recorded even when ctx is null, so it stays pending until a reply
			// with the same key arrives or the channel goes inactive.
			ctx.writeAndFlush(Tools.getJsonFromObject(request));
		}
		// 记录请求，等待项目端回复
		requestMap.put(requestStruct.getKey(), requestStruct);
	}
}
