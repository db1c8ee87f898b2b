/*
 * Wraps the private rkcloud_sdkbase SharedPreferences file with typed put and get calls. Each
 * write commits before returning.
 */
package com.calvodor.sdkbase;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK的本地存储，保存在应用的SharedPreferences中
 */
final class LocalPreferences {
	private final SharedPreferences prefs;

	private LocalPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/** 当前应用上下文的存储 */
	static LocalPreferences getInstance() {
		// A new wrapper is made on each call over RKCloud.context, so that context must be set
		// before first use.
		return new LocalPreferences(RKCloud.context.getSharedPreferences("rkcloud_sdkbase", Context.MODE_PRIVATE));
	}

	void put(String key, String value) {
		// commit writes synchronously, unlike apply, so the value is stored once put returns.
		prefs.edit().putString(key, value).commit();
	}

	void put(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	void put(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	String get(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	int get(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	long get(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	void clear() {
		// Removes every key in the rkcloud_sdkbase file.
		prefs.edit().clear().commit();
	}
}
