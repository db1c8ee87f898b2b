package com.calvodor.sdkbase.interfaces;

/**
 * SDK日志回调
 */
public interface RKCloudLogCallBack {
	/**
	 * @param level android.util.Log的日志级别
	 */
	void onLog(int level, String tag, String content);
}
