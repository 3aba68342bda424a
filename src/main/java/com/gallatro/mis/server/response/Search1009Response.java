package com.gallatro.mis.server.response;

/**
 * 1009 每种请求代码的数量
 */
public class Search1009Response {
	/**
	 * A request code; num counts the query records carrying it, such as 1001 with 3.
	 */
	private int type;
	private int num;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
