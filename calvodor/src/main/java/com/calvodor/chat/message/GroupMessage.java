package com.calvodor.chat.message;

/**
 * <p>
 * 中文意为：
 *
 * 群组消息对象，由{@link ChatMessage}继承而来，该类主要用于构建管用户发送的或收到的消息通知；
 *
 * 消息类型分为：TEXT, IMAGE, AUDIO, VIDEO, FILE；当消息类型为CUSTOM时，{@link #content} 由用户自定义
 *
 * @see ChatMessage
 * @see MmsMessage
 * @see RevokeMessage
 */
public final class GroupMessage extends ChatMessage {
    /** 消息对应的群组id */
    public String groupId;

    /** 消息唯一id */
    public String msgId;

    /** 消息发送者的名称 */
    public String sender;

    /** 消息发送者的ID */
    String srcUid;

    /** 消息发送的时间戳 */
    public long time;

    /** 消息类型：TEXT, IMAGE, AUDIO, VIDEO, FILE, CUSTOM */
    public String msgType;
    /** 
     * 消息的扩展信息
     */
    public String extension;

    /**
     * 根据{@link #msgType}含义的不同，其内容不同：
     * <li>TEXT, 为消息的文本内容
     * <li>CUSTOM, 为自定义的内容，由用户根据业务自定义
     */
    public String content;

    /** 文件消息的文件id,当{@link #msgType}为文件类型时，该字段表示文件的服务端id */
    public long fileId;

    /** 视频消息的缩略图文件id,当{@link #msgType}为VIDEO类型时，该字段表示视频缩略图的服务端id */
    public long thumbFileId;

    /** 文件消息的文件大小,当{@link #msgType}为文件类型时，该字段表示文件的大小 */
    public long fileSize;

    /** 文件消息的文件名,当{@link #msgType}为文件类型时，该字段表示文件的名称 */
    public String fileName;

    /** 语音消息的语音时长或视频消息的视频时长,当{@link #msgType}为AUDIO或者VIDEO类型时，该字段表示时间长度*/
    public int duration;

    /** 图片的宽度,当{@link #msgType}为IMAGE类型时，该字段表示图片的宽*/
    public int width;

    /** 图片的高度,当{@link #msgType}为IMAGE类型时，该字段表示图片的高*/
    public int height;
    
    /** 文本消息的@remind字段 */
    public String remind;

    /** 消息的msgsum字段 */
    public String msgSum;
    
    /**
     * <p>
     * 中文意为：抽象message类型
     *
     * 备注{@link #getMsgType()} 返回值为： "GMG"
     * get the groupMessage type  mark
     * @return 返回消息类型
     */
    @Override
    public final String getMsgType() {
        // Must equal the "GMG" type tag that ChatMessage.fromJson dispatches on to build this
        // class.
        return "GMG";
    }

    @Override
    public final String toString() {
        // 128 is only the starting capacity; the buffer grows for longer content.
        StringBuffer sb = new StringBuffer(128);
        // Prints msgId under the label msgSerialNum. width, height, remind, msgSum, srcUid,
        // sequence and conversationId are not printed.
        sb.append("GMG").append("[")
            .append("groupId=").append(this.groupId)
            .append(", msgSerialNum=").append(this.msgId)
            .append(", sender=").append(this.sender)
            .append(", time=").append(this.time)
            .append(", msgType=").append(this.msgType)
            .append(", extension=").append(this.extension)
            .append(", content=").append(this.content)
            .append(", fileId=").append(this.fileId)
            .append(", thumbFileId=").append(this.thumbFileId)
            .append(", fileSize=").append(this.fileSize)
            .append(", fileName=").append(this.fileName)
            .append(", duration=").append(this.duration)
            .append("]");
        return sb.toString();
    }
}
