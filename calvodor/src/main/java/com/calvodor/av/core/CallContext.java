/*
 * Holds one call's CallInfo, state and handler. Every event passes through the synchronized
 * handleEvent, whether it comes from the API, from the session manager's RJC messages or from the
 * MediaEngine callback. Event 12 moves the state to IDLE and fires the EndListener once, and after
 * that all events are ignored.
 */
package com.calvodor.av.core;

import com.calvodor.av.call.BaseHandler;
import com.calvodor.av.engine.MediaEngine;
import com.calvodor.av.model.CallEvent;
import com.calvodor.av.model.CallInfo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 一次呼叫的上下文：保存呼叫信息和状态，把事件交给处理器，媒体引擎的结果也作为事件交给处理器
 */
public final class CallContext implements MediaEngine.Listener {
	/** 呼叫结束的通知 */
	public interface EndListener {
		void onCallEnded(CallInfo callInfo);
	}

	/**
	 * Static single thread shared by all calls, so timeout tasks from different calls run one
	 * after another.
	 */
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	private final CallInfo callInfo;
	private final MediaEngine engine = new MediaEngine(this);
	private final long answerTimeoutMillis;
	private final EndListener endListener;
	private BaseHandler handler;
	private volatile CallState state = CallState.CALLING_PREPARE;

	public CallContext(CallInfo callInfo, long answerTimeoutMillis, EndListener endListener) {
		this.callInfo = callInfo;
		this.answerTimeoutMillis = answerTimeoutMillis;
		this.endListener = endListener;
	}

	public void setHandler(BaseHandler handler) {
		this.handler = handler;
	}

	public CallInfo getCallInfo() {
		return callInfo;
	}

	public MediaEngine getEngine() {
		return engine;
	}

	public CallState getState() {
		return state;
	}

	/** 事件交给处理器；通话结束(12)后呼叫回到IDLE并通知，之后的事件不再处理 */
	public synchronized void handleEvent(CallEvent event) {
		if (CallState.IDLE == state) {
			return;
		}
		// The handler runs before the state change, so while handling event 12 it still sees
		// CALLING_PREPARE.
		handler.handleEvent(event);
		if (12 == event.type) {
			state = CallState.IDLE;
			if (null != endListener) {
				endListener.onCallEnded(callInfo);
			}
		}
	}

	/** 等待应答：超时后执行task */
	public ScheduledFuture<?> scheduleTask(Runnable task) {
		// The delay is the answer timeout captured at construction, and the returned future lets
		// the caller cancel the task.
		return timer.schedule(task, answerTimeoutMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onEngineEvent(int type, String extraKey, Object extraValue) {
		CallEvent event = new CallEvent();
		event.type = type;
		if (null != extraKey) {
			event.putExtra(extraKey, extraValue);
		}
		if (0 == type) {
			// Stored before dispatch so the handler can read the local SDP from callInfo; a
			// non-String value here throws ClassCastException.
			callInfo.sdp = (String) extraValue;
		}
		handleEvent(event);
	}
}
