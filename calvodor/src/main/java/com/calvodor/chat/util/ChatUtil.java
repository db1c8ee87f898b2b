/*
 * Splits a comma-separated user list into trimmed, non-blank names.
 */
package com.calvodor.chat.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天工具方法
 */
public final class ChatUtil {
	/** 解析以逗号分隔的用户名，忽略空项 */
	public static String[] parseUsers(String users) {
		List<String> result = new ArrayList<String>();
		if (null != users) {
			for (String user : users.split(",")) {
				// Blank entries are dropped and the rest trimmed, so "a, ,b" gives ["a","b"]; null
				// gives an empty array.
				if (!user.trim().isEmpty()) {
					result.add(user.trim());
				}
			}
		}
		return result.toArray(new String[0]);
	}
}
