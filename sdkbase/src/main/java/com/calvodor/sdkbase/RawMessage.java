/*
 * Parses one received message text by its "type" field, building a PpmMessage with sender, content
 * and time when the type is PPM.
 */
package com.calvodor.sdkbase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收到的原始消息，按type字段区分
 */
class RawMessage {
	private String type;

	String getType() {
		return type;
	}

	/** @return 解析得到的消息，无法解析时返回null */
	static RawMessage parse(String text) {
		try {
			final JSONObject json = new JSONObject(text);
			final RawMessage msg;
			// Text that is not JSON or lacks "type" throws JSONException and yields null. Missing
			// PPM fields become "" and 0.
			if ("PPM".equals(json.getString("type"))) {
				final PpmMessage ppm = new PpmMessage();
				ppm.sender = json.optString("srcname");
				ppm.content = json.optString("content");
				ppm.time = json.optLong("time");
				msg = ppm;
			} else {
				msg = new RawMessage();
			}
			msg.type = json.getString("type");
			return msg;
		} catch (JSONException e) {
			return null;
		}
	}
}
