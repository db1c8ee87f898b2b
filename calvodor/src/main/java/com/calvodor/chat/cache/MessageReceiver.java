/*
 * Receives batches of raw JSON message strings from the cloud SDK callback, parses each into a
 * typed message and applies it to the local store and to the engine's listeners. Chat messages
 * (MMS and GMG) are buffered and written in one batch by processMoreMsgs, and the buffer is
 * flushed before each join, leave, revoke, group change, receipt, read, content sync, transfer or
 * chat-read message is handled, so earlier chat messages are stored first. Group ids that need
 * refreshing collect in the static ChatEngine.groupsToSync and are synced once, then cleared, at
 * the end of each batch. Finally the smallest sequence seen per conversation is saved for
 * conversations whose stored sequence is still 0.
 */
package com.calvodor.chat.cache;

import android.content.ContentValues;
import android.text.TextUtils;

import com.calvodor.chat.ImageMessage;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.message.ChatMessage;
import com.calvodor.chat.message.ChatReadMessage;
import com.calvodor.chat.message.ContentSyncMessage;
import com.calvodor.chat.message.GroupChangeMessage;
import com.calvodor.chat.message.GroupJoinMessage;
import com.calvodor.chat.message.GroupLeaveMessage;
import com.calvodor.chat.message.GroupMessage;
import com.calvodor.chat.message.GroupTransferMessage;
import com.calvodor.chat.message.GroupUpdateMessage;
import com.calvodor.chat.message.MessageReadMessage;
import com.calvodor.chat.message.MessageReceivedMessage;
import com.calvodor.chat.message.MmsMessage;
import com.calvodor.chat.message.RevokeMessage;
import com.calvodor.chat.util.ChatUtil;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信息接收类
 *
 */
public final class MessageReceiver implements RKCloud.MessageCallBack {
    /**
     * 聊天引擎
     */
    private final ChatEngine engine;

    /**
     * 持久化管理类
     */
    private final ChatStore store;

    /**
     * Set once in the constructor to the simple class name and used as the tag for every log line.
     */
    private String logTag;

    /**
     * Package-private; every handler below writes through this store and notifies through this
     * engine's listeners.
     */
    MessageReceiver(ChatEngine engine, ChatStore store) {
        logTag = getClass().getSimpleName();
        this.engine = engine;
        this.store = store;
    }

    /**
     * A null or empty list is ignored. Otherwise the strings are copied into a new list, so the
     * synchronized processing reads its own list and not the caller's.
     */
    @Override
    public final void onMessageReceive(ArrayList<String> msgs) {
        if (msgs != null && msgs.size() > 0) {
            ArrayList<String> tmp = new ArrayList<String>();
            tmp.addAll(msgs);
            processReceivedMsgs(tmp);
        }
    }

    /**
     * Synchronized, so batches from one receiver run one at a time. This includes reading and
     * clearing the shared ChatEngine.groupsToSync at the end.
     */
    private synchronized void processReceivedMsgs(List<String> msgs) {
        if (msgs.size() == 0) {
            return;
        }

        RKCloudLog.d(logTag, "processReceivedMsgs--begin");

        long start = System.currentTimeMillis();

        // Both are reused across iterations; backMessage is reset for each message, while chat
        // keeps whatever the last store lookup returned.
        RKCloudChatBaseMessage backMessage = null;
        RKCloudChatBaseChat chat = null;

        // Keeps the smallest sequence seen per conversation. For example, sequences 7, 5 and 9 in
        // one conversation leave 5.
        Map<String, Long> conversationMinSequenceMap = new HashMap<>();

        // Holds a run of consecutive chat messages until a control message or the end of the batch
        // flushes them through processMoreMsgs.
        List<ChatMessage> moreMessageList = new ArrayList<ChatMessage>(msgs.size());
        for (String str : msgs) {
            // A string that fromJson cannot turn into a message gives null and is skipped without
            // recording any sequence.
            ChatMessage msg = ChatMessage.fromJson(str);
            if (msg == null) {
                continue;
            }
            backMessage = null;
            // Only chat messages, JMG and a successfully stored LMG leave message contribute their
            // sequence to conversationMinSequenceMap.
            boolean recordSequence = false; // 是否记录会话序号

            String msgType = msg.getMsgType();
            // 判断消息的类型
            if ("MMS".equals(msgType) || "GMG".equals(msgType)) { // 单人和群组聊天消息
                // Not stored yet; storing and listener notification happen when the buffer is
                // flushed.
                moreMessageList.add(msg);
                recordSequence = true;
            } else if ("JMG".equals(msgType)) { // 加群
                // Flushing first stores chat messages that came before the join, and notifies
                // their listeners, before the join message is inserted.
                processMoreMsgs(moreMessageList);
                moreMessageList.clear();

                GroupJoinMessage jmgMessage = (GroupJoinMessage) msg;
                RKCloudLog.d(logTag, "processJMG--begin");
                // 创建加群消息
                backMessage = engine.createJoinMessage(jmgMessage.groupId, jmgMessage.sender, ChatUtil.parseUsers(jmgMessage.joinUsers), jmgMessage.time);
                // 插入数据库
                if (backMessage != null) {
                    // The stored join message keeps the server sequence so it sorts with chat
                    // messages.
                    backMessage.mSequence = jmgMessage.sequence;
                    store.insertMessage("GROUP", backMessage);
                    // 检查是否需要同步群组信息
                    chat = store.getChat(jmgMessage.groupId);
                    // An unknown group is only queued for sync; no local update or notification is
                    // made for it here.
                    if (chat == null) {
                        if (!ChatEngine.groupsToSync.contains(jmgMessage.groupId)) {
                            ChatEngine.groupsToSync.add(jmgMessage.groupId);
                        }
                    } else { // 群已存在
                        // 10 * 60 * 1000 ms is ten minutes. A group last synced 11 minutes ago is
                        // queued and one synced 5 minutes ago is not. A group never synced (time
                        // 0) always passes, because the difference is the whole current time.
                        if ((System.currentTimeMillis() - chat.mInfoLastSyncTime) >= (10 * 60 * 1000) && !ChatEngine.groupsToSync.contains(jmgMessage.groupId)) {
                            ChatEngine.groupsToSync.add(jmgMessage.groupId);
                        }

                        // Local name and member updates and notifications only happen for groups
                        // whose info was synced before. Unsynced groups were already queued by the
                        // check above.
                        if (chat.mInfoLastSyncTime > 0) { // 本地群组信息已同步
                            // 更新群组名称
                            store.updateGroupName(jmgMessage.groupId, jmgMessage.groupName);
                            // 更新群组人员
                            store.updateGroupMembers(jmgMessage.groupId, ChatUtil.parseUsers(jmgMessage.joinUsers));

                            // 通知群组信息变化
                            if (engine.groupListener != null) {
                                engine.groupListener.onGroupInfoChanged(jmgMessage.groupId);
                                engine.groupListener.onGroupInfoChanged(jmgMessage.groupId, 4);
                                engine.groupListener.onGroupUsersChanged(jmgMessage.groupId);
                            }

                            // 通知加群消息
                            if (engine.messageListener != null) {
                                engine.messageListener.onReceivedMsg(chat, backMessage);
                            }
                        }

                    }
                }
                RKCloudLog.d(logTag, "processJMG--end");
                // Set even when createJoinMessage returned null, so the join's sequence still
                // counts toward the conversation minimum.
                recordSequence = true;
            } else if ("LMG".equals(msgType)) { // 退群
                processMoreMsgs(moreMessageList);
                moreMessageList.clear();

                GroupLeaveMessage lmgMessage = (GroupLeaveMessage) msg;
                RKCloudLog.d(logTag, "processLMG--begin");
                // leaveType 3 always takes this branch; leaveType 2 takes it only when the leaving
                // user matches the current user, compared case-insensitively. The log below ties
                // this branch to being kicked or the group being dissolved.
                boolean kickedFromGroup = (2 == lmgMessage.leaveType && lmgMessage.userName.equalsIgnoreCase(RKCloud.getUserName())) || 3 == lmgMessage.leaveType;
                if (kickedFromGroup) {
                    // The group is dropped from the pending sync list before its chat is deleted,
                    // so the end-of-batch sync does not fetch it again. recordSequence stays false
                    // here.
                    ChatEngine.groupsToSync.remove(lmgMessage.groupId);
                    long result = store.deleteChat(lmgMessage.groupId);
                    // 通知被踢群
                    if (result > 0 && engine.groupListener != null) {
                        // onGroupRemoved fires only when deleteChat reported a positive result.
                        engine.groupListener.onGroupRemoved(lmgMessage.groupId, lmgMessage.leaveType);
                    }

                    RKCloudLog.d(logTag, "processLMG--end, reason:kicked from group or group has been dissolved. result=" + result);
                } else if (1 == lmgMessage.leaveType || 2 == lmgMessage.leaveType) {
                    // 如果群未初始化，不处理
                    chat = store.getChat(lmgMessage.groupId);
                    // When there is no local chat, continue skips the sequence recording at the
                    // bottom of the loop for this message.
                    if (chat == null) {
                        ChatEngine.groupsToSync.remove(lmgMessage.groupId);
                        RKCloudLog.d(logTag, "processLMG--end, reason:group info is not exist.");
                        continue;
                    }

                    // 生成消息成功才进行后续处理
                    backMessage = engine.createLeaveMessage(lmgMessage.groupId, lmgMessage.userName, lmgMessage.sendTime);
                    if (backMessage != null) {
                        backMessage.mSequence = lmgMessage.sequence;
                        // 插入退群消息
                        store.insertMessage("GROUP", backMessage);

                        // 更新群组名称
                        store.updateGroupName(lmgMessage.groupId, lmgMessage.groupName);

                        // 移除退群成员
                        store.removeGroupMembers(lmgMessage.groupId, new String[]{lmgMessage.userName});

                        // Same ten-minute staleness rule as for joins; here chat is known to be
                        // non-null.
                        if ((System.currentTimeMillis() - chat.mInfoLastSyncTime) >= (10 * 60 * 1000) && !ChatEngine.groupsToSync.contains(lmgMessage.groupId)) {
                            ChatEngine.groupsToSync.add(lmgMessage.groupId);
                        }

                        // 通知群组信息变化
                        if (engine.groupListener != null) {
                            engine.groupListener.onGroupInfoChanged(lmgMessage.groupId);
                            engine.groupListener.onGroupInfoChanged(lmgMessage.groupId, 4);
                            engine.groupListener.onGroupUsersChanged(lmgMessage.groupId);
                        }

                        // 通知退群消息
                        if (engine.messageListener != null) {
                            engine.messageListener.onReceivedMsg(chat, backMessage);
                        }
                        // Only a leave message that was created and inserted records its sequence.
                        recordSequence = true;
                    } else {
                        RKCloudLog.d(logTag, "processLMG--end");
                    }
                } else {
                    RKCloudLog.d(logTag, "processLMG--end");
                }
            } else if ("GUP".equals(msgType)) { // 群组改变
                // A group update only queues a sync. It does not flush buffered chat messages and
                // does not record a sequence.
                GroupUpdateMessage gupMessage = (GroupUpdateMessage) msg;
                if (!ChatEngine.groupsToSync.contains(gupMessage.groupId)) {
                    ChatEngine.groupsToSync.add(gupMessage.groupId);
                }

            } else if ("MSR".equals(msgType)) { // 消息撤回
                processMoreMsgs(moreMessageList);
                moreMessageList.clear();

                RevokeMessage revokeMsg = (RevokeMessage) msg;
                // The revoked message is looked up by its serial number; a revoke for a message
                // not in the store is ignored.
                RKCloudChatBaseMessage revokeBackMessage = store.getMessage(revokeMsg.getRevokedId());
                if (revokeBackMessage != null) {
                    // The status is set on the loaded object and persisted through the engine, and
                    // then the owning chat is reported as changed.
                    revokeBackMessage.mStatus = RKCloudChatBaseMessage.MSG_STATUS.MESSAGE_REVOKE;
                    engine.updateMsgStatus(revokeBackMessage.mMsgSerialNum, revokeBackMessage.mStatus, true);
                    engine.notifyChatChanged(revokeBackMessage.getChatId());

                    if (engine.messageListener != null) {
                        engine.messageListener.onMsgHasChanged(revokeMsg.getRevokedId());
                    }
                }
            } else if ("CMG".equals(msgType)) { // 群组消息改变
                processMoreMsgs(moreMessageList);
                moreMessageList.clear();

                GroupChangeMessage cmgMessage = (GroupChangeMessage) msg;
                RKCloudLog.d(logTag, "processCMG--begin");
                chat = store.getChat(cmgMessage.groupId);
                // As with joins, an unknown group is only queued for sync.
                if (chat == null) {
                    if (!ChatEngine.groupsToSync.contains(cmgMessage.groupId)) {
                        ChatEngine.groupsToSync.add(cmgMessage.groupId);
                    }
                } else { // 群已存在
                    if (chat.mInfoLastSyncTime > 0) { // 本地群组信息已同步
                        // Only fields that are present are written: an empty name or remark is
                        // left out, and remindFlag -1 leaves remind_status unchanged.
                        ContentValues values = new ContentValues();
                        if (!TextUtils.isEmpty(cmgMessage.groupName)) {
                            values.put("name", cmgMessage.groupName);
                        }
                        if (!TextUtils.isEmpty(cmgMessage.remark)) {
                            values.put("remark", cmgMessage.remark);
                        }
                        if (-1 != cmgMessage.remindFlag) {
                            // The stored value is inverted: remindFlag 0 stores 1, and any other
                            // value except -1 (for example 1) stores 0.
                            values.put("remind_status", cmgMessage.remindFlag == 0 ? 1 : 0);
                        }

                        // 更新群组信息
                        store.updateGroupInfo(cmgMessage.groupId, values);

                        // 通知群组信息变化
                        if (engine.groupListener != null) {
                            // Name and remark changes each send their own notification pair, with
                            // codes 1 and 2. A change only to the remind flag sends none.
                            if (!TextUtils.isEmpty(cmgMessage.groupName)) {
                                engine.groupListener.onGroupInfoChanged(cmgMessage.groupId);
                                engine.groupListener.onGroupInfoChanged(cmgMessage.groupId, 1);
                            }

                            if (!TextUtils.isEmpty(cmgMessage.remark)) {
                                engine.groupListener.onGroupInfoChanged(cmgMessage.groupId);
                                engine.groupListener.onGroupInfoChanged(cmgMessage.groupId, 2);
                            }
                        }
                    }

                }

                RKCloudLog.d(logTag, "processCMG--end");
            } else if ("MRV".equals(msgType)) {// 消息已接收
                processMoreMsgs(moreMessageList);
                moreMessageList.clear();

                MessageReceivedMessage mrvMessage = (MessageReceivedMessage) msg;
                RKCloudLog.d(logTag, "processMRV--begin");
                backMessage = store.getMessage(mrvMessage.msgSerialNum);
                // A message already marked READED is never set back to RECEIVE_RECEIVED. For
                // example, a delivery receipt arriving after the read receipt leaves the status as
                // READED.
                if (backMessage != null && backMessage.getStatus() != RKCloudChatBaseMessage.MSG_STATUS.READED) {
                    // 更新消息数据库
                    engine.updateMsgStatus(mrvMessage.msgSerialNum, RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_RECEIVED, true);
                }
                RKCloudLog.d(logTag, "processMRV--end");
            } else if ("MRD".equals(msgType)) {// 消息已读
                processMoreMsgs(moreMessageList);
                moreMessageList.clear();

                MessageReadMessage mrdMessage = (MessageReadMessage) msg;
                RKCloudLog.d(logTag, "processMRD--begin");
                backMessage = store.getMessage(mrdMessage.msgSerialNum);
                // Read receipts overwrite any status of a known message; unknown serial numbers
                // are ignored.
                if (backMessage != null) {
                    // 更新消息数据库
                    engine.updateMsgStatus(mrdMessage.msgSerialNum, RKCloudChatBaseMessage.MSG_STATUS.READED, true);
                }
                RKCloudLog.d(logTag, "processMRD--end");
            } else if ("MCS".equals(msgType)) {
                processMoreMsgs(moreMessageList);
                moreMessageList.clear();

                ContentSyncMessage mcsMessage = (ContentSyncMessage) msg;
                RKCloudLog.d(logTag, "processMCS--begin");
                // Only the custom_receipt column of an existing message is changed.
                if (store.getMessage(mcsMessage.msgSerialNum) != null) {
                    ContentValues values = new ContentValues();
                    // 更新数据库
                    values.put("custom_receipt", mcsMessage.customReceipt);

                    // 更新消息数据库
                    store.updateMessage(mcsMessage.msgSerialNum, values);
                }
                RKCloudLog.d(logTag, "processMCS--end");
            } else if ("TRG".equals(msgType)) { // 群转让消息
                processMoreMsgs(moreMessageList);
                moreMessageList.clear();

                GroupTransferMessage trgMessage = (GroupTransferMessage) msg;
                RKCloudLog.d(logTag, "processTRG--begin");
                chat = store.getChat(trgMessage.groupId);
                // Ownership changes apply only to groups already in the store, and no sync is
                // queued for unknown groups.
                if (chat != null) {
                    // 更新群管理员
                    store.updateGroupOwner(trgMessage.groupId, trgMessage.owner);

                    // 通知群客户端
                    if (engine.groupListener != null) {
                        engine.groupListener.onGroupInfoChanged(trgMessage.groupId);
                        engine.groupListener.onGroupInfoChanged(trgMessage.groupId, 3);
                    }
                }

                RKCloudLog.d(logTag, "processTRG--end");
            } else if ("ODR".equals(msgType)) {
                processMoreMsgs(moreMessageList);
                moreMessageList.clear();

                // 会话内所有消息改为已读
                ChatReadMessage odrMessage = (ChatReadMessage) msg;
                RKCloudLog.d(logTag, "processODR--begin");
                // Marks every message in the chat as read. The listener then gets the serial
                // number of the single message returned by getMessagesInChat(chatId, 0, 1), if
                // there is one.
                chat = store.getChat(odrMessage.chatId);

                if (chat != null) {
                    // 更新消息数据库
                    engine.updateMsgsReadedInChat(odrMessage.chatId);

                    // 通知最新消息
                    if (engine.messageListener != null) {
                        List<RKCloudChatBaseMessage> messages = store.getMessagesInChat(odrMessage.chatId, 0, 1);
                        if (messages.size() > 0) {
                            engine.messageListener.onMsgHasChanged(messages.get(0).getMsgSerialNum());
                        }
                    }
                }
                RKCloudLog.d(logTag, "processODR--end");
            }
            // A sequence is kept only when the conversation id is non-empty, the sequence is
            // positive and the handler set recordSequence. For example, sequences 7, 5 and 9 in
            // one conversation leave 5.
            if (!TextUtils.isEmpty(msg.conversationId) && msg.sequence > 0 && recordSequence) {
                if (!conversationMinSequenceMap.containsKey(msg.conversationId)) {
                    conversationMinSequenceMap.put(msg.conversationId, msg.sequence);
                } else {
                    long minSequence = conversationMinSequenceMap.get(msg.conversationId);
                    if (minSequence > msg.sequence) { // 保留会话中最小的序号
                        conversationMinSequenceMap.put(msg.conversationId, msg.sequence);
                    }
                }
            }
        }

        // Flushes chat messages that arrived after the last control message, or the whole batch
        // when it held only chat messages.
        if (moreMessageList.size() > 0) {
            processMoreMsgs(moreMessageList);
        }


        // 加群及群信息变化处理之后，在此处统一进行群同步
        for (String groupId : ChatEngine.groupsToSync) {
            engine.syncGroupInfo(groupId);
        }
        // Clearing here means ids queued during this batch do not carry into the next one.
        ChatEngine.groupsToSync.clear();

        RKCloudLog.d(logTag, String.format("processReceivedMsgs--total time=%dms", System.currentTimeMillis() - start));
        RKCloudLog.d(logTag, "processReceivedMsgs--end");

        // 保存尚无序号的会话的序号
        if (conversationMinSequenceMap.size() == 0) {
            return;
        }
        Set<String> conversationIds = conversationMinSequenceMap.keySet();
        for (String conversationId : conversationIds) {
            // Only a conversation whose stored sequence is 0 gets one. With a minimum of 5 and a
            // stored 0, 5 is saved; a stored 3 is left untouched.
            if (0 == store.getConversationSequence(conversationId)) {
                store.saveConversationSequence(conversationId, conversationMinSequenceMap.get(conversationId));
            }
        }
    }

    /**
     * 批量消息处理
     *
     * @param msgList 批量消息
     */
    private void processMoreMsgs(List<ChatMessage> msgList) {
        // When the engine is not initialized the messages are neither stored nor notified. The
        // callers clear their buffer anyway, so these messages are gone for this batch.
        if (!engine.isInitialized()) {
            RKCloudLog.w(logTag, "processMoreMsgs do nothing , because sdk not init.");
            return;
        }

        if (msgList.size() == 0) {
            RKCloudLog.w(logTag, "processMoreMsgs do nothing , because data size was 0.");
            return;
        }

        // A single message takes its own path: one insertMessage, a per-message onReceivedMsg and
        // an immediate thumbnail download, instead of the batch insert and onReceivedMsgs.
        if (1 == msgList.size()) {
            ChatMessage moreMsg = msgList.get(0);
            RKCloudChatBaseMessage backMsg = null;
            // 判断消息类型
            if ("MMS".equals(moreMsg.getMsgType())) { // 单人聊天
                // The factory methods may return null; such a message is dropped without storing.
                backMsg = ChatEngine.createMmsMessage((MmsMessage) moreMsg);
            } else if ("GMG".equals(moreMsg.getMsgType())) { // 群聊天
                backMsg = ChatEngine.createGroupMessage((GroupMessage) moreMsg);
            }

            if (backMsg != null) {
                backMsg.mSequence = moreMsg.sequence;
                RKCloudLog.d(logTag, "processSingleMsg--begin");
                // 存入数据库
                long result = store.insertMessage(backMsg.mChatType, backMsg);
                // Notification, group sync queueing and thumbnail download happen only when the
                // insert reports a positive result.
                if (result > 0) {
                    // The chat is read after the insert, so a chat that the insert may have
                    // created is returned.
                    RKCloudChatBaseChat chat = store.getChat(backMsg.getChatId());
                    if ("SINGLE".equals(backMsg.mChatType)) { // 单聊

                        // 通知消息到达
                        if (engine.messageListener != null) {
                            engine.messageListener.onReceivedMsg(chat, backMsg);
                        }
                    } else if ("GROUP".equals(backMsg.mChatType)) { // 群消息

                        // For a group the local store does not know, the id is only queued; no
                        // listener call is made.
                        if (chat == null) { // 不存在，记录群groupid
                            if (!ChatEngine.groupsToSync.contains(backMsg.mChatId)) {
                                ChatEngine.groupsToSync.add(backMsg.mChatId);
                            }
                        } else {
                            if ((System.currentTimeMillis() - chat.mInfoLastSyncTime) >= (10 * 60 * 1000) && !ChatEngine.groupsToSync.contains(backMsg.mChatId)) {
                                ChatEngine.groupsToSync.add(backMsg.mChatId);
                            }


                            // A message for a group whose info was never synced is stored but not
                            // passed to the listener.
                            if (chat.mInfoLastSyncTime > 0) { // 群信息已同步
                                // 通知消息到达
                                if (engine.messageListener != null) {
                                    engine.messageListener.onReceivedMsg(chat, backMsg);
                                }
                            }
                        }
                    }
                    // 下载缩略图
                    if (("IMAGE".equals(backMsg.getType()) || "VIDEO".equals(backMsg.getType())) && TextUtils.isEmpty(backMsg.mThumbPath) && !engine.thumbTasks.containsKey(backMsg.mMsgSerialNum)) {
                        engine.downloadThumb(backMsg, true, null);
                    }

                    RKCloudLog.d(logTag, "processSingleMsg--end");
                }
            }

            // Returns so the batch path below handles only lists of two or more messages.
            return;
        }

        RKCloudLog.d(logTag, "processMoreMsgs--begin, count=" + msgList.size());

        RKCloudChatBaseMessage backMsg = null;
        // Maps each chat id to its messages in input order. Each list is sized for the whole
        // batch.
        Map<String, List<RKCloudChatBaseMessage>> msgMap = new HashMap<String, List<RKCloudChatBaseMessage>>();

        // 将消息按聊天对象分类
        List<String> singleChatIds = new ArrayList<>(); // 单聊对象列表
        List<String> groupIds = new ArrayList<>(); // 群聊对象列表
        List<RKCloudChatBaseMessage> downloadThumbMsgs = new ArrayList<>();
        for (ChatMessage moreMsg : msgList) {
            backMsg = null;
            // 判断消息类型
            if ("MMS".equals(moreMsg.getMsgType())) { // 单人聊天
                backMsg = ChatEngine.createMmsMessage((MmsMessage) moreMsg);
            } else if ("GMG".equals(moreMsg.getMsgType())) { // 群聊天
                backMsg = ChatEngine.createGroupMessage((GroupMessage) moreMsg);
            }

            // Messages the factories could not convert are left out of the map and of both id
            // lists.
            if (backMsg == null) {
                continue;
            }

            if ("SINGLE".equals(backMsg.mChatType)) {
                if (!singleChatIds.contains(backMsg.mChatId)) {
                    singleChatIds.add(backMsg.mChatId);
                }
            } else if ("GROUP".equals(backMsg.mChatType)) {
                if (!groupIds.contains(backMsg.mChatId)) {
                    groupIds.add(backMsg.mChatId);
                }
            }

            if (!msgMap.containsKey(backMsg.mChatId)) {
                msgMap.put(backMsg.mChatId, new ArrayList<RKCloudChatBaseMessage>(msgList.size()));
            }

            msgMap.get(backMsg.mChatId).add(backMsg);

            // 下载缩略图
            if (("IMAGE".equals(backMsg.getType()) || "VIDEO".equals(backMsg.getType()))
                    && TextUtils.isEmpty(backMsg.mThumbPath) && !engine.thumbTasks.containsKey(backMsg.mMsgSerialNum)) {
                // Only collected here; downloads start after the batch insert succeeds, so no
                // download begins for a batch that stored nothing.
                downloadThumbMsgs.add(backMsg);
            }
        }

        // The returned count is what was actually stored. At 0 or less, nothing is notified, no
        // thumbnail is downloaded and no group sync is queued.
        long realInsertMsgCount = store.insertMessages(msgMap, singleChatIds, groupIds);
        RKCloudLog.d(logTag, "processMoreMsgs--realInsertMsgCount=" + realInsertMsgCount);
        if (realInsertMsgCount <= 0) {
            return;
        }

        // 获取相关聊天对象（修改可能新增的），并发送通知
        Set<String> chatIdSet = msgMap.keySet();
        // Chats are read after the insert, so chats the insert may have created are included.
        Map<String, RKCloudChatBaseChat> chatMap = store.getChats(chatIdSet);
        Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> chatMsgs = new HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>();

        for (String chatId : chatIdSet) {
            RKCloudChatBaseChat chat = chatMap.get(chatId);

            if (groupIds.contains(chatId)) {
                // A group chat is queued for sync when it is missing locally or was last synced
                // ten minutes or more ago (600000 ms), unless it is already queued.
                if (((chat == null) || (System.currentTimeMillis() - chat.mInfoLastSyncTime) >= (10 * 60 * 1000)) && !ChatEngine.groupsToSync.contains(chatId)) {
                    ChatEngine.groupsToSync.add(chatId);
                }
            }

            if (chat == null) { // 不存在
                continue;
            }

            // Groups whose info was never synced are left out of the notification, like in the
            // single-message path.
            if ("GROUP".equals(chat.getChatType()) && chat.mInfoLastSyncTime <= 0) {
                continue;
            }

            if (msgMap.get(chatId) != null && msgMap.get(chatId).size() != 0) {
                for (int j = 0; j < msgMap.get(chatId).size(); j ++) {
                    // For image messages the extension holds JSON. For example,
                    // {"ext":"a","width":100,"height":50} gives mExtension "a", width 100 and
                    // height 50, and a missing or empty "ext" gives "". A parse failure is
                    // printed, and any field already set before the failure keeps its new value.
                    if (msgMap.get(chatId).get(j) instanceof ImageMessage) {
                        try {
                            JSONObject extJson = new JSONObject(msgMap.get(chatId).get(j).getExtension());
                            if (!TextUtils.isEmpty(extJson.optString("ext"))) {
                                msgMap.get(chatId).get(j).mExtension = extJson.optString("ext");
                            } else {
                                msgMap.get(chatId).get(j).mExtension = "";
                            }
                            msgMap.get(chatId).get(j).mImageWidth = extJson.getInt("width");
                            msgMap.get(chatId).get(j).mImageHeight = extJson.getInt("height");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Keyed by the chat object, so the listener gets each chat together with its list of
            // messages.
            chatMsgs.put(chat, msgMap.get(chatId));
        }

        // Downloads start only after the insert has succeeded, for the messages selected in the
        // loop above.
        for (RKCloudChatBaseMessage message : downloadThumbMsgs) {
            engine.downloadThumb(message, true, null);
        }

        // 发送通知
        if (engine.messageListener != null) {
            // One call covers all chats in this flush, including single chats. Chats that were
            // missing and unsynced groups are not in the map.
            engine.messageListener.onReceivedMsgs(chatMsgs);
        }

        RKCloudLog.d(logTag, "processMoreMsgs--end");
    }

}
