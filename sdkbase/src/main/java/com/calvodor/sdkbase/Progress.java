package com.calvodor.sdkbase;

/**
 * HTTP请求进度
 */
public class Progress {
	/** 已传输的字节数 */
	public long current;
	/** 总字节数 */
	public long total;
}
