/*
 * Plain holder for one row of the chats table. ChatStore.getChat fills every field, and
 * mUnreadCount mirrors the count that ChatStore.updateUnreadCount stores.
 */
package com.calvodor.chat;

/**
 * 本地保存的会话：单聊或群聊
 */
public class RKCloudChatBaseChat {
	public String mChatId;
	/** SINGLE或GROUP */
	public String mChatType;
	public String mName;
	public String mOwner;
	public String mRemark;
	/** 1表示消息提醒 */
	public int mRemindStatus;
	/** 群组信息最近一次同步的时间，0表示未同步 */
	public long mInfoLastSyncTime;
	/** 未读消息数 */
	public int mUnreadCount;

	public String getChatId() {
		return mChatId;
	}

	public String getChatType() {
		return mChatType;
	}
}
