package com.calvodor.sdkbase.interfaces;

/**
 * SDK初始化结果回调
 */
public interface InitCallBack {
	/** 初始化（登录）成功 */
	void onSuccess();

	/**
	 * 初始化失败
	 * 
	 * @param errorCode 3：参数错误，1001：无sdk key，1003：用户名或密码错误，1004：账号异常，1：其它
	 */
	void onFail(int errorCode);
}
