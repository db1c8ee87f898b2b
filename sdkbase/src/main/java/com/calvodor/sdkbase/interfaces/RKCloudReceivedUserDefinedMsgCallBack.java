package com.calvodor.sdkbase.interfaces;

/**
 * 用户自定义消息（PPM）接收回调
 */
public interface RKCloudReceivedUserDefinedMsgCallBack {
	/** 收到单条自定义消息 */
	void onReceivedUserDefinedMsg(String sender, String content, long time);

	/** 收到多条自定义消息：JSON数组，每项含sender、content、time */
	void onReceivedUserDefinedMsgs(String jsonArray);
}
