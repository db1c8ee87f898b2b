/*
 * Message subclass created whenever the type is IMAGE, with mType preset.
 */
package com.calvodor.chat;

/**
 * 图片消息
 */
public class ImageMessage extends RKCloudChatBaseMessage {
	public ImageMessage() {
		mType = "IMAGE";
	}
}
