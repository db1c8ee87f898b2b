/*
 * Builds call ids as uid, current millis and a two-digit counter joined by hyphens. The counter is
 * shared and the method is synchronized.
 */
package com.calvodor.av.util;

import com.calvodor.sdkbase.RKCloud;

import java.util.Locale;

/**
 * 生成UUID
 */
public final class CallIdGenerator {

	private static int sequence = 0;
	
	/**
	 * 生成UUID，格式：
	 * <p>uid-timestmap-seed4</p>
	 * <p>uid: 客户ID</p>
	 * <p>timestamp：当前时间的毫秒数</p>
	 * <p>seed4：序列，长度2位</p>
	 * @return UUID
	 */
	public static synchronized String nextId() {
		// 序列
		sequence++;
		// The increment comes first, so the first id ends in 01, and the id after 99 ends in 00.
		if (sequence >= 100) {
			sequence = 0;
		}

		// timestamp
		long now = System.currentTimeMillis();

		// A leading zero keeps the counter two digits wide, so 7 becomes "07".
		if (sequence < 10) {
			return String.format(Locale.US, "%s-%s-0%d", RKCloud.getUid(), now, sequence);
		} else {
			return String.format(Locale.US, "%s-%s-%d", RKCloud.getUid(), now, sequence);
		}
	}
}
