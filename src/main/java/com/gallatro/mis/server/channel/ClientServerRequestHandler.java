/*
 * Runs once on the thread pool for each non-heartbeat message from a project connection. Type -2
 * is the handshake: the device is looked up in the SQLite project_info table and inserted with
 * placeholder values if it is new. The registered record is then sent back, attached to the
 * ClientServerMessageHandler, and that handler is registered under the device id. Every other type
 * is treated as a reply and routed to the Android handler found by username and request key. The
 * reply is discarded if the user is offline, the key is no longer tracked, or the time allowed for
 * it has passed.
 */
package com.gallatro.mis.server.channel;

import com.gallatro.mis.core.model.MISSocketRequest;
import com.gallatro.mis.core.model.ProjectServerInformation;
import com.gallatro.mis.server.db.SQLiteManager;
import com.gallatro.mis.server.model.AndroidRequestStruct;
import com.gallatro.mis.util.Tools;

import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 处理项目端发来的请求
 */
public class ClientServerRequestHandler implements Runnable {

	private static Logger LOGGER = Logger.getLogger(ClientServerRequestHandler.class);

	private MISSocketRequest request;
	private ClientServerMessageHandler projectServerMessageHandler;

	public ClientServerRequestHandler(MISSocketRequest request, ClientServerMessageHandler projectServerMessageHandler) {
		this.request = request;
		this.projectServerMessageHandler = projectServerMessageHandler;
	}

	@Override
	public void run() {
		// Also covers a second run, because work() nulls both fields when it finishes.
		if (request == null || projectServerMessageHandler == null) {
			return;
		}
		work();
	}

	/**
	 * 按请求类型分发处理
	 */
	private void work() {
		// Any type other than -2 is treated as a reply to an Android request.
		switch (request.getType()) {
		// 项目端连接上来，进行确认操作
			case -2:
				serverConnectRequest();
				break;
			default:
				// 归还结果给Android客户端
				returnDataRequest();
				break;
		}
		// References are dropped after the single run, so each instance handles exactly one
		// message.
		request = null;
		projectServerMessageHandler = null;
		ReferenceCountUtil.release(request);
	}

	/**
	 * 回归数据的逻辑，这里直接判断目标是否已经拜拜了，然后直接在线发送回复，
	 * 如果不在，那么，这就直接抛弃这段数据吧，因为用户已经不在线了，再也没有承接工作了
	 */
	private void returnDataRequest() {
		// The Android connection is found by the username carried in the reply.
		AndroidMessageHandler handler = AndroidConnectListener.getAndroidConnecter().get(request.getUsername());
		if (handler == null) {
			LOGGER.info("用户[" + request.getUsername() + "]已经离线了……本次返回的数据无效……");
			return;
		}
		// 再找出槽
		AndroidRequestStruct struct = handler.getRequest(request.getKey());
		// With no slot under this key there is no one to deliver the reply to, so it is only
		// logged.
		if (struct == null) {
			// 出错了
			LOGGER.info("本次返回的结果对用户来说已经超时……");
		} else {
			// Elapsed time since the request started; for example, a start of 1000 ms, a current
			// time of 6000 ms and an overTime of 5000 give 5000 >= 5000, so the reply is dropped.
			long deviateTime = System.currentTimeMillis() - struct.getStartTime();
			// 如果超过了可承在的时长，那么清除本次结果，为服务器减负
			if (deviateTime >= struct.getOverTime()) {
				LOGGER.info("本次返回的结果对用户来说已经超时……");
				// 单独落地这个超时的日志，看看是否要优化超时时长
				LOGGER.debug("一个超时的回复：\n" + Tools.getJsonFromObject(request));
			} else {
				// 无条件的刷出到Android端
				handler.writeAndFlush(Tools.getJsonFromObject(request));
			}
			// 设置移除
			handler.removeRequest(struct.getKey());
		}
		// Logs how many requests this user still has outstanding after the removal.
		LOGGER.debug("用户[" + request.getUsername() + "]的请求数量还剩：" + handler.requestSize());
	}

	/**
	 * 项目端连接上来后，登记其设备信息并加入连接表
	 */
	private void serverConnectRequest() {
		// The remote IP is used only in the log line below.
		InetSocketAddress insocket = (InetSocketAddress) projectServerMessageHandler.getChannelHandlerContext().channel()
				.remoteAddress();
		String clientIP = insocket.getAddress().getHostAddress();
		ProjectServerInformation projectServerInformation = Tools.getObjectFromJson(request.getRequestJson(),
				ProjectServerInformation.class);
		String deviceId = projectServerInformation.getDeviceId();
		// 转义单引号，防止SQL注入
		String safeDeviceId = deviceId == null ? null : deviceId.replace("'", "''");
		// Single quotes in the device id are doubled so that it fits inside the quoted SQL
		// literal.
		String sql = "SELECT * FROM project_info WHERE deviceID = '" + safeDeviceId + "';";

		// 查询数据库中是否已有此设备
		List<ProjectServerInformation> projectInfoList = SQLiteManager.getSQLData(sql, ProjectServerInformation.class,
				"");
		ProjectServerInformation dbInfo = null;
		// 如果数据库存在此信息，那么一次性全部回复回去
		if (projectInfoList != null && projectInfoList.size() > 0) {
			// The first matching row is used, with only its startup date and program version taken
			// from the incoming data.
			dbInfo = projectInfoList.get(0);
			dbInfo.setStartUpDate(projectServerInformation.getStartUpDate());
			// 更新版本号
			dbInfo.setProgramVersion(projectServerInformation.getProgramVersion());
		} else {// 否则，先存入，下次要改手动
			// 收到新设备，需要记得插入
			projectServerInformation.setCity("未知所在地");
			projectServerInformation.setExpressName("示例公司");
			// The placeholder project name gets the object's hashCode appended to it.
			projectServerInformation.setProjectName("未知项目名" + projectServerInformation.hashCode());
			projectServerInformation.setProjectCreatedDate("1997/12/31");
			projectServerInformation.setProjectNo("GP-UNKNOWN");
			projectServerInformation.setRemarks("无备注信息");
			projectServerInformation.setSearchPlan("2019");
			projectServerInformation.setType(0);
			// Stores the new device with placeholder values so that its next connection takes the
			// existing-row branch.
			SQLiteManager.insert("project_info", projectServerInformation);
		}
		// 这里先发送指标回去
		ProjectServerInformation registeredInfo = dbInfo == null ? projectServerInformation : dbInfo;
		// The reply echoes the type -2 request, with the registered record as its result.
		request.setResult(Tools.getJsonFromObject(registeredInfo));
		projectServerMessageHandler.getChannelHandlerContext().writeAndFlush(Tools.getJsonFromObject(request));
		LOGGER.debug(Tools.getJsonFromObject(registeredInfo));

		// 这里还要设置设备包的标识，方便安卓请求把数据进一步详细
		projectServerMessageHandler.setProjectServerInformation(registeredInfo);
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(registeredInfo.getProjectName()).append("]公网IP：[").append(clientIP).append("]\n");
		sb.append("[").append(registeredInfo.getProjectName()).append("]-此设备程序版本为：[").append(registeredInfo.getProgramVersion())
				.append("]，启动时间：[").append(registeredInfo.getStartUpDate()).append("]地理位置为：[").append(registeredInfo.getCity()).append("]\n");
		LOGGER.info(sb);
		// Registering comes after setProjectServerInformation, because heartbeats and disconnect
		// cleanup read the device id from that record.
		ClientServerMessageHandler.putConnecter(registeredInfo.getDeviceId(), projectServerMessageHandler);
		LOGGER.info("[" + registeredInfo.getProjectName() + "," + registeredInfo.getProjectNo() + ":" + registeredInfo.getDeviceId() + "]连接成功！");

	}
}
