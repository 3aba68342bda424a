/*
 * A login record whose getters SQLiteManager.insert turns into column names, so getUserName fills
 * UserName. Time is kept as text, and the tests compare its date part as a string.
 */
package com.gallatro.mis.server.model;

/**
 * login_record 表的一行
 */
public class LoginRecord {
	private String deviceId;
	private String ip;
	private String loginName;
	private String time;
	private String userName;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
