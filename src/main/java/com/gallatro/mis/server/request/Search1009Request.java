/*
 * Text filters for counting queries per code. Keys the JSON omits keep their empty defaults, so a
 * JSON with only userName filters by user alone.
 */
package com.gallatro.mis.server.request;

/**
 * 1009 的查询条件
 * 未给出的文本条件为空字符串，表示不筛选
 */
public class Search1009Request {
	private String userName = "";
	private String loginName = "";
	private String startTime = "";
	private String endTime = "";

	public String getUserName() {
		return userName;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}
}
