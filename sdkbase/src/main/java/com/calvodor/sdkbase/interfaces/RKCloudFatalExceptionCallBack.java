package com.calvodor.sdkbase.interfaces;

/**
 * SDK致命异常回调，触发后SDK已退出登录
 */
public interface RKCloudFatalExceptionCallBack {
	/**
	 * @param exceptionCode 1：session失效（如其它设备登录），2：账号认证失败
	 */
	void onRKCloudFatalException(int exceptionCode);
}
