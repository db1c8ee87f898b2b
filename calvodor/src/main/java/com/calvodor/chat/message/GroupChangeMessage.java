/*
 * Group change notice with type code "CMG". An empty name or remark and a remindFlag of -1 mean
 * unchanged, so readers test each field before applying it.
 */
package com.calvodor.chat.message;

/**
 * 群组信息修改通知
 */
public final class GroupChangeMessage extends ChatMessage {
    /** 群组id */
    public String groupId;

    /** 群组名称，空表示未修改 */
    public String groupName;

    /** 群成员总数 */
    public int total;

    /** 通知时间 */
    public long time;

    /** 操作者的名称 */
    public String sender;

    /** 群组备注，空表示未修改 */
    public String remark;

    /** 消息提醒设置，-1表示未修改 */
    public int remindFlag;

    @Override
    public final String getMsgType() {
        return "CMG";
    }
}
