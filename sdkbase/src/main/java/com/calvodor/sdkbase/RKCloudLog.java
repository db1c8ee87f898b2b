/*
 * Routes SDK log lines by level: to logcat only while RKCloud reports debug mode, and always to
 * the log callback when one is set.
 */
package com.calvodor.sdkbase;

import android.util.Log;

import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;

/**
 * SDK日志：调试模式下写入logcat，并交给App设置的日志回调
 */
public final class RKCloudLog {
	private static RKCloudLogCallBack logCallBack;

	static void setLogCallBack(RKCloudLogCallBack callBack) {
		logCallBack = callBack;
	}

	public static void d(String tag, String content) {
		log(Log.DEBUG, tag, content);
	}

	public static void i(String tag, String content) {
		log(Log.INFO, tag, content);
	}

	public static void w(String tag, String content) {
		log(Log.WARN, tag, content);
	}

	public static void e(String tag, String content) {
		log(Log.ERROR, tag, content);
	}

	public static void log(int level, String tag, String content) {
		if (RKCloud.getDebugMode()) {
			Log.println(level, tag, String.valueOf(content));
		}
		// Read once into a local, so a concurrent setLogCallBack(null) between the check and the
		// call cannot lead to a null call.
		RKCloudLogCallBack callBack = logCallBack;
		if (null != callBack) {
			callBack.onLog(level, tag, content);
		}
	}
}
