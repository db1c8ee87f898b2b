/*
 * Holds what RKCloudHttpKit.execute produced: the request's type echoed back, a code, and a reply
 * body that is set only for a TEXT request answered with HTTP 200 and a parsable "ret".
 */
package com.calvodor.sdkbase;

/**
 * HTTP请求结果：服务器返回的ret，或本地网络错误码（1：无法连接，2：传输失败）
 */
public class Result {
	private final int type;
	private final int resultCode;
	private final String jsonResult;
	/** 请求附带的数据 */
	public Object obj;

	public Result(int type, int resultCode, String jsonResult) {
		this.type = type;
		this.resultCode = resultCode;
		this.jsonResult = jsonResult;
	}

	public int getType() {
		return type;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getJsonResult() {
		return jsonResult;
	}
}
