/*
 * Result bean for RecordHelper.trend: all-time and per-day user counts, login totals, query totals
 * and the most-used request code for the today and lastDay windows. trend fills every field and
 * then serializes the bean to JSON. Any value left unset stays 0 or null.
 */
package com.gallatro.mis.server.response;

import com.gallatro.mis.server.model.UserLoginNameStruct;

import java.util.List;

public class Search1015Response {

	/**
	 * Number of distinct loginName groups across the whole login_record table.
	 */
	private int allUserNum;
	private int userNumToday;
	private int userNumLastday;
	
	/**
	 * Sum of per-loginName login counts, so two users with 4 and 2 logins give 6.
	 */
	private int allLoginNumToday;
	private int allLoginNumLastday;
	
	private int queryNumToday;
	private int queryNumLastday;
	

	/**
	 * Request code with the highest query count that day. It stays 0 when no query rows fall in
	 * the window.
	 */
	private int todayMaxCode;
	private int lastdayMaxCode;
	
	/**
	 * One name pair per distinct loginName in login_record, in the order the database returns
	 * them.
	 */
	private List<UserLoginNameStruct> userLoginNameList ; 	
	
	public List<UserLoginNameStruct> getUserLoginNameList() {
		return userLoginNameList;
	}
	/**
	 * Unlike the void setters, this one returns this so calls can be chained.
	 */
	public Search1015Response setUserLoginNameList(List<UserLoginNameStruct> userLoginNameList) {
		this.userLoginNameList = userLoginNameList;
		return this;
	}
	public int getAllUserNum() {
		return allUserNum;
	}
	public void setAllUserNum(int allUserNum) {
		this.allUserNum = allUserNum;
	}
	public int getUserNumToday() {
		return userNumToday;
	}
	public void setUserNumToday(int userNumToday) {
		this.userNumToday = userNumToday;
	}
	public int getUserNumLastday() {
		return userNumLastday;
	}
	public void setUserNumLastday(int userNumLastday) {
		this.userNumLastday = userNumLastday;
	}
	public int getAllLoginNumToday() {
		return allLoginNumToday;
	}
	public void setAllLoginNumToday(int allLoginNumToday) {
		this.allLoginNumToday = allLoginNumToday;
	}
	public int getAllLoginNumLastday() {
		return allLoginNumLastday;
	}
	public void setAllLoginNumLastday(int allLoginNumLastday) {
		this.allLoginNumLastday = allLoginNumLastday;
	}
	public int getQueryNumToday() {
		return queryNumToday;
	}
	public void setQueryNumToday(int queryNumToday) {
		this.queryNumToday = queryNumToday;
	}
	public int getQueryNumLastday() {
		return queryNumLastday;
	}
	public void setQueryNumLastday(int queryNumLastday) {
		this.queryNumLastday = queryNumLastday;
	}
	
	public int getTodayMaxCode() {
		return todayMaxCode;
	}
	public void setTodayMaxCode(int todayMaxCode) {
		this.todayMaxCode = todayMaxCode;
	}
	public int getLastdayMaxCode() {
		return lastdayMaxCode;
	}
	public void setLastdayMaxCode(int lastdayMaxCode) {
		this.lastdayMaxCode = lastdayMaxCode;
	}
}
