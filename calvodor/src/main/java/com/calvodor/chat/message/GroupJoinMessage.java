/*
 * Group join notice with type code "JMG". joinUsers holds the joined members comma-separated, the
 * form ChatUtil.parseUsers splits.
 */
package com.calvodor.chat.message;

/**
 * 加群通知
 */
public final class GroupJoinMessage extends ChatMessage {
    /** 群组id */
    public String groupId;

    /** 群组名称 */
    public String groupName;

    /** 群成员总数 */
    public int total;

    /** 操作者的名称 */
    public String sender;

    /** 加入的成员，以逗号分隔 */
    public String joinUsers;

    /** 通知时间 */
    public long time;

    @Override
    public final String getMsgType() {
        return "JMG";
    }
}
