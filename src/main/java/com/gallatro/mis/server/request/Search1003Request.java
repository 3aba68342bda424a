/*
 * Filters for searching query records, read from requestJson by field name. requestCode and
 * maximumDataSize default to 0 when the JSON leaves them out.
 */
package com.gallatro.mis.server.request;

/**
 * 1003 查询记录的查询条件
 * 未给出的文本条件为空字符串，表示不筛选
 */
public class Search1003Request {
	private String username = "";
	private String loginName = "";
	private String startTime = "";
	private String endTime = "";
	/**
	 * The test filters one user's 1001 records with this field.
	 */
	private int requestCode;
	private int maximumDataSize;

	public String getUsername() {
		return username;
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

	public int getRequestCode() {
		return requestCode;
	}

	public int getMaximumDataSize() {
		return maximumDataSize;
	}
}
