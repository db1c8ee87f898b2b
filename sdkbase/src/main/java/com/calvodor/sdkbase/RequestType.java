package com.calvodor.sdkbase;

/**
 * SDK基础模块的请求类型
 */
public final class RequestType {
	/** 用户名密码登录 */
	public static final int LOGIN = 1;
	/** 使用session登录，获取用户信息 */
	public static final int PROFILE = 2;
	/** 拉取消息 */
	public static final int GET_MSG = 3;
}
