/*
 * Contract for a per-call event handler: a subclass receives every event CallContext dispatches
 * while the call isn't IDLE.
 */
package com.calvodor.av.call;

import com.calvodor.av.core.CallContext;
import com.calvodor.av.model.CallEvent;

/**
 * 处理一次呼叫的事件
 */
public abstract class BaseHandler {
	protected CallContext context;

	public abstract void handleEvent(CallEvent event);
}
