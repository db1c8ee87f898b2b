/*
 * Chat-read notice with type code "ODR", naming the conversation by chatId.
 */
package com.calvodor.chat.message;

/**
 * 会话已读通知：会话内所有消息改为已读
 */
public final class ChatReadMessage extends ChatMessage {
    /** 会话id */
    public String chatId;

    @Override
    public final String getMsgType() {
        return "ODR";
    }
}
