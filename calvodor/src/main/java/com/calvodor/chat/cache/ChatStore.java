/*
 * SQLite storage for one user's chat data, opened in the constructor and shared with the HTTP
 * cache through getDatabase. Messages are keyed by a unique msg_serial, so a redelivered message
 * is ignored on insert. Statuses are stored as MSG_STATUS ordinals. Unread counts are recomputed
 * from the messages table rather than incremented. Group sync and message batches each run in a
 * transaction.
 */
package com.calvodor.chat.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.calvodor.chat.ImageMessage;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.sdkbase.RKCloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 聊天的持久化：会话、消息、群成员、会话序号，以及http请求缓存表，每个用户一个数据库
 */
final class ChatStore {
	/** 数据库结构 */
	private static final String[] SCHEMA = {
			"CREATE TABLE chats (chat_id TEXT PRIMARY KEY, chat_type TEXT NOT NULL, name TEXT, owner TEXT, remark TEXT,"
					+ " remind_status INTEGER DEFAULT 1, info_last_sync_time INTEGER DEFAULT 0, unread_count INTEGER DEFAULT 0)",
			"CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_serial TEXT UNIQUE NOT NULL, chat_id TEXT NOT NULL,"
					+ " chat_type TEXT, type TEXT, sender TEXT, content TEXT, extension TEXT, status INTEGER, msg_time INTEGER,"
					+ " sequence INTEGER, file_id INTEGER, thumb_file_id INTEGER, file_size INTEGER, file_name TEXT, duration INTEGER,"
					+ " image_width INTEGER, image_height INTEGER, thumb_path TEXT, custom_receipt TEXT)",
			"CREATE TABLE group_members (group_id TEXT NOT NULL, user_name TEXT NOT NULL, PRIMARY KEY (group_id, user_name))",
			"CREATE TABLE conversation_sequences (conversation_id TEXT PRIMARY KEY, sequence INTEGER NOT NULL)",
			"CREATE TABLE rkcloud_chat_http (_id INTEGER PRIMARY KEY AUTOINCREMENT, create_time INTEGER, request_count INTEGER DEFAULT 0,"
					+ " url TEXT, type INTEGER, method TEXT, request_type TEXT, request_id TEXT, parameter TEXT)" };

	/**
	 * Opened writable once and kept for the store's lifetime; every method works on it directly.
	 */
	private final SQLiteDatabase db;

	ChatStore(Context context, String userName) {
		// One file per user: user "u1" gets rkcloud_chat_u1.db. It is version 1, and onCreate runs
		// each SCHEMA statement when the file is new. getWritableDatabase opens or creates the
		// file on the constructing thread.
		db = new SQLiteOpenHelper(context, "rkcloud_chat_" + userName + ".db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase database) {
				for (String sql : SCHEMA) {
					database.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	SQLiteDatabase getDatabase() {
		return db;
	}

	private static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// String.valueOf turns null into the text "null", so a null id matches only rows that
			// hold that text.
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	RKCloudChatBaseChat getChat(String chatId) {
		try (Cursor c = db.query("chats", null, "chat_id = ?", args(chatId), null, null, null)) {
			// Returns null when there is no row.
			if (!c.moveToFirst()) {
				return null;
			}
			RKCloudChatBaseChat chat = new RKCloudChatBaseChat();
			chat.mChatId = chatId;
			chat.mChatType = c.getString(c.getColumnIndexOrThrow("chat_type"));
			chat.mName = c.getString(c.getColumnIndexOrThrow("name"));
			chat.mOwner = c.getString(c.getColumnIndexOrThrow("owner"));
			chat.mRemark = c.getString(c.getColumnIndexOrThrow("remark"));
			chat.mRemindStatus = c.getInt(c.getColumnIndexOrThrow("remind_status"));
			chat.mInfoLastSyncTime = c.getLong(c.getColumnIndexOrThrow("info_last_sync_time"));
			chat.mUnreadCount = c.getInt(c.getColumnIndexOrThrow("unread_count"));
			return chat;
		}
	}

	Map<String, RKCloudChatBaseChat> getChats(Set<String> chatIds) {
		Map<String, RKCloudChatBaseChat> chats = new HashMap<String, RKCloudChatBaseChat>();
		// Ids without a stored chat are left out of the map.
		for (String chatId : chatIds) {
			RKCloudChatBaseChat chat = getChat(chatId);
			if (null != chat) {
				chats.put(chatId, chat);
			}
		}
		return chats;
	}

	/** 删除会话及其消息和成员；返回删除的会话数 */
	long deleteChat(String chatId) {
		// Messages and members are deleted first. Only the chats delete count is returned, which
		// is 0 or 1 since chat_id is the primary key.
		db.delete("messages", "chat_id = ?", args(chatId));
		db.delete("group_members", "group_id = ?", args(chatId));
		return db.delete("chats", "chat_id = ?", args(chatId));
	}

	/** 空名称表示未修改 */
	int updateGroupName(String groupId, String name) {
		// Returns 0 without writing.
		if (TextUtils.isEmpty(name)) {
			return 0;
		}
		ContentValues values = new ContentValues();
		values.put("name", name);
		return updateGroupInfo(groupId, values);
	}

	int updateGroupOwner(String groupId, String owner) {
		ContentValues values = new ContentValues();
		values.put("owner", owner);
		return updateGroupInfo(groupId, values);
	}

	int updateGroupInfo(String groupId, ContentValues values) {
		// Empty values return 0 without calling update, which rejects an empty set.
		return values.size() == 0 ? 0 : db.update("chats", values, "chat_id = ?", args(groupId));
	}

	/** 加入群成员 */
	void updateGroupMembers(String groupId, String[] users) {
		for (String user : users) {
			ContentValues values = new ContentValues();
			values.put("group_id", groupId);
			values.put("user_name", user);
			// Conflicts are ignored, so members already stored are skipped instead of failing on
			// the composite key.
			db.insertWithOnConflict("group_members", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	void removeGroupMembers(String groupId, String[] users) {
		for (String user : users) {
			db.delete("group_members", "group_id = ? AND user_name = ?", args(groupId, user));
		}
	}

	/** 保存从服务器同步的群组信息，成员整体替换 */
	void saveGroupInfo(String groupId, String name, String owner, String remark, String[] users, long syncTime) {
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("chat_id", groupId);
			values.put("chat_type", "GROUP");
			// Creates the row only if it is missing, so an existing group keeps its remind_status
			// and unread_count through the update below.
			db.insertWithOnConflict("chats", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			values.clear();
			values.put("name", name);
			values.put("owner", owner);
			values.put("remark", remark);
			values.put("info_last_sync_time", syncTime);
			updateGroupInfo(groupId, values);
			// Old members are removed before the new list is inserted, giving a full replacement.
			// If anything throws, endTransaction rolls all of it back.
			db.delete("group_members", "group_id = ?", args(groupId));
			updateGroupMembers(groupId, users);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** 保存消息；单聊的会话不存在时创建，群会话由群同步创建。返回行id，已存在的消息返回-1 */
	long insertMessage(String chatType, RKCloudChatBaseMessage msg) {
		// The unread count is recomputed even when the insert was ignored.
		long id = insertRow(chatType, msg);
		updateUnreadCount(msg.mChatId);
		return id;
	}

	private long insertRow(String chatType, RKCloudChatBaseMessage msg) {
		// Only single chats get a chats row here. A group message for a group not yet synced is
		// stored without one, and its unread update then changes nothing.
		if ("SINGLE".equals(chatType)) {
			ContentValues chat = new ContentValues();
			chat.put("chat_id", msg.mChatId);
			chat.put("chat_type", chatType);
			db.insertWithOnConflict("chats", null, chat, SQLiteDatabase.CONFLICT_IGNORE);
		}
		ContentValues values = new ContentValues();
		values.put("msg_serial", msg.mMsgSerialNum);
		values.put("chat_id", msg.mChatId);
		values.put("chat_type", chatType);
		values.put("type", msg.mType);
		values.put("sender", msg.mSender);
		values.put("content", msg.mContent);
		values.put("extension", msg.mExtension);
		// The enum ordinal, read back by index in queryMessages.
		values.put("status", msg.mStatus.ordinal());
		values.put("msg_time", msg.mTime);
		values.put("sequence", msg.mSequence);
		values.put("file_id", msg.mFileId);
		values.put("thumb_file_id", msg.mThumbFileId);
		values.put("file_size", msg.mFileSize);
		values.put("file_name", msg.mFileName);
		values.put("duration", msg.mDuration);
		values.put("image_width", msg.mImageWidth);
		values.put("image_height", msg.mImageHeight);
		values.put("thumb_path", msg.mThumbPath);
		// CONFLICT_IGNORE returns -1 when the msg_serial already exists.
		return db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** 在一个事务中保存一批消息，每个会话的未读数算一次；返回实际保存的条数 */
	long insertMessages(Map<String, List<RKCloudChatBaseMessage>> msgMap, List<String> singleChatIds, List<String> groupIds) {
		long count = 0;
		db.beginTransaction();
		try {
			for (Map.Entry<String, List<RKCloudChatBaseMessage>> entry : msgMap.entrySet()) {
				// Any key not in singleChatIds is treated as a group.
				String chatType = singleChatIds.contains(entry.getKey()) ? "SINGLE" : "GROUP";
				for (RKCloudChatBaseMessage msg : entry.getValue()) {
					// Only new rows are counted: three messages with one already stored give 2.
					if (insertRow(chatType, msg) > 0) {
						count++;
					}
				}
				// Recounted once per chat rather than once per message.
				updateUnreadCount(entry.getKey());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	RKCloudChatBaseMessage getMessage(String msgSerialNum) {
		List<RKCloudChatBaseMessage> msgs = queryMessages("msg_serial = ?", args(msgSerialNum), null);
		return msgs.isEmpty() ? null : msgs.get(0);
	}

	/** 会话中的消息，最新的在前 */
	List<RKCloudChatBaseMessage> getMessagesInChat(String chatId, int offset, int count) {
		// The limit becomes "offset,count": offset 20 and count 10 give "20,10", which skips 20
		// rows and returns at most 10.
		return queryMessages("chat_id = ?", args(chatId), offset + "," + count);
	}

	private List<RKCloudChatBaseMessage> queryMessages(String selection, String[] selectionArgs, String limit) {
		List<RKCloudChatBaseMessage> msgs = new ArrayList<RKCloudChatBaseMessage>();
		// Ties on msg_time fall back to _id, so the later insert comes first.
		try (Cursor c = db.query("messages", null, selection, selectionArgs, null, null, "msg_time DESC, _id DESC", limit)) {
			while (c.moveToNext()) {
				String type = c.getString(c.getColumnIndexOrThrow("type"));
				RKCloudChatBaseMessage msg = "IMAGE".equals(type) ? new ImageMessage() : new RKCloudChatBaseMessage();
				msg.mType = type;
				msg.mMsgSerialNum = c.getString(c.getColumnIndexOrThrow("msg_serial"));
				msg.mChatId = c.getString(c.getColumnIndexOrThrow("chat_id"));
				msg.mChatType = c.getString(c.getColumnIndexOrThrow("chat_type"));
				msg.mSender = c.getString(c.getColumnIndexOrThrow("sender"));
				msg.mContent = c.getString(c.getColumnIndexOrThrow("content"));
				msg.mExtension = c.getString(c.getColumnIndexOrThrow("extension"));
				// Indexes into values(); a stored ordinal beyond the enum throws
				// ArrayIndexOutOfBoundsException.
				msg.mStatus = RKCloudChatBaseMessage.MSG_STATUS.values()[c.getInt(c.getColumnIndexOrThrow("status"))];
				msg.mTime = c.getLong(c.getColumnIndexOrThrow("msg_time"));
				msg.mSequence = c.getLong(c.getColumnIndexOrThrow("sequence"));
				msg.mFileId = c.getLong(c.getColumnIndexOrThrow("file_id"));
				msg.mThumbFileId = c.getLong(c.getColumnIndexOrThrow("thumb_file_id"));
				msg.mFileSize = c.getLong(c.getColumnIndexOrThrow("file_size"));
				msg.mFileName = c.getString(c.getColumnIndexOrThrow("file_name"));
				msg.mDuration = c.getInt(c.getColumnIndexOrThrow("duration"));
				msg.mImageWidth = c.getInt(c.getColumnIndexOrThrow("image_width"));
				msg.mImageHeight = c.getInt(c.getColumnIndexOrThrow("image_height"));
				msg.mThumbPath = c.getString(c.getColumnIndexOrThrow("thumb_path"));
				msgs.add(msg);
			}
		}
		return msgs;
	}

	int updateMessage(String msgSerialNum, ContentValues values) {
		return db.update("messages", values, "msg_serial = ?", args(msgSerialNum));
	}

	int updateMsgStatus(String msgSerialNum, RKCloudChatBaseMessage.MSG_STATUS status) {
		ContentValues values = new ContentValues();
		values.put("status", status.ordinal());
		return updateMessage(msgSerialNum, values);
	}

	/** 会话中未读和未撤回的消息改为已读 */
	int updateMsgsReadedInChat(String chatId) {
		ContentValues values = new ContentValues();
		values.put("status", RKCloudChatBaseMessage.MSG_STATUS.READED.ordinal());
		// A status below READED covers SEND_SENDED and RECEIVE_RECEIVED; READED and MESSAGE_REVOKE
		// rows are left alone.
		return db.update("messages", values, "chat_id = ? AND status < ?",
				args(chatId, RKCloudChatBaseMessage.MSG_STATUS.READED.ordinal()));
	}

	/** 未读数：他人发来、尚未读的消息 */
	void updateUnreadCount(String chatId) {
		// Counts only RECEIVE_RECEIVED rows from other senders. For example, three messages from
		// others, one of them READED, plus one own message in RECEIVE_RECEIVED give 2. If the chat
		// has no chats row, nothing is updated.
		db.execSQL("UPDATE chats SET unread_count = (SELECT COUNT(*) FROM messages WHERE chat_id = ? AND status = ? AND sender <> ?)"
				+ " WHERE chat_id = ?", new Object[] { chatId, RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_RECEIVED.ordinal(),
						String.valueOf(RKCloud.getUserName()), chatId });
	}

	/** @return 会话保存的序号，没有时为0 */
	long getConversationSequence(String conversationId) {
		try (Cursor c = db.query("conversation_sequences", new String[] { "sequence" }, "conversation_id = ?", args(conversationId), null, null, null)) {
			// Returns 0 when no row is stored.
			return c.moveToFirst() ? c.getLong(0) : 0;
		}
	}

	void saveConversationSequence(String conversationId, long sequence) {
		ContentValues values = new ContentValues();
		values.put("conversation_id", conversationId);
		values.put("sequence", sequence);
		// Replace overwrites any previous sequence for the conversation.
		db.insertWithOnConflict("conversation_sequences", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
