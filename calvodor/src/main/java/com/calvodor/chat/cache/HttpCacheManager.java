/*
 * Persists outgoing chat HTTP requests in a SQLite table and sends them one at a time, oldest
 * first, from a single background thread. Callers hand a Request to enqueueRequest, which writes
 * it through RequestDao on the caller's thread and then wakes the sender. The sender reloads the
 * oldest row, calls RKCloud.directChatRequest, and then deletes the row, retries it or waits,
 * depending on the result code. start must run before enqueueRequest, because a request given
 * while no thread exists is only logged and dropped.
 */
package com.calvodor.chat.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calvodor.chat.db.RequestDao;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 聊天http请求缓存：请求先存入数据库，再由后台线程依次发送
public final class HttpCacheManager {

	private String logTag = getClass().getSimpleName();
	/**
	 * Current sender thread. start replaces it, stop clears it, and enqueueRequest reads it; all
	 * three hold this object's lock.
	 */
	private HttpCacheSendThread sendThread;
	
    /**
     * Interrupting the previous thread first makes its loop end after its current step, so only
     * the new thread keeps polling the table.
     */
    public synchronized void start(SQLiteDatabase cacheDB) {
        if(sendThread != null) {
            sendThread.interrupt();
        }
        sendThread = new HttpCacheSendThread(cacheDB);
        sendThread.setName("HttpCacheSend");
        sendThread.start();
    }
	
	public synchronized void enqueueRequest(Request request) {
		if(sendThread != null) {
			sendThread.insertRequest(request);
		} else {
			RKCloudLog.w(logTag, "sendRequest but sendThread was null.");
		}
	}
	
	/**
	 * After this, enqueueRequest drops requests until start runs again.
	 */
	public synchronized void stop() {
	    if(sendThread != null) {
	        sendThread.interrupt();
	        sendThread = null;
	    }
	}

    /**
     * Loop thread that owns all reads from the table. loadNextRequest writes requestId and
     * retryCount and run reads them, both on this thread only. requestInserted is shared with
     * callers of insertRequest under this thread's monitor.
     */
    private final class HttpCacheSendThread extends Thread {

        /**
         * Loop condition. It is set true before the thread starts and false by interrupt, so run
         * exits at its next check.
         */
        private AtomicBoolean running = new AtomicBoolean(false);

        private final SQLiteDatabase database;
        private final RequestDao requestDao;
        
        private long requestId;
        private int retryCount;
        /** Set by insertRequest until the next waitFor, so that a wake-up given before the wait is not lost. */
        private boolean requestInserted;
        
        public HttpCacheSendThread(SQLiteDatabase database) {
            super();
            this.database = database;
            this.requestDao = new RequestDao(database);
        }
        
        /**
         * Setting running before super.start guarantees that run sees true on its first check.
         */
        @Override
        public synchronized void start() {
            running.set(true);
            super.start();
        }
        
        /**
         * Each pass handles the oldest stored row. Code 0 deletes it, and 9997 retries after 100
         * ms. Codes 1 and 2, or a null result, retry after 5 s without counting, and any other
         * code raises the stored count and waits 5 s. Example: if each counted failure adds one, a
         * row starting at 0 is sent six times (counts 0 to 5) and is deleted unsent on the pass
         * that reads 6.
         */
        @Override
        public void run() {
            super.run();
            
                while (running.get()) {
                Request request = loadNextRequest();
                if(request != null) {
                	
                	RKCloudLog.d(logTag, "retry cnt = " + retryCount + ", maxRetryCnt = " + 5);
                	// The limit of 5 appears both here and in the log text above, so change them
                	// together.
                	if(retryCount > 5) {
                		int deletedRows = requestDao.delete(requestId);
                		RKCloudLog.w(logTag, "retry cnt timeout ,so delete  req delId = "+deletedRows);
                		continue;
                	}
                	
					Result result = RKCloud.directChatRequest(request);
                	// The row is removed only after success, so a request whose send never
                	// succeeded stays in the table and is loaded again by a later start on the
                	// same database.
                	if (result != null && result.getResultCode() == 0) { // 成功处理
                		
                		int deletedRows =  requestDao.delete(requestId);
                		RKCloudLog.d(logTag, "delete a req delId = "+deletedRows);
                		continue;
                		
                		
					} else if (result != null && result.getResultCode() == 9997) { // 服务器繁忙等，稍微等待下
						RKCloudLog.d(logTag, "server was busy, so wait 100 ms.");
						waitFor(100);
						continue;

					} else if (result != null && result.getResultCode() != 1 && result.getResultCode() != 2) {
						// 其它失败原因，加重试次数
						int updatedRows = requestDao.increaseRetryCount(requestId);
						RKCloudLog.w(logTag, "not network error code so add retry count,, request errorCode = " + result.getResultCode()+", increateId = "+updatedRows);
						waitFor(5 * 1000);
						continue;

					} else { // 本地网络错误或无结果，等待5秒
						RKCloudLog.w(logTag, "request errorCode = " + (result != null ? String.valueOf(result.getResultCode()) : "null"));
						waitFor(5 * 1000);
						continue;
					}
				}
				
				// Reached when the table is empty or the row could not be parsed. insertRequest
				// cuts this 30 s wait short.
				RKCloudLog.d(logTag, "no request so wait 30000 ms.");
				waitFor(30000);
			}
		}

        /**
         * Waits up to time ms unless a request was inserted since the last wait, then clears the
         * flag. An interrupt ends the wait early and leaves the flag as it was.
         */
        private void waitFor(long time) {
            synchronized (this) {
                try {
                    if (!requestInserted) {
                        wait(time);
                    }
                    requestInserted = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * Runs on the caller's thread. The row is written before the flag is set and notify is
         * called, so when the sender wakes, the row is already in the table.
         */
        final void insertRequest(Request request) {
        	long id = requestDao.insert(request);
        	RKCloudLog.d(logTag, "insert new req id = "+id);
        	
            synchronized (this) {
                requestInserted = true;
                notify();
            }
        }
        
        /**
         * Clearing running before interrupting makes the loop stop wherever the interrupt lands:
         * inside wait, where it is caught and printed, or elsewhere.
         */
        @Override
        public void interrupt() {
            running.set(false);
            super.interrupt();
        }
        
        /**
         * Reads the single oldest row, ordered by create_time then _id, and rebuilds a Request
         * against the current API host. It also records the row's id and retry count in fields for
         * run. The parameter column holds a JSON array of key/value objects; for example
         * [{"key":"a","value":"1"}] yields params {a=1}. An empty table or a JSONException gives
         * null, and the cursor is closed in every path.
         */
        private Request loadNextRequest() {
        	
        	Cursor cursor = database.query("rkcloud_chat_http", null, null, null, null, null, "create_time ASC, _id ASC", "1");
        	if(cursor != null) {
        		try {
        			if(cursor.moveToFirst()) {
        				requestId = cursor.getLong(cursor.getColumnIndex("_id"));
        				
        				retryCount = cursor.getInt(cursor.getColumnIndex("request_count"));
        				String url = cursor.getString(cursor.getColumnIndex("url"));
        				int reqType = cursor.getInt(cursor.getColumnIndex("type"));
        				Request request = new Request(reqType, RKCloud.getAPIHost(), url);
        				
        				// 请求方法
        				String method = cursor.getString(cursor.getColumnIndex("method"));
        				// The method and request_type columns hold enum constant names, which
        				// valueOf turns back into values.
        				request.method = Request.Method.valueOf(method);
        				
        				// 加入参数
        				request.params = new HashMap<String, String>();
        				
        				// 请求回调的类型参数
        				String requestType = cursor.getString(cursor.getColumnIndex("request_type"));
        				request.requestType = Request.RequestType.valueOf(requestType);
        				request.requesterId = cursor.getString(cursor.getColumnIndex("request_id"));
        				
        				String parameter = cursor.getString(cursor.getColumnIndex("parameter"));
        				
        				if (!TextUtils.isEmpty(parameter)) {
							JSONArray jsonArray = new JSONArray(parameter);
							int length = jsonArray.length();
							for (int i = 0; i < length; i++) {
								JSONObject json = jsonArray.getJSONObject(i);
								request.params.put(json.getString("key"), json.getString("value"));
							}
						}
        				return request;
        			} else {
        				return null;
        			}
        		} catch (JSONException e) {
					e.printStackTrace();
				} finally {
        			cursor.close();
        		}
	            
	        }
	
	        return null;
        }
    }
}
