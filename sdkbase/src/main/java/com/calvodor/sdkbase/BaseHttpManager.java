/*
 * Connects the HTTP layer and message delivery to the app. HTTP results arrive in onThreadResponse
 * and go to the single CallBack that RKCloud installs. Raw message batches for type 0 arrive in
 * onMessageReceive, are parsed and filtered down to PPM messages, and are then passed to the
 * user-defined message callback, either one at a time or as a JSON array.
 */
package com.calvodor.sdkbase;

import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BaseHttpManager implements HttpCallback, RKCloud.MessageCallBack {
	private static final String TAG = BaseHttpManager.class.getSimpleName();
	/**
	 * Created lazily on first use and shared by both RKCloud registration calls, so the HTTP
	 * callback and the user message callback live on the same object.
	 */
	private static BaseHttpManager instance;
	
	private CallBack callBack;
	private RKCloudReceivedUserDefinedMsgCallBack userMsgCallBack;

	public interface CallBack {
		public void doCallBack(Result r);
	}

	private BaseHttpManager() {
	}

	public static BaseHttpManager getInstance() {
		if (null == instance) {
			instance = new BaseHttpManager();
		}

		return instance;
	}

	public final void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}
	
	public final void setUserMsgCallBack(RKCloudReceivedUserDefinedMsgCallBack callBack) {
		this.userMsgCallBack = callBack;
		
		// Registers this object as the handler for message type 0, so onMessageReceive receives
		// batches only once a user callback has been set.
		RKCloud.setMessageCallBack(0, this);
	}

	@Override
	public void onThreadProgress(Progress progress) {
		
	}

	@Override
	public void onThreadResponse(Result r) {
		// Assumes setCallBack ran first; RKCloud.init sets it just before it sends the login
		// request.
		callBack.doCallBack(r);
	}

	@Override
	public void onMessageReceive(ArrayList<String> messages) {
		if (null != messages && messages.size() > 0) {
			// 拷贝一份
			ArrayList<String> copyMsgs = new ArrayList<String>();
			copyMsgs.addAll(messages);
			processReceivedMsgs(copyMsgs);
		}
	}

	/**
	 * Synchronized so that concurrent batches are processed one after another; entries that
	 * RawMessage.parse rejects are skipped.
	 */
	private synchronized void processReceivedMsgs(final List<String> msgs) {
		if (msgs.size() == 0)
			return;

		RKCloudLog.d(TAG, "processReceivedMsgs()--start");
		List<PpmMessage> ppmMsgs = new ArrayList<PpmMessage>(msgs.size());

		// 1.解析消息，挑出PPM消息
		for (String strMsg : msgs) {
			RawMessage msg = RawMessage.parse(strMsg);
			if (null == msg) {
				// 解析失败，跳过
				continue;
			}

			if ("PPM".equals(msg.getType())) {
				ppmMsgs.add((PpmMessage) msg);
			}
		}

		// 2.回调PPM消息
		if (ppmMsgs.size() > 0) {
			// Example: three PPM messages become one string such as
			// [{"sender":..,"content":..,"time":..},...] in a single onReceivedUserDefinedMsgs
			// call; a message whose JSON object cannot be built is logged and left out of the
			// array.
			if (1  == ppmMsgs.size()) {
				// 回调单条PPM消息
				final PpmMessage msg = ppmMsgs.get(0);
				if (null != userMsgCallBack) {
					userMsgCallBack.onReceivedUserDefinedMsg(msg.sender, msg.content, msg.time);
				}
			} else {
				// 使用JSONArray批量传给客户
				final JSONArray jsonArray = new JSONArray();
				for (PpmMessage m : ppmMsgs) {
					try {
						final JSONObject jsonObject = new JSONObject();
						jsonObject.put("sender", m.sender);
						jsonObject.put("content", m.content);
						jsonObject.put("time", m.time);
						jsonArray.put(jsonObject);

					} catch (JSONException e) {
						RKCloudLog.e(TAG, "processReceivedMsgs()--create json array error, info=" + e.getMessage());
					}
				}
				if (null != userMsgCallBack) {
					userMsgCallBack.onReceivedUserDefinedMsgs(jsonArray.toString());
				}
			}
		}
	}
}
