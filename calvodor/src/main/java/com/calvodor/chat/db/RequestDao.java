/*
 * Stores queued HTTP requests as rows of the rkcloud_chat_http table, using the SQLiteDatabase the
 * caller passes in and keeps open. insert turns a Request into columns and returns the new row id.
 * delete and increaseRetryCount find that row by _id, so callers keep the id that insert returned.
 */
package com.calvodor.chat.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calvodor.sdkbase.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 聊天http请求缓存表rkcloud_chat_http的读写
 */
public final class RequestDao {
	private final SQLiteDatabase database;

	public RequestDao(SQLiteDatabase database) {
		this.database = database;
	}

	/** 保存请求，参数存为[{"key":..,"value":..}]；返回行id */
	public long insert(Request request) {
		// Each params entry becomes one object, e.g. {dest=bob} gives
		// [{"key":"dest","value":"bob"}]; null params store "[]".
		JSONArray parameter = new JSONArray();
		if (null != request.params) {
			for (Map.Entry<String, String> param : request.params.entrySet()) {
				try {
					parameter.put(new JSONObject().put("key", param.getKey()).put("value", param.getValue()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		ContentValues values = new ContentValues();
		values.put("create_time", System.currentTimeMillis());
		// The retry counter starts at 0 and is raised only through increaseRetryCount.
		values.put("request_count", 0);
		values.put("url", request.url);
		values.put("type", request.type);
		// method and requestType are stored by enum name, so both must be non-null or name()
		// throws.
		values.put("method", request.method.name());
		values.put("request_type", request.requestType.name());
		values.put("request_id", request.requesterId);
		values.put("parameter", parameter.toString());
		// SQLiteDatabase.insert returns -1 rather than throwing when the row cannot be inserted.
		return database.insert("rkcloud_chat_http", null, values);
	}

	/** @return 删除的行数 */
	public int delete(long id) {
		return database.delete("rkcloud_chat_http", "_id = ?", new String[] { String.valueOf(id) });
	}

	/** 重试次数加一；返回更新的行数 */
	public int increaseRetryCount(long id) {
		// The increment is done in SQL, so the count is read and written in one statement rather
		// than read into Java and written back.
		SQLiteStatement statement = database.compileStatement("UPDATE rkcloud_chat_http SET request_count = request_count + 1 WHERE _id = ?");
		statement.bindLong(1, id);
		// Returns 0 when no row has that id.
		return statement.executeUpdateDelete();
	}
}
