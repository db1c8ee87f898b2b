package com.calvodor.av.core;

/**
 * 呼叫状态
 */
public enum CallState {
	/** 无呼叫，或呼叫已结束 */
	IDLE,
	/** 呼叫建立中：getRs、注册、newCall、等待应答 */
	CALLING_PREPARE
}
