/*
 * Describes one connected Android user as listed in the online-user reply. getUserKey joins name
 * and key, and the first-message test expects that same string in the reply's username.
 */
package com.gallatro.mis.server.model;

/**
 * 一个在线安卓用户的连接信息
 */
public class AndroidConnectorInfo {
	private String name;
	private int key;
	private String ip;
	private String connectTime;
	private String deviceId;
	private String loginName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getConnectTime() {
		return connectTime;
	}

	public void setConnectTime(String connectTime) {
		this.connectTime = connectTime;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * 在线用户表的键：用户名,连接哈希
	 */
	public String getUserKey() {
		// For example, name bob and key 42 give bob,42; a null name gives null,42.
		return name + "," + key;
	}
}
