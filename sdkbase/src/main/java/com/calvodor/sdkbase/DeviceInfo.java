/*
 * Static helpers that read the app's SDK key from manifest meta-data and report the package name
 * plus OS and device fields from Build.
 */
package com.calvodor.sdkbase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 应用与设备信息
 */
final class DeviceInfo {
	/** App在AndroidManifest.xml的application中以meta-data声明sdk key的名称 */
	static final String SDK_KEY_NAME = "RKCLOUD_KEY";

	/** @return App声明的sdk key，没有时返回null */
	static String getSdkKey(Context context) {
		try {
			// Without GET_META_DATA the returned ApplicationInfo has no metaData filled in, so the
			// key could never be found.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the application declares no meta-data at all, so it is checked
			// before the lookup.
			return null != info.metaData ? info.metaData.getString(SDK_KEY_NAME) : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	static String getPackageName(Context context) {
		return context.getPackageName();
	}

	static String getOsName() {
		return "android";
	}

	static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	static String getDeviceModel() {
		return Build.MODEL;
	}
}
