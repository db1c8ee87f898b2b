package com.calvodor.sdkbase;

/**
 * 用户自定义消息（PPM）
 */
final class PpmMessage extends RawMessage {
	/** 发送者的名称 */
	String sender;
	/** 自定义内容 */
	String content;
	/** 发送时间 */
	long time;
}
