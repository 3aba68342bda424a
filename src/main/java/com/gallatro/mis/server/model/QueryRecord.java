/*
 * Plain data holder for one recorded query: request code, user and login names, query time text,
 * IP, raw request JSON and an elapsed-time long. It has no logic, and every field starts at Java's
 * default (0 or null) until its setter runs.
 */
package com.gallatro.mis.server.model;

public class QueryRecord {
	private int requestCode;
	private String userName;
	/**
	 * Kept as text; RecordHelper's query_record filters compare queryTime as strings such as
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	private String queryTime;
	private String projectName;
	private long overTime;
	private String ip;
	private String requestJson;
	private String loginName;

	
	
	
	
	
	public String getLoginName() {
		return loginName;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	public void setRequestJson(String requestJson) {
		this.requestJson = requestJson;
	} 
	public String getRequestJson() {
		return requestJson;
	} 
	
	/**
	 * The accessor pair is named getOvertime/setOvertime even though the field is overTime.
	 */
	public long getOvertime() {
		return overTime;
	}
	public void setOvertime(long overtime) {
		this.overTime = overtime;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getIp() {
		return ip;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public int getRequestCode() {
		return requestCode;
	}
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getQueryTime() {
		return queryTime;
	}
	public void setQueryTime(String queryTime) {
		this.queryTime = queryTime;
	}

}
