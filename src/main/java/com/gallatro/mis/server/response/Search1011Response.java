package com.gallatro.mis.server.response;

import com.gallatro.mis.server.model.UserLoginNameStruct;

/**
 * 1011 每个用户的登录次数
 */
public class Search1011Response extends UserLoginNameStruct {
	/**
	 * The count for the inherited user and login name pair; two logins give 2.
	 */
	private int num;

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
