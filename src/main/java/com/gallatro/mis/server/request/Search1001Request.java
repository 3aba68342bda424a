/*
 * Adds a maximumDataSize row limit to the inherited filters.
 */
package com.gallatro.mis.server.request;

/**
 * 1012/1016/1017 的查询条件：1009 的条件加上最多返回的行数
 */
public class Search1001Request extends Search1009Request {
	private int maximumDataSize;

	public int getMaximumDataSize() {
		return maximumDataSize;
	}
}
