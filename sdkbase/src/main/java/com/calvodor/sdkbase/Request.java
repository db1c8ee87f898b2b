/*
 * Describes one HTTP call for RKCloudHttpKit: target host and path, method, whether the reply is
 * JSON or a file, form parameters and the callback for the result.
 */
package com.calvodor.sdkbase;

import org.apache.http.HttpHost;

import java.util.HashMap;

/**
 * HTTP请求
 */
public class Request {
	public enum Method {
		GET, POST
	}

	/** TEXT：返回JSON；FILE：返回内容保存到filePath */
	public enum RequestType {
		TEXT, FILE
	}

	/** 业务请求类型，结果中原样返回 */
	public final int type;
	/**
	 * A null host makes RKCloudHttpKit.execute return code 1 without connecting.
	 */
	public final HttpHost host;
	public final String url;
	public Method method = Method.POST;
	public RequestType requestType = RequestType.TEXT;
	public HashMap<String, String> params;
	/** 请求者标识 */
	public String requesterId;
	/** FILE请求的保存路径 */
	public String filePath;
	public HttpCallback mHttpCallback;

	public Request(int type, HttpHost host, String url) {
		this.type = type;
		this.host = host;
		this.url = url;
	}
}
