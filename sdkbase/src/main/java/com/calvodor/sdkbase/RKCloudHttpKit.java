/*
 * Sends form-encoded HTTP requests for the SDK and turns each reply into a Result. Login and
 * session login go to the root host read from RKCloud, while getMessage uses the API host set
 * through setApiHost. The asynchronous methods queue work through submit on one lazily started
 * worker thread. execute runs a request synchronously, adds the stored session and maps the
 * outcome to a code. Login results go to BaseHttpManager with the credentials attached, fetched
 * messages go to MessageBuffer, and other results go to the request's own callback.
 */
package com.calvodor.sdkbase;

import android.text.TextUtils;

import org.apache.http.HttpHost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP请求工具：登录请求发往根服务器，其它请求发往登录返回的API服务器。
 * 本地网络错误的结果码：1表示无法连接，2表示传输失败
 */
public final class RKCloudHttpKit {
	private static RKCloudHttpKit instance;

	/**
	 * Written by setApiHost and close on the caller's thread and read when later requests are
	 * built, hence volatile.
	 */
	private volatile HttpHost apiHost;
	/** 异步请求依次在此线程执行 */
	private ExecutorService executor;

	private RKCloudHttpKit() {
	}

	public static synchronized RKCloudHttpKit getInstance() {
		if (null == instance) {
			instance = new RKCloudHttpKit();
		}
		return instance;
	}

	/** @param api 形如host:port */
	public void setApiHost(String api) {
		// HttpHost.create parses "host:port". An empty or null value leaves no API host, and a
		// request built then returns code 1 without connecting.
		apiHost = TextUtils.isEmpty(api) ? null : HttpHost.create(api);
	}

	public HttpHost getApiHost() {
		return apiHost;
	}

	/** 用户名密码登录，结果类型为LOGIN */
	void login(String sdkKey, String userName, String pwd, String osName, String osType, String osInfo,
			String sdkVer, String manufacturer, String deviceModel, String types) {
		loginRequest(RequestType.LOGIN, "/3.0/login.do", loginParams(sdkKey, userName, pwd, osName, osType, osInfo,
				sdkVer, manufacturer, deviceModel, types));
	}

	/** 使用保存的session登录，结果类型为PROFILE */
	void loginWithSession(String session, String sdkKey, String userName, String pwd, String osName, String osType,
			String osInfo, String sdkVer, String manufacturer, String deviceModel, String types) {
		HashMap<String, String> params = loginParams(sdkKey, userName, pwd, osName, osType, osInfo, sdkVer,
				manufacturer, deviceModel, types);
		// execute copies the request's own params after the stored session, so this "ss" overrides
		// whatever session RKCloud holds.
		params.put("ss", session);
		loginRequest(RequestType.PROFILE, "/3.0/loginWithSession.do", params);
	}

	private static HashMap<String, String> loginParams(String sdkKey, String userName, String pwd, String osName,
			String osType, String osInfo, String sdkVer, String manufacturer, String deviceModel, String types) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", sdkKey);
		params.put("name", userName);
		params.put("pwd", pwd);
		params.put("package", osName);
		params.put("os", osType);
		params.put("osver", osInfo);
		params.put("sdkver", sdkVer);
		params.put("manufacturer", manufacturer);
		params.put("model", deviceModel);
		params.put("types", types);
		return params;
	}

	private void loginRequest(int type, String url, final HashMap<String, String> params) {
		// An empty RKCloud.rootHost gives a null host, which execute answers with code 1.
		final HttpHost root = TextUtils.isEmpty(RKCloud.rootHost) ? null : new HttpHost(RKCloud.rootHost, RKCloud.rootPort);
		final Request request = new Request(type, root, url);
		request.params = params;
		submit(new Runnable() {
			public void run() {
				Result result = execute(request);
				HashMap<String, String> requestData = new HashMap<String, String>();
				requestData.put("userName", params.get("name"));
				requestData.put("pwd", params.get("pwd"));
				// Set on every login result, failures included, so BaseHttpManager always gets the
				// user name and password that were sent.
				result.obj = requestData;
				BaseHttpManager.getInstance().onThreadResponse(result);
			}
		});
	}

	/** 拉取服务器上等待的消息，交给MessageBuffer分发 */
	void getMessage() {
		// The host is taken now, so a setApiHost or close made after this call does not change the
		// queued request.
		final Request request = new Request(RequestType.GET_MSG, apiHost, "/3.0/getMsg.do");
		submit(new Runnable() {
			public void run() {
				Result result = execute(request);
				// A failed fetch is only logged; no callback hears about it.
				if (0 != result.getResultCode()) {
					RKCloudLog.w(RKCloud.TAG, "getMessage--failed, code=" + result.getResultCode());
					return;
				}
				try {
					// A reply without "msgs", or with an empty array, dispatches nothing. Each
					// element is passed on as its JSON text, e.g. {"type":"MMS","id":"m0"}.
					JSONArray msgs = new JSONObject(result.getJsonResult()).optJSONArray("msgs");
					if (null != msgs && msgs.length() > 0) {
						String[] texts = new String[msgs.length()];
						for (int i = 0; i < texts.length; i++) {
							texts[i] = msgs.get(i).toString();
						}
						MessageBuffer.add(texts);
					}
				} catch (JSONException e) {
					RKCloudLog.e(RKCloud.TAG, "getMessage--parse error, info=" + e.getMessage());
				}
			}
		});
	}

	/** 异步执行请求，结果交给request.mHttpCallback */
	void request(final Request request) {
		submit(new Runnable() {
			public void run() {
				Result result = execute(request);
				// Without a callback the result is dropped.
				if (null != request.mHttpCallback) {
					request.mHttpCallback.onThreadResponse(result);
				}
			}
		});
	}

	/**
	 * One single-thread executor runs all queued requests one at a time in submission order, so a
	 * login finishes before a getMessage queued after it.
	 */
	private synchronized void submit(Runnable task) {
		if (null == executor) {
			executor = Executors.newSingleThreadExecutor();
		}
		executor.execute(task);
	}

	/** 同步执行请求；已登录时带上session参数ss */
	Result execute(Request request) {
		// No host gives code 1, the same code as a refused connection.
		if (null == request.host) {
			return new Result(request.type, 1, null);
		}
		HashMap<String, String> params = new HashMap<String, String>();
		String session = RKCloud.getSession();
		if (!TextUtils.isEmpty(session)) {
			params.put("ss", session);
		}
		if (null != request.params) {
			params.putAll(request.params);
		}
		HttpURLConnection conn = null;
		try {
			StringBuilder query = new StringBuilder();
			// HashMap order means parameter order is not fixed. A null value is sent as the text
			// "null".
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			String address = request.host.toURI() + request.url;
			boolean get = Request.Method.GET == request.method;
			conn = (HttpURLConnection) new URL(get ? address + "?" + query : address).openConnection();
			// Exceeding either timeout surfaces as an IOException and so as code 2.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (!get) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(query.toString().getBytes("UTF-8"));
				}
			}
			int httpCode = conn.getResponseCode();
			// Any status other than 200 becomes the result code itself, e.g. 404, with no body.
			if (HttpURLConnection.HTTP_OK != httpCode) {
				return new Result(request.type, httpCode, null);
			}
			try (InputStream in = conn.getInputStream();
					OutputStream out = Request.RequestType.FILE == request.requestType
							? new FileOutputStream(request.filePath) : new ByteArrayOutputStream()) {
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the stream, which ends the copy.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				if (Request.RequestType.FILE == request.requestType) {
					// A saved file counts as success with code 0, whatever its content.
					return new Result(request.type, 0, null);
				}
				String body = ((ByteArrayOutputStream) out).toString("UTF-8");
				// The code is the body's "ret", e.g. {"ret":0} gives 0 with the body kept. A body
				// that is not JSON, or lacks "ret", throws JSONException and becomes code 2.
				return new Result(request.type, new JSONObject(body).getInt("ret"), body);
			}
		} catch (ConnectException | UnknownHostException e) {
			return new Result(request.type, 1, null);
		} catch (IOException | JSONException e) {
			RKCloudLog.w(RKCloud.TAG, "http request " + request.url + " failed, info=" + e.getMessage());
			return new Result(request.type, 2, null);
		} finally {
			if (null != conn) {
				conn.disconnect();
			}
		}
	}

	/** 退出登录时清除API服务器，停止异步请求线程 */
	void close() {
		// Cleared first, so getMessage calls made after close build requests with no host and get
		// code 1.
		apiHost = null;
		synchronized (this) {
			if (null != executor) {
				// shutdown still runs tasks already queued but accepts no new ones. Nulling the
				// field lets the next submit start a fresh thread.
				executor.shutdown();
				executor = null;
			}
		}
	}
}
