/*
 * Tracks the current call and a coarse callStatus (0, 1, 2) that a delayed check can return to 0
 * once the call has ended. Incoming AV_TYPE messages arrive through onMessageReceive, where RJC
 * entries become event 2 on the current call. Only one status check is pending at a time:
 * scheduling a new one, or calling resetRegister, cancels the previous one.
 */
package com.calvodor.av.core;

import com.calvodor.av.model.CallEvent;
import com.calvodor.av.model.RjcMessage;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 音视频会话管理：当前呼叫及其状态，取消呼叫，接收音视频业务的消息（RJC）
 */
public final class CallSessionManager implements RKCloud.MessageCallBack {
	/** 音视频的业务类型 */
	public static final int AV_TYPE = 2;
	private static final String TAG = CallSessionManager.class.getSimpleName();
	private static CallSessionManager instance;

	/** 呼叫状态：0无呼叫，1呼叫建立中，2已发送newCall */
	public volatile int callStatus;
	private volatile CallContext currentCall;
	private final ScheduledExecutorService checker = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> statusCheck;

	public static synchronized CallSessionManager getInstance() {
		if (null == instance) {
			instance = new CallSessionManager();
		}
		return instance;
	}

	public CallContext getCurrentCall() {
		return currentCall;
	}

	/** 开始新的呼叫 */
	public void setCurrentCall(CallContext call) {
		currentCall = call;
		// Marks the call as being set up; any earlier current call is simply replaced.
		callStatus = 1;
	}

	/** 通知被叫取消呼叫 */
	public void sendCancel(String dest, String callId) {
		Request request = new Request(RequestType.CANCEL_CALL, RKCloud.getAPIHost(), "/3.0/cancelCall.do");
		request.params = new HashMap<String, String>();
		request.params.put("dest", dest);
		request.params.put("id", callId);
		RKCloud.avRequest(request);
	}

	/** 重新注册：之前安排的状态检查不再适用，取消它 */
	public synchronized void resetRegister() {
		if (null != statusCheck) {
			// Passing false lets a check that is already running finish.
			statusCheck.cancel(false);
			statusCheck = null;
		}
	}

	/** delayMillis后检查呼叫状态：仍为status而呼叫已结束时，状态回到0 */
	public synchronized void scheduleCheck(final int status, long delayMillis) {
		// Cancels any earlier check first, so only the latest one can reset the status.
		resetRegister();
		statusCheck = checker.schedule(new Runnable() {
			public void run() {
				CallContext call = currentCall;
				// Example: scheduleCheck(2, 5000), then a new dial sets callStatus to 1; after 5 s
				// the status no longer matches, so it stays 1. Without the new dial and with the
				// call IDLE, it drops to 0.
				if (status == callStatus && (null == call || CallState.IDLE == call.getState())) {
					callStatus = 0;
				}
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
	}

	/** RJC作为事件2（附key_rjc_msg）交给当前呼叫 */
	@Override
	public void onMessageReceive(ArrayList<String> msgs) {
		for (String msg : msgs) {
			try {
				JSONObject json = new JSONObject(msg);
				CallContext call = currentCall;
				// Non-RJC messages, and any message arriving while there is no current call, are
				// skipped. The id isn't compared with the current call's id here.
				if (!"RJC".equals(json.optString("type")) || null == call) {
					continue;
				}
				RjcMessage rjc = new RjcMessage();
				// A missing id throws JSONException, so only that message is logged and skipped. A
				// missing code yields 0.
				rjc.callId = json.getString("id");
				rjc.errorCode = json.optInt("code");
				CallEvent event = new CallEvent();
				event.type = 2;
				event.putExtra("key_rjc_msg", rjc);
				call.handleEvent(event);
			} catch (JSONException e) {
				RKCloudLog.w(TAG, "onMessageReceive--parse error, info=" + e.getMessage());
			}
		}
	}
}
