/*
 * Group leave notice with type code "LMG". leaveType tells a voluntary leave (1), a removal (2) or
 * a dissolved group (3), and the time field is named sendTime.
 */
package com.calvodor.chat.message;

/**
 * 退群通知
 */
public final class GroupLeaveMessage extends ChatMessage {
    /** 群组id */
    public String groupId;

    /** 群组名称 */
    public String groupName;

    /** 群成员总数 */
    public int total;

    /** 操作者的名称 */
    public String sender;

    /** 退出的成员 */
    public String userName;

    /** 1：主动退出，2：被移出，3：群解散 */
    public int leaveType;

    /** 通知时间 */
    public long sendTime;

    @Override
    public final String getMsgType() {
        return "LMG";
    }
}
