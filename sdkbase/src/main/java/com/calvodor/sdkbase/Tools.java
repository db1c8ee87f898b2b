/*
 * Joins items into one string using each item's string form.
 */
package com.calvodor.sdkbase;

/**
 * 工具方法
 */
public final class Tools {
	/** 用分隔符连接各项 */
	public static String join(Object[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			// A separator is added only once the output is non-empty, so ["a","b"] with "," gives
			// "a,b".
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(item);
		}
		return sb.toString();
	}
}
