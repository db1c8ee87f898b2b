/*
 * Ownership transfer notice with type code "TRG", naming the group, its new owner, the operator
 * and the time.
 */
package com.calvodor.chat.message;

/**
 * 群组转让通知
 */
public final class GroupTransferMessage extends ChatMessage {
    /** 群组id */
    public String groupId;

    /** 新的群主 */
    public String owner;

    /** 通知时间 */
    public long time;

    /** 操作者的名称 */
    public String sender;

    @Override
    public final String getMsgType() {
        return "TRG";
    }
}
