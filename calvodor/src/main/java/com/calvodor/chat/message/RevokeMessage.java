/*
 * Holds a message-revocation notice parsed from JSON and exposes only the id of the message to
 * withdraw. fromJson fills the private fields with the package helpers, so missing keys become ""
 * or 0 instead of failing. conversationId is never set here.
 */
package com.calvodor.chat.message;

import org.json.JSONObject;

/**
 * <p>
 * 消息撤回
 */
public final class RevokeMessage extends ChatMessage {
    /** 消息唯一id */
    private String msgId;

    /** 需要撤回的消息msgid */
    private String revokedId;

    /** 消息发送者的ID */
    private String srcUid;

    /** 消息发送者的名称 */
    private String srcName;

    /** 消息发送的时间戳 */
    private long time;

    /**
     * <p>
     * 中文意为：抽象message类型
     *
     * 备注{@link #getMsgType()} 返回值为： "MSR"<p>
     * get the Revokemessage type  mark
     * @return 返回消息类型
     */
    @Override
    public final String getMsgType() {
        return "MSR";
    }

    /**
     * For an instance built by fromJson, this returns "" rather than null when the notice had no
     * revokeid.
     */
    public final String getRevokedId() {
        return revokedId;
    }

    /**
     * <p>从json构建撤回消息
     * @return 解析得到的撤回消息
     */
    public static RevokeMessage fromJson(JSONObject json) {
        final RevokeMessage msg = new RevokeMessage();
        msg.msgId = getStringOrEmpty(json, "id");
        msg.revokedId = getStringOrEmpty(json, "revokeid");
        msg.srcUid = getStringOrEmpty(json, "src");
        msg.srcName = getStringOrEmpty(json, "srcname");
        msg.time = getLongOrZero(json, "time");
        // ChatMessage.fromJson reads sl again through getSequence after this returns, so both
        // reads give the same value.
        msg.sequence = getSequence(json);

        return msg;
    }

    @Override
    public final String toString() {

        StringBuffer sb = new StringBuffer(128);
        sb.append("MSR").append("[")
            .append("mId=").append(this.msgId)
            .append(", mRevokedId=").append(this.revokedId)
            .append(", mSrcUid=").append(this.srcUid)
            .append(", mSrcName=").append(this.srcName)
            .append(", mTime=").append(this.time)
            .append(", TYPE=").append("MSR")
            .append("]");
        return sb.toString();
    }

}
