/*
 * Drives the caller side of an audio/video call as a chain of events handled by handleEvent. Event
 * 30 requests getRs, and GetRsCallback fills the server and credential fields of the shared
 * CallInfo and starts registration. Event 10 carries the registration result and creates an offer
 * on success. Event 0 sends newCall with callInfo.sdp, and NewCallCallback then stores the
 * waiting-answer timer in timeoutFuture. Events 11 and 12 cancel that timer. Events 2, 20, 21 and
 * 32 end the call with an error code, and 21 and 32 may also send a cancel to the destination.
 */
package com.calvodor.av.call;

import com.calvodor.av.model.CallEvent;
import com.calvodor.av.model.CallInfo;
import com.calvodor.av.model.RjcMessage;
import com.calvodor.av.core.CallContext;
import com.calvodor.av.core.CallSessionManager;
import com.calvodor.av.core.RequestType;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

public final class CallHandler extends BaseHandler {
	String tag = getClass().getSimpleName();
    /**
     * Assigned by NewCallCallback after newCall succeeds and cleared only by cancelTimer.
     */
    ScheduledFuture<?> timeoutFuture;

	// 取消定时器的工作任务
	private void cancelTimer() {
		if (timeoutFuture != null) {
			// cancel(false) stops a task that has not started yet but does not interrupt one
			// already running, and nulling the field makes later calls do nothing.
			timeoutFuture.cancel(false);
			timeoutFuture = null;
		}
	}
	
	public CallHandler(CallContext context) {
		this.context = context;
	}

	@Override
	public final void handleEvent(CallEvent event) {
		CallInfo callInfo = context.getCallInfo();

        switch (event.type) {
		case 0:
			callInfo.markStep("caller_sdp", true);
			// Case 32 reads this value 2 to decide whether the destination must be sent a cancel.
			CallSessionManager.getInstance().callStatus = 2;
			sendNewCall(context.getCallInfo().sdp);
			break;
		case 2:
			RjcMessage rjc = (RjcMessage) event.getExtra("key_rjc_msg");
			onRJC(rjc);
			break;
		case 10:
			// The cast unboxes the extra, so the register event must carry a Boolean under this
			// key.
			boolean result = (Boolean) event.getExtra("key_register_event");
			callInfo.markStep("caller_sipreg", result);
            
			if (result) {
				if (context.getCallInfo().isVideo) {
					CallSessionManager.getInstance().resetRegister();
				}
				callInfo.markStep("caller_sdp");
				// The resulting SDP comes back as event 0, which sends newCall.
				context.getEngine().createOffer(context.getCallInfo().isVideo);
			} else {
			    // hangup(-1) here matches the other setup failures before newCall is accepted,
			    // while the answer-phase paths below pass the call's sessionId.
			    callInfo.errorCode = 3009;
				context.getEngine().hangup(-1);
			}
			break;
		case 11: // fall through
		// Both events only stop the waiting-answer timer and leave the call running.
		case 12:
			cancelTimer();
			break;
		// 注册定时任务触发
		case 20:
			callInfo.errorCode = 3009;
            context.getEngine().hangup(-1);
			break;
		// 等待应答超时
		case 21:
			// Posted by waitingAnswerTimerTask itself, so this mostly clears the stored future
			// before the call is cancelled and hung up.
			cancelTimer();
			CallSessionManager.getInstance().sendCancel(context.getCallInfo().dest, context.getCallInfo().callId);
			callInfo.errorCode = 3007;
			context.getEngine().hangup(context.getCallInfo().sessionId);
			break;
		case 30:
			onStartCall();
			break;
		case 32:
			cancelTimer();
			callInfo.errorCode = 3008;
			// A cancel is sent only while callStatus still holds the 2 set when newCall was sent,
			// so no cancel goes out before newCall.
			if (2 == CallSessionManager.getInstance().callStatus) {
				CallSessionManager.getInstance().sendCancel(context.getCallInfo().dest, context.getCallInfo().callId);
			}
			context.getEngine().hangup(context.getCallInfo().sessionId);
			break;
		default:
			break;
		}
	}

	// 请求RS
	private void onStartCall() {
		CallInfo callInfo = context.getCallInfo();

		RKCloudLog.d(tag, "----------getRs--begin----------");
		callInfo.markStep("caller_getrs");

		// The response goes to GetRsCallback, which continues with registration.
		Request request = new Request(RequestType.GET_RS, RKCloud.getAPIHost(), "/3.0/getRs.do");
		request.params = new HashMap<String, String>();
		request.params.put("dest", callInfo.dest);
		request.mHttpCallback = new GetRsCallback(this);
		RKCloud.multiVoiceRequest(request);
		
		RKCloudLog.d(tag, "----------getRs--end----------");
	}
	
	private void onRJC(RjcMessage rjc) {
		RKCloudLog.d(tag, "----------onRJC--begin----------");
		
		// An RJC for a different callId is logged and ignored, so it cannot end the current call.
		if (!rjc.callId.equals(context.getCallInfo().callId)) {
			RKCloudLog.d(tag, String.format("onRJC -- receive RJC, callId=%s, currCallId=%s", rjc.callId, context.getCallInfo().callId));
			return;
		}

		cancelTimer();
		
		// The hangup reports the error code carried by the RJC message.
		context.getCallInfo().errorCode = rjc.errorCode;
		context.getEngine().hangup(context.getCallInfo().sessionId);

		RKCloudLog.d(tag, "----------onRJC--end----------");
	}

	// 发送NewCall信令
	private void sendNewCall(String sdp) {
        context.getCallInfo().markStep("caller_newcall");
        RKCloudLog.d(tag, "----------newCall--begin----------");
        Request request = new Request(RequestType.NEW_CALL, RKCloud.getAPIHost(), "/3.0/newCall.do");
        request.params = new HashMap<String, String>();
        // rs, ice, the transports and the auth fields are filled in by GetRsCallback, so this must
        // run after getRs has succeeded.
        request.params.put("rs", context.getCallInfo().rs);
        request.params.put("dest", context.getCallInfo().dest);
        request.params.put("id", context.getCallInfo().callId);
        request.params.put("isvideo", context.getCallInfo().isVideo?"1":"0");
        request.params.put("ice", context.getCallInfo().ice);
        request.params.put("authnm", context.getCallInfo().authName);
        request.params.put("wss", context.getCallInfo().wss);
        request.params.put("tcp", context.getCallInfo().tcp);
        request.params.put("tls", context.getCallInfo().tls);
        request.params.put("authpwd", context.getCallInfo().authPwd);
        request.params.put("sdp", sdp);
        request.mHttpCallback = new NewCallCallback(this);
        RKCloud.avRequest(request);
        RKCloudLog.d(tag, "----------newCall--end----------");
	}

    /**
     * Timer tasks post events back through the context, so a timeout is handled by handleEvent
     * like any other event.
     */
    private Runnable registerTimerTask = new Runnable() {
		@Override
		public final void run() {
			RKCloudLog.d(tag, "--registerTimerTask wake up--");

			CallEvent event = new CallEvent();
			event.type = 20;
			context.handleEvent(event);
		}
	};

	/**
	 * Package-private so NewCallCallback can schedule it. When it fires, it posts event 21.
	 */
	Runnable waitingAnswerTimerTask = new Runnable() {
		@Override
		public final void run() {
			RKCloudLog.d(tag, "--waitingAnswerTimerTask wake up--");

			CallEvent event = new CallEvent();
			event.type = 21;
			context.handleEvent(event);
		}
	};
}
