/*
 * Plain holder for one message row; ChatStore copies each field to and from the matching column.
 */
package com.calvodor.chat;

/**
 * 本地保存的聊天消息
 */
public class RKCloudChatBaseMessage {
	/** 消息状态，按先后排列 */
	public enum MSG_STATUS {
		/** 自己发送的消息已发出 */
		SEND_SENDED,
		/** 收到的消息，或自己发出的消息已被对方接收 */
		RECEIVE_RECEIVED,
		/** 已读 */
		READED,
		/** 已撤回 */
		MESSAGE_REVOKE
	}

	public String mMsgSerialNum;
	public String mChatId;
	/** SINGLE或GROUP */
	public String mChatType;
	/** TEXT, IMAGE, AUDIO, VIDEO, FILE, CUSTOM，或群通知GROUP_JOIN, GROUP_LEAVE */
	public String mType;
	public String mSender;
	public String mContent;
	public String mExtension;
	/**
	 * Stored as its ordinal, and ChatStore compares ordinals (anything below READED counts as
	 * unread). Reordering or inserting constants therefore changes the meaning of rows already
	 * saved.
	 */
	public MSG_STATUS mStatus;
	public long mTime;
	public long mSequence;
	public long mFileId;
	public long mThumbFileId;
	public long mFileSize;
	public String mFileName;
	public int mDuration;
	public int mImageWidth;
	public int mImageHeight;
	/** 已下载的缩略图路径 */
	public String mThumbPath;

	public String getMsgSerialNum() {
		return mMsgSerialNum;
	}

	public String getChatId() {
		return mChatId;
	}

	public String getType() {
		return mType;
	}

	public String getExtension() {
		return mExtension;
	}

	public MSG_STATUS getStatus() {
		return mStatus;
	}
}
