/*
 * Type codes carried by the AV HTTP requests, such as CANCEL_CALL in sendCancel.
 */
package com.calvodor.av.core;

/**
 * 音视频的http请求类型
 */
public final class RequestType {
	public static final int GET_RS = 201;
	public static final int NEW_CALL = 202;
	public static final int CANCEL_CALL = 203;
}
