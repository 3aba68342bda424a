package com.gallatro.mis.server.response;

/**
 * 1010 每个用户每种请求代码的数量
 */
public class Search1010Response extends Search1011Response {
	/**
	 * The request code, making one row per user, login name and code.
	 */
	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
