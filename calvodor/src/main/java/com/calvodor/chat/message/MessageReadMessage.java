/*
 * Message-read notice with type code "MRD", identifying the message by serial number.
 */
package com.calvodor.chat.message;

/**
 * 消息已读通知
 */
public final class MessageReadMessage extends ChatMessage {
    /** 消息唯一id */
    public String msgSerialNum;

    @Override
    public final String getMsgType() {
        return "MRD";
    }
}
