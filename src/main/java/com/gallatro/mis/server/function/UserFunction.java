/*
 * Handles client socket requests, each method tagged by @MISSearchMethod with a numeric request
 * code and a display name. Every handler takes a MISSocketRequest and a Netty
 * ChannelHandlerContext, fills in the request's code, message or result, and writes the request
 * back to the channel as JSON. Handlers read the shared static maps of connected project servers
 * (ClientServerMessageHandler, keyed by device ID) and Android clients (AndroidConnectListener) to
 * relay, list or group connections. Codes 1001 and 5005 register the request with the caller's
 * AndroidMessageHandler and forward it to a project server, writing nothing to ctx when that
 * succeeds. The other handlers query or insert through SQLiteManager, DataBaseManager or
 * RecordHelper, using SQL built from quoted literals.
 */
package com.gallatro.mis.server.function;

import com.gallatro.mis.core.annotaion.MISSearchMethod;
import com.gallatro.mis.core.model.MISSocketRequest;
import com.gallatro.mis.core.model.ProjectServerInformation;
import com.gallatro.mis.server.channel.AndroidConnectListener;
import com.gallatro.mis.server.channel.AndroidMessageHandler;
import com.gallatro.mis.server.channel.ClientServerMessageHandler;
import com.gallatro.mis.server.db.DataBaseManager;
import com.gallatro.mis.server.db.SQLiteManager;
import com.gallatro.mis.server.model.AndroidConnectorInfo;
import com.gallatro.mis.server.model.AndroidRequestStruct;
import com.gallatro.mis.server.model.Feedback;
import com.gallatro.mis.server.model.QueryRecord;
import com.gallatro.mis.server.request.Search1003Request;
import com.gallatro.mis.server.util.RecordHelper;
import com.gallatro.mis.util.Tools;
import com.google.gson.reflect.TypeToken;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class UserFunction {

	private static Logger LOGGER = Logger.getLogger(UserFunction.class);

	/**
	 * 转义SQL字符串字面量中的单引号
	 * @param value
	 * @return
	 */
	private static String escapeSql(Object value) {
		// Doubling each single quote keeps the value inside the quoted SQL literal it is placed
		// in, so O'Brien becomes O''Brien. String.valueOf turns a null value into the text null,
		// which is then stored as that text.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 查询数据
	 * 
	 * @param request
	 * @param ctx
	 * @param androidMessageHandler
	 */
	@MISSearchMethod(name = "查询数据", code = 1001)
	private void searchData(final MISSocketRequest request, ChannelHandlerContext ctx,
			AndroidMessageHandler androidMessageHandler) {
		ConcurrentHashMap<String, ClientServerMessageHandler> connecterMap = ClientServerMessageHandler
				.getClientConnecter();
		// The target project server is found by the device ID carried in the request. A missing
		// entry echoes the request back with an error message, but its code is left unchanged.
		ClientServerMessageHandler projectServerMessageHandler = connecterMap.get(request.getDeviceId());
		if (projectServerMessageHandler == null) {
			request.setMessage("目标服务器掉线或不存在！");
			ctx.writeAndFlush(Tools.getJsonFromObject(request));
		} else {
			LOGGER.debug("用户[" + request.getUsername() + "]的请求：\n" + Tools.getJsonFromObject(request));
			// putRequest registers the request with this Android client's handler and returns the
			// struct that sendRequest needs, so it has to be called first.
			AndroidRequestStruct requestStruct = androidMessageHandler.putRequest(request);
			projectServerMessageHandler.sendRequest(request, requestStruct);

			// A query_record row is written for every forwarded request, after the send. Nothing
			// is written to ctx on this branch.
			QueryRecord queryRecord = new QueryRecord();
			queryRecord.setIp(androidMessageHandler.getConnecterInfo().getIp());
			queryRecord.setOvertime(request.getOverTime());
			// projectName is stored as "project name,device ID".
			queryRecord
					.setProjectName(projectServerMessageHandler.getProjectServerInformation().getProjectName() + ","
							+ request.getDeviceId());
			queryRecord.setQueryTime(Tools.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
			queryRecord.setRequestCode(request.getType());
			queryRecord.setRequestJson(Tools.getJsonFromObject(request));
			// Keeps the part of the username before the first comma, so alice,42 gives alice. The
			// username must contain a comma: without one, indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException.
			queryRecord.setUserName(request.getUsername().substring(0, request.getUsername().indexOf(",")));
			queryRecord.setLoginName(androidMessageHandler.getConnecterInfo().getLoginName());
			SQLiteManager.insert("query_record", queryRecord);
		}
	}
	
	/**
	 * 提交反馈信息
	 * @param request
	 * @param ctx
	 */
	@MISSearchMethod(name = "提交反馈", code = 1002)
	private void submitFeedback(MISSocketRequest request, ChannelHandlerContext ctx) {
		// If parsing yields null, the request takes the parameter-error branch and no SQL runs.
		Feedback feedback = Tools.getObjectFromJson(request.getRequestJson(), Feedback.class);
		if (feedback != null) {
			// Every value, score included, is escaped and wrapped in single quotes, so each column
			// receives a string literal.
			StringBuilder sql = new StringBuilder("insert into mis_feed_back (feedback, username, submittime, score) values (");
			sql.append("'").append(escapeSql(feedback.getFeedback())).append("', ");
			sql.append("'").append(escapeSql(feedback.getUsername())).append("', ");
			sql.append("'").append(escapeSql(feedback.getSubmitTime())).append("', ");
			sql.append("'").append(escapeSql(feedback.getScore())).append("') ");
			// The boolean from insertData chooses between code 1 with a success message and code
			// -1 with a server-error message.
			boolean insertRet = DataBaseManager.insertData(sql.toString());

			if (insertRet) {
				request.setCode(1);
				request.setMessage("提交成功！");
			} else {
				request.setCode(-1);
				request.setMessage("服务器处理错误！");
			}
		}else {
			request.setCode(-1);
			request.setMessage("请求参数错误！");
		}
		ctx.writeAndFlush(Tools.getJsonFromObject(request));
	}
	
	/**
	 * 查找用户请求记录
	 * @param request
	 * @param ctx
	 */
	@MISSearchMethod(name = "查找用户请求记录", code = 1003)
	private void searchQueryRecord(MISSocketRequest request, ChannelHandlerContext ctx) {
		// WHERE 1=1 lets each optional filter start with AND without checking whether it is the
		// first condition.
		StringBuilder sb = new StringBuilder("SELECT * FROM query_record WHERE 1=1 ");
		Search1003Request searchRequest = Tools.getObjectFromJson(request.getRequestJson(), Search1003Request.class);
		if (searchRequest != null) {
			// A string filter is added only when it is non-empty. These getters are used without
			// null checks, so the parsed request must carry all four strings.
			if (searchRequest.getUsername().length() > 0) {// 用户名称
				sb.append("AND userName='").append(escapeSql(searchRequest.getUsername())).append("' ");
			}
			if (searchRequest.getLoginName().length() > 0) {// 登录名称
				sb.append("AND loginName='").append(escapeSql(searchRequest.getLoginName())).append("' ");
			}
			// The times are compared as text. This follows time order for zero-padded yyyy-MM-dd
			// HH:mm:ss values, the format searchData writes.
			if (searchRequest.getStartTime().length() > 0) {// 开始时间
				sb.append("and queryTime >= '").append(escapeSql(searchRequest.getStartTime())).append("' ");
			}
			if (searchRequest.getEndTime().length() > 0) {// 结束时间
				sb.append("and queryTime <= '").append(escapeSql(searchRequest.getEndTime())).append("' ");
			}
			// A request code of 0 or less adds no filter.
			if (searchRequest.getRequestCode() > 0) {// 请求code
				sb.append("and requestCode='").append(searchRequest.getRequestCode()).append("' ");
			}
			// LIMIT is always appended, so a maximum of 50 ends the query with "LIMIT 50;".
			sb.append("LIMIT ").append(searchRequest.getMaximumDataSize()).append(";");
			List<QueryRecord> list = SQLiteManager.getSQLData(sb.toString(), QueryRecord.class, request.getUsername());
			// The matching rows are returned as a JSON array in result. The code is not set on
			// this success path.
			request.setResult(Tools.getJsonFromObject(list));
		} else {
			request.setCode(-1);
			request.setMessage("请求参数错误！");
		}
		
		ctx.writeAndFlush(Tools.getJsonFromObject(request));
	}
	
	/**
	 * 获取在线用户
	 * @param request
	 * @param ctx
	 */
	@MISSearchMethod(name = "获取在线用户", code = 1005)
	public void getOnlineAndroidUser( MISSocketRequest request, ChannelHandlerContext ctx){
		LOGGER.info("[" + request.getUsername() + "]查询在线用户……");
		ConcurrentHashMap<String, AndroidMessageHandler> androidConnecter = AndroidConnectListener.getAndroidConnecter();
		// When no Android client is connected, the text goes into result rather than message, and
		// the code stays unchanged.
		if (androidConnecter.size() != 0) {
			List<AndroidConnectorInfo> list = new ArrayList<AndroidConnectorInfo>();
			for (String key : androidConnecter.keySet()) {
				// Collects the connection info of every connected Android client, in the map's key
				// iteration order.
				list.add(androidConnecter.get(key).getConnecterInfo());
			}
			request.setResult(Tools.getJsonFromObject(list));
			request.setCode(1);
		} else {
			request.setResult("无在线用户！");
		}
		ctx.writeAndFlush(Tools.getJsonFromObject(request));
	}
	
	/**
	 * 获取在线服务器，按运营商分组
	 * @param request
	 * @param ctx
	 */
	@MISSearchMethod(name = "获取在线项目程序", code = 1006)
	public void getOnlineProjectServer(MISSocketRequest request, ChannelHandlerContext ctx){
		LOGGER.info("[" + request.getUsername() + "]查询在线服务器……");
		ConcurrentHashMap<String, ClientServerMessageHandler> connecters = ClientServerMessageHandler
				.getClientConnecter();
		if (connecters.size() != 0) {
			// Servers are grouped by express name. For example, servers with names A, A and B give
			// {A:[s1,s2], B:[s3]}. HashMap keeps no key order.
			HashMap<String, List<ProjectServerInformation>> result = new HashMap<String, List<ProjectServerInformation>>();
			for (String key : connecters.keySet()) {
				ProjectServerInformation projectInfo = connecters.get(key).getProjectServerInformation();
				List<ProjectServerInformation> list = result.get(projectInfo.getExpressName());
				if (list == null) {
					list = new ArrayList<ProjectServerInformation>();
					result.put(projectInfo.getExpressName(), list);
				}
				list.add(projectInfo);
			}
			request.setResult(Tools.getJsonFromObject(result));
			request.setCode(1);
		} else {
			// An empty connection map gives code -1 with a message instead of an empty result.
			request.setMessage("无在线服务器！");
			request.setCode(-1);
		}
		ctx.writeAndFlush(Tools.getJsonFromObject(request));
	}
	
	/**
	 * 按运营商查找对应项目
	 * @param request
	 * @param ctx
	 */
	@MISSearchMethod(name = "按运营商查找对应项目", code = 1007)
	public void getOnlineProjectServerByExpressName(MISSocketRequest request, ChannelHandlerContext ctx) {
		LOGGER.info("[" + request.getUsername() + "]查询其能看到的在线服务器……");
		ConcurrentHashMap<String, ClientServerMessageHandler> connecters = ClientServerMessageHandler
				.getClientConnecter();
		// The request JSON is read through a Gson TypeToken as a list of express names.
		List<String> expressList = Tools.getObjectFromJson(request.getRequestJson(),
				new TypeToken<List<String>>() {
				}.getType());
		// A null name list and an empty connection map both give the no-server reply. A valid list
		// that matches no online server gives code 1 with an empty map.
		if (connecters.size() != 0 && expressList != null) {
			HashMap<String, List<ProjectServerInformation>> tempMap = new HashMap<String, List<ProjectServerInformation>>();
			// All connected servers are grouped first, exactly as in getOnlineProjectServer, and
			// then filtered by the requested names.
			for (String key : connecters.keySet()) {
				ProjectServerInformation projectInfo = connecters.get(key).getProjectServerInformation();
				List<ProjectServerInformation> list = tempMap.get(projectInfo.getExpressName());
				if (list == null) {
					list = new ArrayList<ProjectServerInformation>();
					tempMap.put(projectInfo.getExpressName(), list);
				}
				list.add(projectInfo);
			}
			HashMap<String, List<ProjectServerInformation>> resultMap = new HashMap<String, List<ProjectServerInformation>>();
			// Names with no online server are skipped. A repeated name just puts the same list
			// under the same key again.
			for (String e : expressList) {
				List<ProjectServerInformation> tempList = tempMap.get(e);
				if (tempList != null) {
					resultMap.put(e, tempList);
				}
			}
			
			request.setResult(Tools.getJsonFromObject(resultMap));
			request.setCode(1);
		} else {
			request.setMessage("无在线服务器！");
			request.setCode(-1);
		}
		ctx.writeAndFlush(Tools.getJsonFromObject(request));
	}
	
	/**
	 * 按指定设备ID查找服务器信息
	 * @param request
	 * @param ctx
	 */
	@MISSearchMethod(name = "按指定设备ID查找服务器信息", code = 1008)
	private void searchProjectInformation(final MISSocketRequest request, ChannelHandlerContext ctx) {
		LOGGER.info(request.getUsername() + "查询[" + request.getDeviceId() + "]的信息……");
		ConcurrentHashMap<String, ClientServerMessageHandler> connecterMap = ClientServerMessageHandler
				.getClientConnecter();
		
		// An empty map and an unknown device ID give the same reply, so the size check only skips
		// the lookup.
		if (connecterMap.size() == 0) {
			request.setMessage("无指定服务器！");
			request.setCode(-1);
		}else {
			ClientServerMessageHandler handler = connecterMap.get(request.getDeviceId());
			if (handler == null) {
				request.setMessage("无指定服务器！");
				request.setCode(-1);
			} else {
				ProjectServerInformation projectInfo = handler.getProjectServerInformation();
				// The server's current in-memory information is returned as JSON with code 1.
				request.setResult(Tools.getJsonFromObject(projectInfo));
				request.setCode(1);
			}
		}
		ctx.writeAndFlush(Tools.getJsonFromObject(request));
	}
	
	/**
	 * 使用记录-数据总览
	 * @param request
	 * @param ctx
	 */
	@MISSearchMethod(name = "使用记录-数据总览", code = 1009)
	private void function1009(MISSocketRequest request, ChannelHandlerContext ctx) {
		// Each usage-record handler from 1009 to 1017 hands the request to one RecordHelper
		// method, which fills in the reply fields before the request is written back.
		RecordHelper.dataScreening(request);
		ctx.writeAndFlush(Tools.getJsonFromObject(request));
	}
	
	/**
	 * 使用记录-功能使用记录
	 * @param request
	 * @param ctx
	 */
	@MISSearchMethod(name = "使用记录-功能使用记录", code = 1010)
	private void function1010(MISSocketRequest request, ChannelHandlerContext ctx) {
		RecordHelper.functionUseRecord(request);
		ctx.writeAndFlush(Tools.getJsonFromObject(request));
	}
	
	/**
	 * 使用记录-登录记录数量
	 * @param request
	 * @param ctx
	 */
	@MISSearchMethod(name = "使用记录-登录记录数量", code = 1011)
	private void function1011(MISSocketRequest request, ChannelHandlerContext ctx) {
		RecordHelper.loginRecordCount(request);
		ctx.writeAndFlush(Tools.getJsonFromObject(request));
	}
	
	/**
	 * 使用记录-登录记录细节
	 * @param request
	 * @param ctx
	 */
	@MISSearchMethod(name = "使用记录-登录记录细节", code = 1012)
	private void function1012(MISSocketRequest request, ChannelHandlerContext ctx) {
		RecordHelper.loginRecordDetail(request);
		ctx.writeAndFlush(Tools.getJsonFromObject(request));
	}
	
	/**
	 * 使用记录-使用趋势
	 * @param request
	 * @param ctx
	 */
	@MISSearchMethod(name = "使用记录-使用趋势", code = 1015)
	private void function1015(MISSocketRequest request, ChannelHandlerContext ctx) {
		RecordHelper.trend(request);
		ctx.writeAndFlush(Tools.getJsonFromObject(request));
	}
	
	/**
	 * 使用记录-每日请求数量
	 * @param request
	 * @param ctx
	 */
	@MISSearchMethod(name = "使用记录-每日请求数量", code = 1016)
	private void function1016(MISSocketRequest request, ChannelHandlerContext ctx) {
		RecordHelper.dailyQueryNum(request);
		ctx.writeAndFlush(Tools.getJsonFromObject(request));
	}
	
	/**
	 * 使用记录-每日登陆次数
	 * @param request
	 * @param ctx
	 */
	@MISSearchMethod(name = "使用记录-每日登陆次数", code = 1017)
	private void function1017(MISSocketRequest request, ChannelHandlerContext ctx) {
		RecordHelper.dailyLoginNum(request);
		ctx.writeAndFlush(Tools.getJsonFromObject(request));
	}
	
	/**
	 * Saves edited project information for a connected project server to the database, then
	 * forwards the request to that server and updates the in-memory copy. A reply is written here
	 * only on failure.
	 */
	@MISSearchMethod(name = "项目服务器信息更新", code = 5005)
	private void updateProjectInformation(final MISSocketRequest request, ChannelHandlerContext ctx, 
			AndroidMessageHandler androidMessageHandler) {
		LOGGER.info(request.getUsername() + "更新[" + request.getDeviceId() + "]的项目信息……");
		ClientServerMessageHandler projectServerMessageHandler = ClientServerMessageHandler
				.getClientConnecter().get(request.getDeviceId());
		if (projectServerMessageHandler == null) {
			request.setCode(-1);
			request.setMessage("目标服务器掉线或不存在！");
			ctx.writeAndFlush(Tools.getJsonFromObject(request));
		} else {
			// The request is registered before the database update, and it is removed again by its
			// key if the update changes no row.
			AndroidRequestStruct requestStruct = androidMessageHandler.putRequest(request);
			ProjectServerInformation newInfo  = Tools.getObjectFromJson(request.getRequestJson(), ProjectServerInformation.class);
			// The project_info row is matched by the deviceID column, and a count above zero
			// counts as success.
			int result = SQLiteManager.update("project_info", ProjectServerInformation.class, newInfo, "deviceID");
			if (result > 0) {
				// 修改成功，通知项目服务器并更新内存中的信息
				request.setType(-3);
				projectServerMessageHandler.sendRequest(request, requestStruct);
				ProjectServerInformation oldInfo = projectServerMessageHandler.getProjectServerInformation();
				// Locking the shared information object serializes this copy with any other code
				// that synchronizes on the same object. Memory changes only after the database
				// update has succeeded.
				synchronized (oldInfo) {
					if (newInfo != null) {
						oldInfo.copyFromOtherInfo(newInfo);
					}
				}
			} else {
				// Removing the pending request keeps no entry for a request that will never be
				// forwarded, before the failure reply is written.
				androidMessageHandler.removeRequest(request.getKey());
				request.setCode(-1);
				request.setMessage("信息修改失败！");
				ctx.writeAndFlush(Tools.getJsonFromObject(request));
			}
		}
	}
}
