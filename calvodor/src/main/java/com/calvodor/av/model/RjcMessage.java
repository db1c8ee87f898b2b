/*
 * Parsed RJC payload that CallSessionManager attaches to event 2 under key_rjc_msg.
 */
package com.calvodor.av.model;

/**
 * 被叫拒绝呼叫的消息(RJC)
 */
public final class RjcMessage {
	public String callId;
	/** 拒绝的原因，作为呼叫的错误码 */
	public int errorCode;
}
