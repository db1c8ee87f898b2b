/*
 * Builds chat messages from incoming single and group payloads, keeps the per-user ChatStore and
 * forwards changes to the App listeners. init must succeed first. It opens the store, registers a
 * MessageReceiver that shares this engine and store, and starts the HTTP cache on the same
 * database. Most package methods rely on store being set. Group info sync runs on the calling
 * thread, while thumbnail downloads queue on one background thread and are tracked in thumbTasks.
 */
package com.calvodor.chat.cache;

import android.content.ContentValues;
import android.text.TextUtils;

import com.calvodor.chat.ImageMessage;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.message.GroupMessage;
import com.calvodor.chat.message.MmsMessage;
import com.calvodor.chat.util.ChatUtil;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.Tools;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * 聊天引擎：SDK登录后打开当前用户的聊天存储，接收聊天消息并通知App
 */
public final class ChatEngine {
	/** 聊天的业务类型 */
	public static final int CHAT_TYPE = 1;
	/** 聊天的http请求类型 */
	static final int REQUEST_GROUP_INFO = 102;
	static final int REQUEST_DOWNLOAD = 103;

	/** 消息监听器 */
	public interface MessageListener {
		void onReceivedMsg(RKCloudChatBaseChat chat, RKCloudChatBaseMessage msg);

		void onReceivedMsgs(Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> chatMsgs);

		void onMsgHasChanged(String msgSerialNum);
	}

	/** 群组监听器 */
	public interface GroupListener {
		void onGroupInfoChanged(String groupId);

		/** @param changeType 1：名称，2：备注，3：群主，4：成员 */
		void onGroupInfoChanged(String groupId, int changeType);

		void onGroupUsersChanged(String groupId);

		/** @param reason 2：被移出，3：群解散 */
		void onGroupRemoved(String groupId, int reason);
	}

	/** 本批消息处理后需要同步信息的群组 */
	static final List<String> groupsToSync = new ArrayList<String>();

	private static ChatEngine instance;

	MessageListener messageListener;
	GroupListener groupListener;
	/** 下载中的缩略图，以消息id为键 */
	final Map<String, Future<?>> thumbTasks = new ConcurrentHashMap<String, Future<?>>();

	/** 聊天请求的缓存，在聊天数据库中依次发送 */
	public final HttpCacheManager httpCacheManager = new HttpCacheManager();
	/**
	 * A single thread, so downloads run one at a time in the order they were requested.
	 */
	private final ExecutorService downloads = Executors.newSingleThreadExecutor();
	ChatStore store;
	private volatile boolean initialized;

	public static synchronized ChatEngine getInstance() {
		if (null == instance) {
			instance = new ChatEngine();
		}
		return instance;
	}

	public void setMessageListener(MessageListener listener) {
		messageListener = listener;
	}

	public void setGroupListener(GroupListener listener) {
		groupListener = listener;
	}

	/**
	 * 在RKCloud登录成功后启动：打开当前用户的存储，注册聊天消息接收，启动http请求缓存
	 * 
	 * @return SDK未登录时返回false
	 */
	public synchronized boolean init() {
		if (!RKCloud.isSDKInitSuccess()) {
			return false;
		}
		// The store is named after the current user, so a later init after a different login opens
		// that user's database.
		store = new ChatStore(RKCloud.getContext(), RKCloud.getUserName());
		RKCloud.setMessageCallBack(CHAT_TYPE, new MessageReceiver(this, store));
		// Started after the receiver is registered, on the store's own database, which also holds
		// the rkcloud_chat_http table.
		httpCacheManager.start(store.getDatabase());
		initialized = true;
		return true;
	}

	/** 停止聊天：不再处理收到的聊天消息，停止http请求缓存的发送 */
	public synchronized void unInit() {
		// Cleared first so isInitialized reports false while the cache stops. The store and the
		// message callback are left as they are.
		initialized = false;
		httpCacheManager.stop();
	}

	public boolean isInitialized() {
		return initialized;
	}

	static RKCloudChatBaseMessage createMmsMessage(MmsMessage mms) {
		RKCloudChatBaseMessage msg = createMessage(mms.msgType, mms.msgId, mms.sender, mms.time);
		if (null != msg) {
			msg.mChatType = "SINGLE";
			msg.mChatId = mms.conversationId;
			setContent(msg, mms.content, mms.extension, mms.fileId, mms.thumbFileId, mms.fileSize, mms.fileName, mms.duration,
					mms.width, mms.height);
		}
		return msg;
	}

	static RKCloudChatBaseMessage createGroupMessage(GroupMessage gmg) {
		RKCloudChatBaseMessage msg = createMessage(gmg.msgType, gmg.msgId, gmg.sender, gmg.time);
		if (null != msg) {
			msg.mChatType = "GROUP";
			msg.mChatId = gmg.groupId;
			setContent(msg, gmg.content, gmg.extension, gmg.fileId, gmg.thumbFileId, gmg.fileSize, gmg.fileName, gmg.duration,
					gmg.width, gmg.height);
		}
		return msg;
	}

	/** 无消息id时返回null；自己发出的消息为已发送，其它为已接收 */
	private static RKCloudChatBaseMessage createMessage(String type, String msgId, String sender, long time) {
		// An empty or null id gives null, so callers must check before using the message.
		if (TextUtils.isEmpty(msgId)) {
			return null;
		}
		RKCloudChatBaseMessage msg = "IMAGE".equals(type) ? new ImageMessage() : new RKCloudChatBaseMessage();
		msg.mType = type;
		msg.mMsgSerialNum = msgId;
		msg.mSender = sender;
		msg.mTime = time;
		// The comparison ignores case: a message from "User1" while logged in as "user1" counts as
		// sent.
		msg.mStatus = sender.equalsIgnoreCase(RKCloud.getUserName()) ? RKCloudChatBaseMessage.MSG_STATUS.SEND_SENDED
				: RKCloudChatBaseMessage.MSG_STATUS.RECEIVE_RECEIVED;
		return msg;
	}

	private static void setContent(RKCloudChatBaseMessage msg, String content, String extension, long fileId, long thumbFileId,
			long fileSize, String fileName, int duration, int width, int height) {
		msg.mContent = content;
		msg.mExtension = extension;
		msg.mFileId = fileId;
		msg.mThumbFileId = thumbFileId;
		msg.mFileSize = fileSize;
		msg.mFileName = fileName;
		msg.mDuration = duration;
		msg.mImageWidth = width;
		msg.mImageHeight = height;
	}

	/** 加群通知消息；没有加入的成员时返回null */
	RKCloudChatBaseMessage createJoinMessage(String groupId, String operator, String[] users, long time) {
		// The users are joined with commas into the content, e.g. {a, b} becomes "a,b".
		return users.length == 0 ? null : createNotice("GROUP_JOIN", groupId, operator, Tools.join(users, ","), time);
	}

	/** 退群通知消息；没有退出的成员时返回null */
	RKCloudChatBaseMessage createLeaveMessage(String groupId, String userName, long time) {
		// The leaving user is both the sender and the content.
		return TextUtils.isEmpty(userName) ? null : createNotice("GROUP_LEAVE", groupId, userName, userName, time);
	}

	/** 群通知的id由其内容生成，重复收到的通知只保存一次 */
	private static RKCloudChatBaseMessage createNotice(String type, String groupId, String sender, String content, long time) {
		// Example: GROUP_JOIN in group g1 at time 1000 with content "a,b" gets the id
		// GROUP_JOIN_g1_1000_a,b. A redelivered notice yields the same id, which the UNIQUE
		// msg_serial column rejects. The id is never empty, so msg isn't null here.
		RKCloudChatBaseMessage msg = createMessage(type, type + "_" + groupId + "_" + time + "_" + content, sender, time);
		msg.mChatType = "GROUP";
		msg.mChatId = groupId;
		msg.mContent = content;
		return msg;
	}

	/** 更新消息状态，notify为true时通知App消息有变化 */
	void updateMsgStatus(String msgSerialNum, RKCloudChatBaseMessage.MSG_STATUS status, boolean notify) {
		store.updateMsgStatus(msgSerialNum, status);
		if (notify && null != messageListener) {
			messageListener.onMsgHasChanged(msgSerialNum);
		}
	}

	void updateMsgsReadedInChat(String chatId) {
		store.updateMsgsReadedInChat(chatId);
		// The recount must follow the status change, or unread_count would keep the old value.
		notifyChatChanged(chatId);
	}

	/** 会话的消息有变化：重新计算未读数 */
	void notifyChatChanged(String chatId) {
		// Only the stored count changes; no listener is told.
		store.updateUnreadCount(chatId);
	}

	/** 向服务器获取群组信息并保存，然后通知群组监听器 */
	void syncGroupInfo(String groupId) {
		Request request = new Request(REQUEST_GROUP_INFO, RKCloud.getAPIHost(), "/3.0/getGroupInfo.do");
		request.params = new HashMap<String, String>();
		request.params.put("gid", groupId);
		// Blocks the calling thread until the server answers.
		Result result = RKCloud.directChatRequest(request);
		// Any nonzero code ends the sync here, without saving or notifying.
		if (0 != result.getResultCode()) {
			RKCloudLog.w("ChatEngine", "syncGroupInfo--failed, groupId=" + groupId + ", code=" + result.getResultCode());
			return;
		}
		try {
			JSONObject json = new JSONObject(result.getJsonResult());
			// Name, owner, remark and members replace the stored ones in one transaction, stamped
			// with the current time as the last sync.
			store.saveGroupInfo(groupId, json.optString("name"), json.optString("owner"), json.optString("remark"),
					ChatUtil.parseUsers(json.optString("users")), System.currentTimeMillis());
		} catch (JSONException e) {
			RKCloudLog.w("ChatEngine", "syncGroupInfo--parse error, info=" + e.getMessage());
			return;
		}
		if (null != groupListener) {
			groupListener.onGroupInfoChanged(groupId);
		}
	}

	/**
	 * 下载图片或视频消息的缩略图到应用存储并记录其路径
	 * 
	 * @param notify 为true时下载成功后通知App消息有变化
	 * @param callback 下载结束后的回调，可为null
	 */
	void downloadThumb(final RKCloudChatBaseMessage msg, final boolean notify, final HttpCallback callback) {
		final String msgSerialNum = msg.mMsgSerialNum;
		File dir = new File(RKCloud.getContext().getFilesDir(), "rkcloud_chat_thumbs");
		dir.mkdirs();
		final Request request = new Request(REQUEST_DOWNLOAD, RKCloud.getAPIHost(), "/3.0/download.do");
		request.method = Request.Method.GET;
		request.requestType = Request.RequestType.FILE;
		// The file is named by the message serial, so a second download for the same message
		// writes the same file.
		request.filePath = new File(dir, msgSerialNum).getAbsolutePath();
		request.params = new HashMap<String, String>();
		// VIDEO messages use their thumbnail file id and other types their file id, each sent with
		// thumb=1.
		request.params.put("fid", String.valueOf("VIDEO".equals(msg.mType) ? msg.mThumbFileId : msg.mFileId));
		request.params.put("thumb", "1");
		FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
			public void run() {
				Result result = RKCloud.directChatRequest(request);
				if (0 == result.getResultCode()) {
					ContentValues values = new ContentValues();
					values.put("thumb_path", request.filePath);
					store.updateMessage(msgSerialNum, values);
					// The caller's message object gets the path too, so it matches the stored row
					// without a reload.
					msg.mThumbPath = request.filePath;
					if (notify && null != messageListener) {
						messageListener.onMsgHasChanged(msgSerialNum);
					}
				}
				// The entry is removed on both outcomes before the callback runs, so the callback
				// never sees it as pending.
				thumbTasks.remove(msgSerialNum);
				if (null != callback) {
					callback.onThreadResponse(result);
				}
			}
		}, null);
		// Put before execute, so the removal in run can never come before it.
		thumbTasks.put(msgSerialNum, task);
		downloads.execute(task);
	}
}
