/*
 * A plain holder that pairs a pending Android request with the handler it arrived on, so later
 * code can reach that handler. startTime and overTime are stored as longs beside the key. Nothing
 * here compares them, so any timeout rule lives with the code that reads these fields.
 */
package com.gallatro.mis.server.model;

import com.gallatro.mis.core.model.MISSocketRequest;
import com.gallatro.mis.server.channel.AndroidMessageHandler;

/**
 * 等待项目端回复的安卓请求
 */
public class AndroidRequestStruct {
	private long key;
	private long startTime;
	private long overTime;
	private AndroidMessageHandler androidMessageHandler;
	private MISSocketRequest misSocketRequest;

	public long getKey() {
		return key;
	}

	public void setKey(long key) {
		this.key = key;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getOverTime() {
		return overTime;
	}

	public void setOverTime(long overTime) {
		this.overTime = overTime;
	}

	public AndroidMessageHandler getAndroidMessageHandler() {
		return androidMessageHandler;
	}

	public void setAndroidMessageHandler(AndroidMessageHandler androidMessageHandler) {
		this.androidMessageHandler = androidMessageHandler;
	}

	public MISSocketRequest getMISSocketRequest() {
		return misSocketRequest;
	}

	public void setMISSocketRequest(MISSocketRequest misSocketRequest) {
		this.misSocketRequest = misSocketRequest;
	}
}
