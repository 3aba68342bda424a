/*
 * One per-day count row. theTime holds the STRFTIME day text and num holds the row count.
 */
package com.gallatro.mis.server.response;

public class Search1016Response {
	private String theTime;
	private int num;
	public String getTheTime() {
		return theTime;
	}
	public void setTheTime(String theTime) {
		this.theTime = theTime;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
}
