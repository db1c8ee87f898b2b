/*
 * Turns a pushed JSON string into one concrete ChatMessage chosen by its type field. It also
 * supplies the lenient field readers that subclasses such as RevokeMessage use. fromJson fills
 * each subclass's fields from fixed keys, picks conversationId for the kinds that have one, and
 * finally sets sequence from the sl key. A parse failure, a missing group id or an unknown type
 * yields null rather than an exception, so callers must check the result.
 */
package com.calvodor.chat.message;

import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * <p>
 * 抽象消息对象，用户构建各种类型的消息或通知；
 */
public abstract class ChatMessage {

    private static final String logTag = ChatMessage.class.getSimpleName();

    /** 
     * 消息序列号 
     */ 
     public long sequence = 0;

    /**
     * 对话id：群组消息为群组id，点对点消息为对方的名称
     */
    public String conversationId;

    /**
     * <p>
     * 中文意为：抽象message类型
     *
     * 备注：具体类型可参见各个子类中的{@link #getMsgType()}
     * @return 返回消息类型
     */
    public abstract String getMsgType();

    /**
     * 根据json中的type字段解析出对应的消息，无法解析时返回null
     */
    public static ChatMessage fromJson(String jsonString) {
        // Stays null for an unknown type or when an exception is thrown before it is assigned;
        // that null is what gets returned.
        ChatMessage message = null;
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        try {
            final JSONObject json = new JSONObject(jsonString);
            // getString throws when type is absent, and the outer catch turns that into a null
            // result.
            String type = json.getString("type");
            if ("MMS".equals(type)) {
                final MmsMessage mms = new MmsMessage();
                mms.msgId = getStringOrEmpty(json, "id");
                mms.srcUid = getStringOrEmpty(json, "src");
                mms.time = getLongOrZero(json, "time");
                mms.sender = getStringOrEmpty(json, "srcname");
                mms.extension = getStringOrEmpty(json, "ext");
                mms.dest = getStringOrEmpty(json, "dest");
                mms.sequence = getSequence(json);
                mms.msgSum = getStringOrEmpty(json, "msgsum");

                // Upper-casing with Locale.US lets a mime of "image" match "IMAGE" whatever the
                // device locale. A mime outside the listed kinds keeps only the shared fields.
                mms.msgType = getStringOrEmpty(json, "mime").toUpperCase(Locale.US);

                if ("TEXT".equals(mms.msgType)) {
                    mms.content = getStringOrEmpty(json, "text");
                } else if ("IMAGE".equals(mms.msgType)) {
                    mms.fileId = getLongOrZero(json, "fid");
                    mms.fileSize = getLongOrZero(json, "size");
                    mms.fileName = getStringOrEmpty(json, "filename");
                    mms.width = getIntOrZero(json, "width");
                    mms.height = getIntOrZero(json, "height");
                } else if ("AUDIO".equals(mms.msgType)) {
                    mms.duration = getIntOrZero(json, "duration");
                    mms.fileId = getLongOrZero(json, "fid");
                    mms.fileSize = getLongOrZero(json, "size");
                    mms.fileName = getStringOrEmpty(json, "filename");
                } else if ("VIDEO".equals(mms.msgType)) {
                    mms.duration = getIntOrZero(json, "duration");
                    mms.fileId = getLongOrZero(json, "fid");
                    mms.fileSize = getLongOrZero(json, "size");
                    mms.fileName = getStringOrEmpty(json, "filename");
                    mms.thumbFileId = getLongOrZero(json, "ftid");
                } else if ("FILE".equals(mms.msgType)) {
                    mms.fileId = getLongOrZero(json, "fid");
                    mms.fileSize = getLongOrZero(json, "size");
                    mms.fileName = getStringOrEmpty(json, "filename");
                } else if ("CUSTOM".equals(mms.msgType)) {
                    mms.content = getStringOrEmpty(json, "text");
                }

                message = mms;
                // For a point-to-point message the conversation is the other party. If srcname is
                // the logged-in user, conversationId is dest; otherwise it is srcname. Example:
                // with srcname bob, dest alice and current user alice, the result is bob; with
                // srcname alice and dest bob, it is also bob.
                if (getStringOrEmpty(json, "srcname").equals(RKCloud.getUserName())) {
                    message.conversationId = getStringOrEmpty(json, "dest");
                } else {
                    message.conversationId = getStringOrEmpty(json, "srcname");
                }

            } else if ("GMG".equals(type)) {
                final GroupMessage gmg = new GroupMessage();
                gmg.groupId = getStringOrEmpty(json, "group");
                gmg.msgId = getStringOrEmpty(json, "id");
                gmg.srcUid = getStringOrEmpty(json, "src");
                gmg.time = getLongOrZero(json, "time");
                gmg.sender = getStringOrEmpty(json, "srcname");
                gmg.extension = getStringOrEmpty(json, "ext");
                gmg.sequence = getSequence(json);
                gmg.msgSum = getStringOrEmpty(json, "msgsum");

                gmg.msgType = getStringOrEmpty(json, "mime").toUpperCase(Locale.US);

                if ("TEXT".equals(gmg.msgType)) {
                    gmg.content = getStringOrEmpty(json, "text");
                    // Only group text messages read remind.
                    gmg.remind = getStringOrEmpty(json, "remind");
                } else if ("IMAGE".equals(gmg.msgType)) {
                    gmg.fileId = getLongOrZero(json, "fid");
                    gmg.fileSize = getLongOrZero(json, "size");
                    gmg.fileName = getStringOrEmpty(json, "filename");
                    gmg.width = getIntOrZero(json, "width");
                    gmg.height = getIntOrZero(json, "height");
                } else if ("AUDIO".equals(gmg.msgType)) {
                    gmg.duration = getIntOrZero(json, "duration");
                    gmg.fileId = getLongOrZero(json, "fid");
                    gmg.fileSize = getLongOrZero(json, "size");
                    gmg.fileName = getStringOrEmpty(json, "filename");
                } else if ("VIDEO".equals(gmg.msgType)) {
                    gmg.duration = getIntOrZero(json, "duration");
                    gmg.fileId = getLongOrZero(json, "fid");
                    gmg.fileSize = getLongOrZero(json, "size");
                    gmg.fileName = getStringOrEmpty(json, "filename");
                    gmg.thumbFileId = getLongOrZero(json, "ftid");
                } else if ("FILE".equals(gmg.msgType)) {
                    gmg.fileId = getLongOrZero(json, "fid");
                    gmg.fileSize = getLongOrZero(json, "size");
                    gmg.fileName = getStringOrEmpty(json, "filename");
                } else if ("CUSTOM".equals(gmg.msgType)) {
                    gmg.content = getStringOrEmpty(json, "text");
                }

                // Checked after parsing but before message is assigned. The exception is caught
                // below, so fromJson returns null for a group message with an empty or missing
                // group key.
                if (TextUtils.isEmpty(gmg.groupId)) {
                    throw new IllegalArgumentException("group id was null.");
                }

                message = gmg;
                message.conversationId = getStringOrEmpty(json, "group");

            } else if ("JMG".equals(type)) {
                GroupJoinMessage jmg = new GroupJoinMessage();
                // Unlike the other branches, this uses getString, which throws when group is
                // missing; that also ends in a null result.
                jmg.groupId = json.getString("group");
                jmg.total = json.optInt("total", 0);
                jmg.sender = getStringOrEmpty(json, "srcname");
                jmg.joinUsers = getStringOrEmpty(json, "join");
                jmg.time = getLongOrZero(json, "time");
                jmg.groupName = getStringOrEmpty(json, "gname");
                // This read is overwritten by getSequence after the branch ends.
                jmg.sequence = getLongOrZero(json, "sl");

                if (TextUtils.isEmpty(jmg.groupId)) {
                    throw new IllegalArgumentException("group id was null.");
                }

                message = jmg;
                message.conversationId = getStringOrEmpty(json, "group");

            } else if ("LMG".equals(type)) {
                GroupLeaveMessage lmg = new GroupLeaveMessage();
                lmg.groupId = getStringOrEmpty(json, "group");
                lmg.total = getIntOrZero(json, "total");
                lmg.sender = getStringOrEmpty(json, "srcname");
                lmg.userName = getStringOrEmpty(json, "leave");
                lmg.leaveType = getIntOrZero(json, "ltype");
                lmg.sendTime = getLongOrZero(json, "time");
                lmg.groupName = getStringOrEmpty(json, "gname");
                lmg.sequence = getSequence(json);

                if (TextUtils.isEmpty(lmg.groupId)) {
                    throw new IllegalArgumentException("group id was null.");
                }

                message = lmg;
                message.conversationId = getStringOrEmpty(json, "group");

            } else if ("GUP".equals(type)) {
                final GroupUpdateMessage gup = new GroupUpdateMessage();
                gup.groupId = getStringOrEmpty(json, "group");

                if (TextUtils.isEmpty(gup.groupId)) {
                    throw new IllegalArgumentException("group id was null.");
                }

                gup.sequence = getSequence(json);

                message = gup;
                message.conversationId = getStringOrEmpty(json, "group");

            } else if ("MSR".equals(type)) {
                // Revocations are parsed by RevokeMessage itself and get no conversationId.
                message = RevokeMessage.fromJson(json);

            } else if ("CMG".equals(type)) {
                final GroupChangeMessage msg = new GroupChangeMessage();
                msg.groupId = getStringOrEmpty(json, "group");
                msg.groupName = getStringOrEmpty(json, "gname");
                msg.total = getIntOrZero(json, "total");
                msg.time = getLongOrZero(json, "time");
                msg.sender = getStringOrEmpty(json, "srcname");
                msg.remark = getStringOrEmpty(json, "descri");
                // Defaults to -1, so a missing mask stays distinct from a mask of 0.
                msg.remindFlag = json.optInt("mask", -1);
                msg.sequence = getSequence(json);
                // The CMG, MRV, MRD, MCS and ODR branches never assign conversationId, so it stays
                // null for these kinds.
                message = msg;
            } else if ("MRV".equals(type)) {
                final MessageReceivedMessage msg = new MessageReceivedMessage();
                msg.msgSerialNum = getStringOrEmpty(json, "id");
                msg.sequence = getSequence(json);
                message = msg;
            } else if ("MRD".equals(type)) {
                final MessageReadMessage msg = new MessageReadMessage();
                msg.msgSerialNum = getStringOrEmpty(json, "id");
                msg.sequence = getSequence(json);
                message = msg;
            } else if ("MCS".equals(type)) {
                final ContentSyncMessage msg = new ContentSyncMessage();
                msg.msgSerialNum = getStringOrEmpty(json, "id");
                msg.customReceipt = getStringOrEmpty(json, "value");
                msg.sequence = getSequence(json);
                message = msg;
            }else if ("TRG".equals(type)){
                final  GroupTransferMessage msg = new GroupTransferMessage();
                // Transfer messages read their group from gid rather than group, and also use it
                // as conversationId.
                msg.groupId = getStringOrEmpty(json, "gid");
                msg.owner = getStringOrEmpty(json, "owner");
                msg.time = getLongOrZero(json, "time");
                msg.sender = getStringOrEmpty(json, "srcname");
                msg.sequence = getSequence(json);
                message = msg;
                message.conversationId = getStringOrEmpty(json, "gid");
            }else if ("ODR".equals(type)){
                final  ChatReadMessage msg = new ChatReadMessage();
                msg.chatId = getStringOrEmpty(json, "chatid");
                msg.sequence = getSequence(json);
                message = msg;
            }

            // Applies sl to every parsed kind and overrides whatever a branch set, so each
            // message's sequence ends up coming from getSequence.
            if (message != null) {
                message.sequence = getSequence(json);
            }
        } catch (Exception e) {
            // Catches JSONException, the IllegalArgumentExceptions above and anything else, and
            // logs only the message text. It then falls through to return message, which is still
            // null because each branch assigns message after its throwing calls.
            RKCloudLog.w(logTag, "build -- error info=" + e.getMessage());
        }

        return message;
    }

    /**
     * Returns "" when the key is absent or unreadable, so callers can call equals or toUpperCase
     * on the result without a null check.
     */
    static String getStringOrEmpty(JSONObject json, String key) {
        String result = "";
        try {
            if (json.has(key)) {
                result = json.getString(key);
            }
        } catch (JSONException e) {
            RKCloudLog.w(logTag, "getString -- not find key =" + key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns 0 when the key is absent or its value cannot be read as an int. The JSONException is
     * logged with the key.
     */
    static int getIntOrZero(JSONObject json, String key) {
        int result = 0;
        try {
            if (json.has(key)) {
                result = json.getInt(key);
            }
        } catch (JSONException e) {
            RKCloudLog.w(logTag, "getInt -- not find key =" + key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads sl through optString, so both "sl":42 and "sl":"42" give 42. A missing or empty sl
     * gives 0, and text that Long.parseLong rejects, such as "abc", is printed and also gives 0.
     */
    static long getSequence(JSONObject json) {
        long result = 0;
        try {
            String sl = json.optString("sl", null);
            if (TextUtils.isEmpty(sl)) {
                return result;
            } else {
                result = Long.parseLong(sl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same contract as getIntOrZero, for long values such as time, fid and size, with 0 standing
     * for absent.
     */
    static long getLongOrZero(JSONObject json, String key) {
        long result = 0;
        try {
            if (json.has(key)) {
                result = json.getLong(key);
            }
        } catch (JSONException e) {
            RKCloudLog.w(logTag, "getLong -- not find key =" + key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
