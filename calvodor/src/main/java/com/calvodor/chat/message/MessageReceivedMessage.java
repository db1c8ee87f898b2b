/*
 * Delivery notice with type code "MRV", identifying the delivered message by serial number.
 */
package com.calvodor.chat.message;

/**
 * 消息已送达通知
 */
public final class MessageReceivedMessage extends ChatMessage {
    /** 消息唯一id */
    public String msgSerialNum;

    @Override
    public final String getMsgType() {
        return "MRV";
    }
}
