/*
 * Static handlers that each take a MISSocketRequest, build SQLite SQL text, run it through
 * SQLiteManager.getSQLData with the caller's username, and write the outcome back into the same
 * request. On success the handler writes the JSON result and code 1; on failure it writes code -1
 * with a text. Filtering handlers parse requestJson into a request object. Each empty field skips
 * its filter, and each non-empty one is quoted through escapeSql. The class holds no state, so the
 * handlers are independent and can run in any order.
 */
package com.gallatro.mis.server.util;

import com.gallatro.mis.core.model.MISSocketRequest;
import com.gallatro.mis.server.db.SQLiteManager;
import com.gallatro.mis.server.model.LoginRecord;
import com.gallatro.mis.server.model.UserLoginNameStruct;
import com.gallatro.mis.server.request.Search1001Request;
import com.gallatro.mis.server.request.Search1009Request;
import com.gallatro.mis.server.response.Search1009Response;
import com.gallatro.mis.server.response.Search1010Response;
import com.gallatro.mis.server.response.Search1011Response;
import com.gallatro.mis.server.response.Search1015Response;
import com.gallatro.mis.server.response.Search1016Response;
import com.gallatro.mis.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史记录查询助手，此类处理历史记录查询功能
 */
public class RecordHelper {

	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql(String value) {
		// A quote inside a SQL '...' literal is written as two quotes, so O'Brien becomes O''Brien
		// and the literal ends where intended. A null value throws NullPointerException here.
		return value.replace("'", "''");
	}

	/**
	 * 统计功能 1015 (用户数 操作次数)
	 */
	public static void trend(MISSocketRequest request) {
		int allUserNum = 0;
		String sql1 = "SELECT userName, loginName, COUNT(*) AS NUM FROM login_record GROUP BY loginName;";
		List<Search1011Response> loginNumList = SQLiteManager.getSQLData(sql1, Search1011Response.class, request.getUsername());
		List<UserLoginNameStruct> userLoginNameList = new ArrayList<>();
		
		// sql1 returns one row per loginName, so the row count is the number of distinct login
		// names. Each row also supplies a name pair for userLoginNameList.
		allUserNum = loginNumList.size();
		for(Search1011Response e : loginNumList) {
			UserLoginNameStruct struct = new UserLoginNameStruct();
			struct.setLoginName(e.getLoginName());
			struct.setUserName(e.getUserName());
			userLoginNameList.add(struct);
		}
		int userNumToday = 0;
		// Each day window is built by appending 00:00:00 and 23:59:59 to this day string and
		// comparing the results as text. Rows match only when the stored time uses the same
		// zero-padded "yyyy-MM-dd HH:mm:ss" layout.
		String today = Tools.getCurrentTime("yyyy-MM-dd");
		String sql2 = "SELECT userName, loginName, COUNT(*) AS NUM FROM login_record WHERE time >= '"
			    + today + " 00:00:00' AND time <= '"
			    + today + " 23:59:59' GROUP BY loginName;";
		List<Search1011Response> loginRecordToday = SQLiteManager.getSQLData(sql2, Search1011Response.class, request.getUsername());
		userNumToday = loginRecordToday.size();
		// This day comes from Tools.getLastDay with offset -1 and is reused for both the sql3 and
		// sql6 windows.
		String lastDay = Tools.getLastDay("yyyy-MM-dd", -1);
		
		String sql3 = "SELECT userName, loginName, COUNT(*) AS NUM FROM login_record WHERE time >= '"
			    + lastDay + " 00:00:00' AND time <= '"
			    + lastDay + " 23:59:59' GROUP BY loginName;";
		
		
		int userNumLastday = 0;
		List<Search1011Response> loginRecordLastday = SQLiteManager.getSQLData(sql3, Search1011Response.class, request.getUsername());
		// The row count is the number of distinct login names in the lastDay window. The loops
		// below sum the per-name counts into total logins.
		userNumLastday = loginRecordLastday.size();
		int allLoginNumToday = 0;
		int allLoginNumLastday = 0;
		for(Search1011Response e:loginRecordLastday) {
			allLoginNumLastday += e.getNum();
		}
		
		for(Search1011Response e:loginRecordToday) {
			allLoginNumToday += e.getNum();
		}
		
		//今日 次数最多的操作类型的操作次数 todayMaxNum 及操作类型 todayMaxCode
		int todayMaxNum = 0;	
		int todayMaxCode = 0;
		String sql5 = "SELECT requestCode AS type, COUNT(*) AS Num FROM query_record WHERE queryTime >= '"
			    + today + " 00:00:00' AND queryTime <= '"
			    + today + " 23:59:59' GROUP BY requestCode;";
		//查询系统操作 今日总次数
		int queryNumToday = 0;
		List<Search1009Response> queryNumTodayList = SQLiteManager.getSQLData(sql5,Search1009Response.class, request.getUsername());
		// A single pass gives both the total and the busiest code. Because the comparison is
		// strict, a tie keeps the first group seen. For example, rows (3, 5), (7, 5) and (9, 2)
		// give a total of 12 with code 3.
		for(Search1009Response e:queryNumTodayList) {
				queryNumToday += e.getNum();
				if(e.getNum()>todayMaxNum) {
					todayMaxCode = e.getType();
					todayMaxNum = e.getNum();
				}
		}
		
		
		// Same total and maximum computation, applied to the lastDay window of query_record.
		int queryNumLastday = 0;
		int lastdayMaxNum = 0;
		int lastdayMaxCode = 0;
		String sql6 = "SELECT requestCode AS type, COUNT(*) AS Num FROM query_record WHERE queryTime >= '"
			    + lastDay + " 00:00:00' AND queryTime <= '"
			    + lastDay + " 23:59:59' GROUP BY requestCode;";		
		List<Search1009Response> queryNumLastdayList = SQLiteManager.getSQLData(sql6,Search1009Response.class, request.getUsername());
		for(Search1009Response e:queryNumLastdayList) {
			queryNumLastday += e.getNum();
			if(e.getNum()>lastdayMaxNum) {
				lastdayMaxCode = e.getType();
				lastdayMaxNum = e.getNum();
			}
		}		
		
		Search1015Response response = new Search1015Response();
		response.setUserNumToday(userNumToday);
		response.setUserNumLastday(userNumLastday);
		response.setAllLoginNumToday(allLoginNumToday);
		response.setAllLoginNumLastday(allLoginNumLastday);
		response.setAllUserNum(allUserNum);
		response.setQueryNumToday(queryNumToday);
		response.setQueryNumLastday(queryNumLastday);
		response.setTodayMaxCode(todayMaxCode);
		response.setLastdayMaxCode(lastdayMaxCode);
		response.setUserLoginNameList(userLoginNameList);
		// This path has no failure branch and always finishes with code 1 once the queries return.
		request.setResult(Tools.getJsonFromObject(response));
		request.setCode(1);
	}

	/**
	 * 功能操作次数统计 1009
	 */
	public static void dataScreening(MISSocketRequest request) {
		// If parsing yields null, the else branch runs the same aggregate over the whole table
		// with no filters.
		Search1009Request searchRequest = Tools.getObjectFromJson(request.getRequestJson(), Search1009Request.class);
		if(searchRequest != null) {
			// The 1=1 lets every optional filter start with AND, whichever filters are present.
			StringBuilder sb = new StringBuilder("SELECT requestCode AS Type,count(*) AS Num FROM query_record WHERE 1=1 ");
			// length() is called directly, so each getter must return a non-null string. An empty
			// string drops that filter.
			if(searchRequest.getUserName().length() > 0) {
				sb.append("AND userName='")
				.append(escapeSql(searchRequest.getUserName()))
				.append("' ");
			}
			if(searchRequest.getLoginName().length() > 0) {
				sb.append("AND loginName='")
				.append(escapeSql(searchRequest.getLoginName()))
				.append("' ");
			}
			if(searchRequest.getStartTime().length() > 0) {
				sb.append("AND queryTime >= '")
				.append(escapeSql(searchRequest.getStartTime()))
				.append("' ");
			}
			if(searchRequest.getEndTime().length() > 0) {
				sb.append("AND queryTime <= '")
				.append(escapeSql(searchRequest.getEndTime()))
				.append("' ");
			}
			// The query returns one row per requestCode that matches the filters, with its row
			// count.
			sb.append("GROUP BY requestCode;");
			List<Search1009Response> result = SQLiteManager.getSQLData(sb.toString(), Search1009Response.class, request.getUsername());
			request.setResult(Tools.getJsonFromObject(result));
			request.setCode(1);
		}else {
			String sql = "SELECT requestCode AS Type,count(*) AS Num FROM query_record GROUP BY requestCode";
			List<Search1009Response> result = SQLiteManager.getSQLData(sql, Search1009Response.class, request.getUsername());
			request.setResult(Tools.getJsonFromObject(result));
			request.setCode(1);
		}
	}
	
	/**
	 * 1010 查询用户的某种/所有操作类型的详细 
	 */
	public static void functionUseRecord(MISSocketRequest request) {
		//1.查询用户名
		String queryUser = "SELECT userName,loginName FROM query_record GROUP BY loginName;";
		List<UserLoginNameStruct> nameList = SQLiteManager.getSQLData(queryUser, UserLoginNameStruct.class, request.getUsername());
		List<Search1010Response> result = new ArrayList<Search1010Response>();
		// A null or empty name list sets code -1 with a no-data message and leaves the result
		// unset.
		if(nameList != null && nameList.size() > 0) {
			for(UserLoginNameStruct user : nameList) {
				if(user.getLoginName() != null && user.getUserName() != null) {
					// Each query counts rows by requestCode for the exact userName and loginName
					// pair. The per-pair lists are concatenated in name-list order.
					StringBuilder sb = new StringBuilder("SELECT loginName, userName, requestCode AS Type, count(*) AS Num FROM query_record WHERE userName='");
					sb.append(escapeSql(user.getUserName()))
					.append("' AND loginName='")
					.append(escapeSql(user.getLoginName()))
					.append("'");
					sb.append(" GROUP BY requestCode;");
					
					List<Search1010Response> list = SQLiteManager.getSQLData(sb.toString(), Search1010Response.class, request.getUsername());
					
					if(list != null) {
						result.addAll(list);
					}
				}
			}
			request.setCode(1);
			request.setResult(Tools.getJsonFromObject(result));
		}else {
			request.setCode(-1);
			request.setMessage("没有查询到相关数据！");
		}
	}

	/**
	 * 1011 查询用户的登陆次数
	 */
	public static void loginRecordCount(MISSocketRequest request) {
		//1.查询用户名
		String queryUser = "SELECT userName,loginName FROM login_record GROUP BY loginName;";
		List<UserLoginNameStruct> nameList = SQLiteManager.getSQLData(queryUser, UserLoginNameStruct.class, request.getUsername());
		List<Search1011Response> result = new ArrayList<Search1011Response>();
		if(nameList != null && nameList.size() > 0) {
			for(UserLoginNameStruct user : nameList) {
				if(user.getLoginName() != null && user.getUserName() != null) {
					// The filter already pins a single loginName, so grouping by loginName gives
					// at most one row: that pair's login count.
					StringBuilder sb = new StringBuilder("SELECT userName,loginName,COUNT(*) AS Num FROM login_record WHERE userName='");
					sb.append(escapeSql(user.getUserName()))
					.append("' AND loginName='")
					.append(escapeSql(user.getLoginName()))
					.append("'");
					sb.append(" GROUP BY loginName;");
					List<Search1011Response> list = SQLiteManager.getSQLData(sb.toString(), Search1011Response.class, request.getUsername());
					if(list != null) {
						result.addAll(list);
					}
				}
			}
			request.setCode(1);
			request.setResult(Tools.getJsonFromObject(result));
		}else {
			request.setCode(-1);
			request.setMessage("没有查询到相关数据！");
		}
	
	}

	/**
	 * 1012 查询数据库中的登陆记录详细
	 */
	public static void loginRecordDetail(MISSocketRequest request) {
		// If the JSON does not parse, the method sets code -1 with an error message and returns
		// before any SQL runs.
		Search1001Request searchRequest = Tools.getObjectFromJson(request.getRequestJson(), Search1001Request.class);
		if(searchRequest == null) {
			request.setCode(-1);
			request.setMessage("请求参数错误！");
			return ;
		}
		// SELECT * rows are mapped onto LoginRecord objects.
		StringBuilder sb = new StringBuilder("SELECT * FROM login_record WHERE 1=1 ");
		if(searchRequest.getUserName().length() > 0) {
			sb.append("AND userName='")
			.append(escapeSql(searchRequest.getUserName()))
			.append("' ");
		}
		if(searchRequest.getLoginName().length() > 0) {
			sb.append("AND loginName='")
			.append(escapeSql(searchRequest.getLoginName()))
			.append("' ");
		}
		if(searchRequest.getStartTime().length() > 0) {
			sb.append("AND time >= '")
			.append(escapeSql(searchRequest.getStartTime()))
			.append("' ");
		}
		if(searchRequest.getEndTime().length() > 0) {
			sb.append("AND time <= '")
			.append(escapeSql(searchRequest.getEndTime()))
			.append("' ");
		}
		// The value from getMaximumDataSize is appended unquoted after LIMIT and caps the number
		// of rows returned.
		sb.append("LIMIT ").append(searchRequest.getMaximumDataSize()).append(";");
		
		List<LoginRecord> result = SQLiteManager.getSQLData(sb.toString(), LoginRecord.class, request.getUsername());
		request.setResult(Tools.getJsonFromObject(result));
		request.setCode(1);
	}
	
	public static void queryUserRecord(MISSocketRequest request) {		
	}
	
	
	/**
	 * 1016  查询某时间段内每天的系统操作次数
	 */
	public static void dailyQueryNum(MISSocketRequest request) {
		Search1001Request searchRequest = Tools.getObjectFromJson(request.getRequestJson(), Search1001Request.class);
		if(searchRequest == null) {
			request.setCode(-1);
			request.setMessage("请求参数错误！");
			return ;
		}
		//2.按天分组统计
		StringBuilder sb = new StringBuilder(
				"SELECT COUNT(*) AS Num, STRFTIME('%Y-%m-%d', queryTime) AS TheTime FROM query_record WHERE 1=1 ");
		// The filters match dataScreening's filters. The time bounds compare against queryTime as
		// text.
		if(searchRequest.getUserName().length() > 0) {
			sb.append("AND userName='")
			.append(escapeSql(searchRequest.getUserName()))
			.append("' ");
		}
		if(searchRequest.getLoginName().length() > 0) {
			sb.append("AND loginName='")
			.append(escapeSql(searchRequest.getLoginName()))
			.append("' ");
		}
		if(searchRequest.getStartTime().length() > 0) {
			sb.append("AND queryTime >= '")
			.append(escapeSql(searchRequest.getStartTime()))
			.append("' ");
		}
		if(searchRequest.getEndTime().length() > 0) {
			sb.append("AND queryTime <= '")
			.append(escapeSql(searchRequest.getEndTime()))
			.append("' ");
		}
		// STRFTIME reduces each queryTime to its calendar day, so the grouping yields one row per
		// day. Three rows on one day and one on the next give Num 3 and Num 1. LIMIT then caps the
		// number of day rows.
		sb.append("GROUP BY TheTime ");
		sb.append("LIMIT ").append(searchRequest.getMaximumDataSize()).append(";");
		List<Search1016Response> result = SQLiteManager.getSQLData(sb.toString(), Search1016Response.class, request.getUsername());
		// When nothing matches, the notice goes into the result field rather than the message
		// field, together with code -1.
		if(result!= null && result.size() > 0 ) {
			request.setResult(Tools.getJsonFromObject(result));
			request.setCode(1);
		}else {
			request.setResult("无查询结果！");
			request.setCode(-1);
		}
	}

	
	
	/**
	 * 1017  查询某时间段内每天的登录次数
	 */
	public static void dailyLoginNum(MISSocketRequest request) {
		Search1001Request searchRequest = Tools.getObjectFromJson(request.getRequestJson(), Search1001Request.class);
		if(searchRequest == null) {
			request.setCode(-1);
			request.setMessage("请求参数错误！");
			return ;
		}
		
		//2.按天分组统计
		StringBuilder sb = new StringBuilder(
				"SELECT COUNT(*) AS Num, STRFTIME('%Y-%m-%d', login_record.time) AS TheTime FROM login_record WHERE 1=1 ");
		if(searchRequest.getUserName().length() > 0) {
			sb.append("AND userName='")
			.append(escapeSql(searchRequest.getUserName()))
			.append("' ");
		}
		if(searchRequest.getLoginName().length() > 0) {
			sb.append("AND loginName='")
			.append(escapeSql(searchRequest.getLoginName()))
			.append("' ");
		}
		if(searchRequest.getStartTime().length() > 0) {
			sb.append("AND time >= '")
			.append(escapeSql(searchRequest.getStartTime()))
			.append("' ");
		}
		if(searchRequest.getEndTime().length() > 0) {
			sb.append("AND time <= '")
			.append(escapeSql(searchRequest.getEndTime()))
			.append("' ");
		}
		// This mirrors dailyQueryNum but groups login_record by the day part of its time column.
		sb.append("GROUP BY TheTime ");
		sb.append("LIMIT ").append(searchRequest.getMaximumDataSize()).append(";");
		List<Search1016Response> result = SQLiteManager.getSQLData(sb.toString(), Search1016Response.class, request.getUsername());
		// Empty results are handled as in dailyQueryNum: code -1, with the notice written as the
		// result.
		if(result!= null && result.size() > 0 ) {
			request.setResult(Tools.getJsonFromObject(result));
			request.setCode(1);
		}else {
			request.setResult("无查询结果！");
			request.setCode(-1);
		}
	}
}
