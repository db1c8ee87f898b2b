/*
 * Custom receipt notice with type code "MCS", pairing a message serial number with its receipt
 * text.
 */
package com.calvodor.chat.message;

/**
 * 消息自定义回执
 */
public final class ContentSyncMessage extends ChatMessage {
    /** 消息唯一id */
    public String msgSerialNum;

    /** 自定义回执内容 */
    public String customReceipt;

    @Override
    public final String getMsgType() {
        return "MCS";
    }
}
