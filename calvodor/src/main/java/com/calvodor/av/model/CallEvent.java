/*
 * Event passed to call handlers: a numeric type using the codes listed below, plus optional keyed
 * extras.
 */
package com.calvodor.av.model;

import java.util.HashMap;

/**
 * 呼叫事件：0本地SDP就绪，2对方拒绝(RJC)，10注册结果，11通话接通，12通话结束，20注册超时，21等待应答超时，30发起呼叫，32主叫挂断
 */
public final class CallEvent {
	public int type;
	private final HashMap<String, Object> extras = new HashMap<String, Object>();

	/**
	 * Returns null for a key that was never put.
	 */
	public Object getExtra(String key) {
		return extras.get(key);
	}

	public void putExtra(String key, Object value) {
		extras.put(key, value);
	}
}
