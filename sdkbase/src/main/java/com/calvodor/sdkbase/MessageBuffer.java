/*
 * Queues received message texts and hands them in batches to each registered message callback on
 * one background thread, visiting the callbacks in ascending key order. add appends to the list
 * under the class lock and schedules a dispatch. dispatch drains the whole pending list, so a
 * later task can find it empty and return.
 */
package com.calvodor.sdkbase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 收到的消息缓冲：在分发线程中按业务类型顺序（0基础，再聊天、音视频）交给各消息监听器，
 * 每个监听器自行挑选其类型的消息
 */
final class MessageBuffer {
	private static final ArrayList<String> pending = new ArrayList<String>();
	private static ExecutorService dispatcher;

	/** 启动分发线程（已启动时不做处理） */
	static synchronized void init() {
		if (null == dispatcher) {
			dispatcher = Executors.newSingleThreadExecutor();
		}
	}

	/** 加入一批消息，随后一起分发 */
	static synchronized void add(String... messages) {
		init();
		Collections.addAll(pending, messages);
		dispatcher.execute(MessageBuffer::dispatch);
	}

	private static void dispatch() {
		final ArrayList<String> batch;
		synchronized (MessageBuffer.class) {
			if (pending.isEmpty()) {
				return;
			}
			batch = new ArrayList<String>(pending);
			pending.clear();
		}
		for (RKCloud.MessageCallBack callBack : new TreeMap<Integer, RKCloud.MessageCallBack>(RKCloud.getMessageCallBacks()).values()) {
			// A callback that throws is logged and skipped, so the callbacks after it still get
			// the batch.
			try {
				callBack.onMessageReceive(batch);
			} catch (RuntimeException e) {
				RKCloudLog.e(RKCloud.TAG, "MessageBuffer--dispatch error, info=" + e);
			}
		}
	}
}
