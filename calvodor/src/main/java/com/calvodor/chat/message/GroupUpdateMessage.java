/*
 * Notice with type code "GUP" that one group's info must be synced again.
 */
package com.calvodor.chat.message;

/**
 * 群组信息变化通知，需要同步群组信息
 */
public final class GroupUpdateMessage extends ChatMessage {
    /** 群组id */
    public String groupId;

    @Override
    public final String getMsgType() {
        return "GUP";
    }
}
