/*
 * Single entry point for outgoing audio/video calls. dial builds a CallInfo and a CallContext with
 * its CallHandler, makes it CallSessionManager's current call, then feeds it event 30. hangup
 * feeds event 32 to whatever call is current. Ring names, the answer timeout and the listener are
 * plain settings, read when a call is dialed or by other code. The first getInstance also routes
 * AV_TYPE messages to CallSessionManager, so it must run before RJC replies can reach a call.
 */
package com.calvodor.av;

import com.calvodor.av.call.CallHandler;
import com.calvodor.av.core.CallContext;
import com.calvodor.av.core.CallSessionManager;
import com.calvodor.av.model.CallEvent;
import com.calvodor.av.model.CallInfo;
import com.calvodor.av.util.CallIdGenerator;
import com.calvodor.sdkbase.RKCloud;

/**
 * 音视频入口：发起呼叫、挂断，呼叫结束的通知，铃声设置
 */
public final class RKCloudAVManager {
	/** 呼叫结束的通知 */
	public interface CallListener {
		/** @param errorCode 0表示正常结束 */
		void onCallEnded(String callId, int errorCode);
	}

	private static RKCloudAVManager instance;

	private String inCallRing;
	private String outCallRing;
	/**
	 * Read once per dial and fixed into that call's CallContext, so changing it later doesn't
	 * affect a call already dialed.
	 */
	private long answerTimeoutMillis = 60000;
	private CallListener callListener;

	/** 同时注册音视频业务的消息接收 */
	public static synchronized RKCloudAVManager getInstance() {
		if (null == instance) {
			instance = new RKCloudAVManager();
			// Registration happens only when the instance is first created, and every later
			// getInstance reuses it.
			RKCloud.setMessageCallBack(CallSessionManager.AV_TYPE, CallSessionManager.getInstance());
		}
		return instance;
	}

	/** 来电铃声：assets中的文件名 */
	public void setInCallRing(String assetName) {
		inCallRing = assetName;
	}

	public String getInCallRing() {
		return inCallRing;
	}

	/** 回铃音：assets中的文件名 */
	public void setOutCallRing(String assetName) {
		outCallRing = assetName;
	}

	public String getOutCallRing() {
		return outCallRing;
	}

	/** 等待对方应答的时长 */
	public void setAnswerTimeout(long millis) {
		answerTimeoutMillis = millis;
	}

	public void setCallListener(CallListener listener) {
		callListener = listener;
	}

	/**
	 * 呼叫dest
	 * 
	 * @return 呼叫id
	 */
	public String dial(String dest, boolean isVideo) {
		CallInfo callInfo = new CallInfo();
		callInfo.callId = CallIdGenerator.nextId();
		callInfo.dest = dest;
		callInfo.isVideo = isVideo;
		// The end listener reads callListener when the call ends, not when it is dialed, so a
		// listener set mid-call still gets the notice.
		CallContext call = new CallContext(callInfo, answerTimeoutMillis, new CallContext.EndListener() {
			public void onCallEnded(CallInfo info) {
				if (null != callListener) {
					callListener.onCallEnded(info.callId, info.errorCode);
				}
			}
		});
		// The handler must be set before any event is sent, because CallContext.handleEvent calls
		// it unconditionally.
		call.setHandler(new CallHandler(call));
		CallSessionManager.getInstance().setCurrentCall(call);
		// Event 30 is processed synchronously on the caller's thread before the id is returned.
		sendEvent(call, 30);
		return callInfo.callId;
	}

	/** 挂断当前呼叫 */
	public void hangup() {
		CallContext call = CallSessionManager.getInstance().getCurrentCall();
		if (null != call) {
			// If the current call has already reached IDLE, its context drops this event.
			sendEvent(call, 32);
		}
	}

	private static void sendEvent(CallContext call, int type) {
		CallEvent event = new CallEvent();
		event.type = type;
		call.handleEvent(event);
	}
}
