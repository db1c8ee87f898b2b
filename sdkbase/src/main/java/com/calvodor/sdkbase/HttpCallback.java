/*
 * Two hooks for an HTTP request: progress updates and its final Result.
 */
package com.calvodor.sdkbase;

/**
 * HTTP请求的结果回调，在请求线程中执行
 */
public interface HttpCallback {
	void onThreadProgress(Progress progress);

	void onThreadResponse(Result result);
}
