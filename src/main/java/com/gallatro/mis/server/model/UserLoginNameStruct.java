/*
 * Holds a user name and login name pair; the per-user count responses extend it to add their
 * counts.
 */
package com.gallatro.mis.server.model;

/**
 * 用户名与登录名
 */
public class UserLoginNameStruct {
	private String userName;
	private String loginName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
}
