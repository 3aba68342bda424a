/*
 * Feedback sent as the requestJson of request 1002, parsed from JSON by field name. The test sends
 * feedback, username, submitTime and score and reads them back from mis_feed_back.
 */
package com.gallatro.mis.server.model;

/**
 * 用户提交的反馈（mis_feed_back 表）
 */
public class Feedback {
	private String feedback;
	private String username;
	private String submitTime;
	private int score;

	public String getFeedback() {
		return feedback;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
