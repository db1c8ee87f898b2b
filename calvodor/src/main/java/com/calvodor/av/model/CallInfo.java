/*
 * Mutable record of one call, filled in by the dialer and the call flow, with helpers that log
 * each step to FileLogger tagged by callId.
 */
package com.calvodor.av.model;

import com.calvodor.av.util.FileLogger;
import com.calvodor.sdkbase.RKCloud;

/**
 * 一次呼叫的信息
 */
public final class CallInfo {
	public String callId;
	/** 被叫 */
	public String dest;
	public boolean isVideo;
	/** 结束原因，0表示无错误 */
	public int errorCode;
	/** 本地SDP */
	public String sdp;
	/** 媒体会话id，-1表示当前呼叫 */
	public int sessionId = -1;
	public int regId;
	/** getRs返回的服务器信息 */
	public String rs;
	public String tcp;
	public String wss;
	public String tls;
	public String ice;
	public String authName;
	public String authPwd;

	/** 记录呼叫步骤的开始 */
	public void markStep(String step) {
		// The begin entry carries the current time in milliseconds as text.
		FileLogger.logEvent(step, "begin", String.valueOf(System.currentTimeMillis()), callId);
	}

	/** 记录呼叫步骤的结果 */
	public void markStep(String step, boolean result) {
		// The result entry also records the current user and the callee.
		FileLogger.logResult(step, RKCloud.getUserName(), dest, callId, result);
	}
}
