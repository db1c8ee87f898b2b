/*
 * Stand-in for the communication cloud that the SDK talks to, which cannot be had here: a small
 * HTTP server (JDK com.sun.net.httpserver) and a TCP push port, serving only what the SDK calls.
 * It does the real work: accounts, a new session per login (the newer one replaces the older,
 * whose push connections are closed and then refused), per-user message queues fetched by
 * getMsg.do, with an "NMN" pushed to the user whenever a message is queued; sent chat messages
 * queued for their receivers (a group's members), group info and files that it was given (a
 * thumbnail request gets the file itself: it scales no images); call set-up: getRs.do, newCall.do
 * (the call is queued for the callee), the cancel, and a callee's reject (an RJC for the caller).
 * The /admin/ paths let a person or a test give it accounts and messages.
 */
package com.calvodor.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudServer {
	/** Run: CloudServer <httpPort> <sdkKey> [name:pwd ...]; the push port is httpPort + 1. */
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		CloudServer server = new CloudServer(args[1], port, port + 1);
		for (int i = 2; i < args.length; i++) {
			String[] account = args[i].split(":", 2);
			server.addAccount(account[0], account[1]);
		}
		server.start();
		System.out.println("cloud stand-in: http port " + server.getHttpPort() + ", push port " + server.getPushPort());
	}

	static final class Account {
		final String name;
		final String uid;
		String pwd;
		String session;
		int groupMax = 20;
		int attendeeMax = 200;
		long mmsMax = 5242880L;
		final List<String> queue = new ArrayList<String>();

		Account(String name, String uid) {
			this.name = name;
			this.uid = uid;
		}
	}

	private final String sdkKey;
	private final HttpServer http;
	private final ServerSocket pushSocket;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	/** group id to name, owner, remark and comma-separated members */
	private final Map<String, String[]> groups = new HashMap<String, String[]>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private long nextSequence = 1;
	/** call id to caller and callee */
	private final Map<String, String[]> calls = new HashMap<String, String[]>();
	private final List<PushConnection> connections = new CopyOnWriteArrayList<PushConnection>();
	private int nextUid = 10001;

	public CloudServer(String sdkKey, int httpPort, int pushPort) throws IOException {
		this.sdkKey = sdkKey;
		http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/", this::handle);
		http.setExecutor(threads);
		pushSocket = new ServerSocket(pushPort);
	}

	public void start() {
		http.start();
		threads.execute(this::acceptPush);
	}

	public void stop() {
		http.stop(0);
		try {
			pushSocket.close();
		} catch (IOException e) {
		}
		for (PushConnection connection : connections) {
			connection.close();
		}
		threads.shutdownNow();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getPushPort() {
		return pushSocket.getLocalPort();
	}

	public synchronized void addAccount(String name, String pwd) {
		String key = name.toLowerCase();
		Account account = accounts.get(key);
		if (null == account) {
			account = new Account(key, String.valueOf(nextUid++));
			accounts.put(key, account);
		}
		account.pwd = pwd;
	}

	public synchronized void addGroup(String groupId, String name, String owner, String remark, String... users) {
		groups.put(groupId, new String[] { name, owner, remark, String.join(",", users) });
	}

	public synchronized void addFile(long fileId, byte[] data) {
		files.put(String.valueOf(fileId), data);
	}

	/** Queues a message (JSON text) for the user and pushes "NMN" to them. */
	public void queueMessage(String user, String message) {
		synchronized (this) {
			Account account = accounts.get(user.toLowerCase());
			if (null == account) {
				return;
			}
			account.queue.add(message);
		}
		push(user, "NMN");
	}

	/** Pushes one line to the user's authenticated push connections. */
	public void push(String user, String line) {
		for (PushConnection connection : connections) {
			if (connection.account.name.equals(user.toLowerCase()) && connection.session.equals(connection.account.session)) {
				connection.send(line);
			}
		}
	}

	synchronized Account accountBySession(String session) {
		for (Account account : accounts.values()) {
			if (null != session && session.equals(account.session)) {
				return account;
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			Map<String, String> params = params(exchange);
			String path = exchange.getRequestURI().getPath();
			String host = exchange.getRequestHeaders().getFirst("Host");
			switch (path) {
			case "/3.0/login.do":
				reply = login(params, host, false);
				break;
			case "/3.0/loginWithSession.do":
				reply = login(params, host, true);
				break;
			case "/3.0/getMsg.do":
				reply = getMsg(params);
				break;
			case "/3.0/sendMsg.do":
				reply = sendMsg(params);
				break;
			case "/3.0/getGroupInfo.do":
				reply = getGroupInfo(params);
				break;
			case "/3.0/download.do":
				byte[] file;
				synchronized (this) {
					file = null != accountBySession(params.get("ss")) ? files.get(params.get("fid")) : null;
				}
				if (null == file) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, file.length);
					exchange.getResponseBody().write(file);
				}
				exchange.close();
				return;
			case "/3.0/getRs.do":
				reply = getRs(params, host);
				break;
			case "/3.0/newCall.do":
				reply = newCall(params);
				break;
			case "/3.0/cancelCall.do":
				reply = callSignal(params, "CCL");
				break;
			case "/admin/reject":
				rejectCall(params.get("id"), Integer.parseInt(params.get("code")));
				reply = Json.obj("ret", 0);
				break;
			case "/admin/group":
				addGroup(params.get("gid"), params.get("name"), params.get("owner"), params.get("remark"), params.get("users").split(","));
				reply = Json.obj("ret", 0);
				break;
			case "/admin/file":
				addFile(Long.parseLong(params.get("fid")), params.get("data").getBytes(StandardCharsets.UTF_8));
				reply = Json.obj("ret", 0);
				break;
			case "/admin/account":
				addAccount(params.get("name"), params.get("pwd"));
				reply = Json.obj("ret", 0);
				break;
			case "/admin/queue":
				queueMessage(params.get("user"), params.get("msg"));
				reply = Json.obj("ret", 0);
				break;
			case "/admin/push":
				push(params.get("user"), params.get("msg"));
				reply = Json.obj("ret", 0);
				break;
			default:
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
		} catch (RuntimeException e) {
			reply = Json.obj("ret", 9999, "error", String.valueOf(e));
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		for (String text : new String[] { query, body }) {
			if (null == text || text.isEmpty()) {
				continue;
			}
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	/** 1003: unknown sdk key; 1010: unknown user or wrong password; 1011: the session is not the current one. */
	private String login(Map<String, String> params, String host, boolean withSession) {
		Account account;
		synchronized (this) {
			if (!sdkKey.equals(params.get("key"))) {
				return Json.obj("ret", 1003);
			}
			account = accounts.get(String.valueOf(params.get("name")).toLowerCase());
			if (null == account || !account.pwd.equals(params.get("pwd"))) {
				return Json.obj("ret", 1010);
			}
			if (withSession) {
				if (!params.get("ss").equals(account.session)) {
					return Json.obj("ret", 1011);
				}
			} else {
				account.session = UUID.randomUUID().toString();
			}
		}
		if (!withSession) {
			for (PushConnection connection : connections) {
				if (connection.account == account && !connection.session.equals(account.session)) {
					connection.close();
				}
			}
		}
		return Json.obj("ret", 0, "ss", account.session, "uid", account.uid, "api", host,
				"lps", hostName(host) + ":" + getPushPort(), "groupmax", account.groupMax,
				"attendeemax", account.attendeeMax, "mmsmax", account.mmsMax);
	}

	/** The host part of a Host header ("host:port"). */
	private static String hostName(String host) {
		return host.substring(0, host.lastIndexOf(':'));
	}

	private String getMsg(Map<String, String> params) {
		List<String> msgs;
		synchronized (this) {
			Account account = accountBySession(params.get("ss"));
			if (null == account) {
				return Json.obj("ret", 1011);
			}
			msgs = new ArrayList<String>(account.queue);
			account.queue.clear();
		}
		return Json.obj("ret", 0, "msgs", Json.arr(msgs));
	}

	/**
	 * Queues the sender's message for its receiver ("dest", type MMS) or for the other members of
	 * "group" (type GMG), with every parameter but the session, and the sender, time and sequence
	 * added. 1005: unknown receiver or group, or the sender is not in the group.
	 */
	private String sendMsg(Map<String, String> params) {
		List<String> receivers = new ArrayList<String>();
		String msg;
		synchronized (this) {
			Account sender = accountBySession(params.remove("ss"));
			if (null == sender) {
				return Json.obj("ret", 1011);
			}
			String groupId = params.get("group");
			String[] group = null != groupId ? groups.get(groupId) : null;
			if (null != group) {
				receivers.addAll(List.of(group[3].split(",")));
			} else if (null == groupId && accounts.containsKey(String.valueOf(params.get("dest")).toLowerCase())) {
				receivers.add(params.get("dest"));
			}
			if (!receivers.remove(sender.name) && null != group || receivers.isEmpty()) {
				return Json.obj("ret", 1005);
			}
			msg = withParams(Json.obj("type", null != group ? "GMG" : "MMS", "src", sender.uid, "srcname", sender.name,
					"time", System.currentTimeMillis(), "sl", nextSequence++), params);
		}
		for (String receiver : receivers) {
			queueMessage(receiver, msg);
		}
		return Json.obj("ret", 0);
	}

	/** 1007: unknown group. */
	private synchronized String getGroupInfo(Map<String, String> params) {
		if (null == accountBySession(params.get("ss"))) {
			return Json.obj("ret", 1011);
		}
		String[] group = groups.get(params.get("gid"));
		if (null == group) {
			return Json.obj("ret", 1007);
		}
		return Json.obj("ret", 0, "gid", params.get("gid"), "name", group[0], "owner", group[1], "remark", group[2], "users", group[3]);
	}

	/** The JSON object with each parameter added as a string. */
	private static String withParams(String json, Map<String, String> params) {
		StringBuilder msg = new StringBuilder(json);
		for (Map.Entry<String, String> param : params.entrySet()) {
			msg.insert(msg.length() - 1, "," + Json.quote(param.getKey()) + ":" + Json.quote(param.getValue()));
		}
		return msg.toString();
	}

	/** The relay server for a call to "dest"; status 0 where the callee is not known. */
	private synchronized String getRs(Map<String, String> params, String host) {
		Account caller = accountBySession(params.get("ss"));
		if (null == caller) {
			return Json.obj("ret", 1011);
		}
		if (!accounts.containsKey(String.valueOf(params.get("dest")).toLowerCase())) {
			return Json.obj("ret", 0, "status", "0");
		}
		return Json.obj("ret", 0, "status", "1", "rs", hostName(host), "tcp", String.valueOf(getHttpPort()), "ice", "stun:" + host,
				"authnm", caller.uid, "authpwd", UUID.randomUUID().toString());
	}

	/** Queues the call (type NCL, with its parameters) for the callee; 1006 where the callee is not logged in. */
	private String newCall(Map<String, String> params) {
		boolean online;
		synchronized (this) {
			Account callee = accounts.get(String.valueOf(params.get("dest")).toLowerCase());
			online = null != callee && null != callee.session;
		}
		return online ? callSignal(params, "NCL") : Json.obj("ret", 1006);
	}

	/** Records the call and queues a signal of the given type for the callee, with the caller and the parameters. */
	private String callSignal(Map<String, String> params, String type) {
		String msg;
		synchronized (this) {
			Account caller = accountBySession(params.remove("ss"));
			if (null == caller) {
				return Json.obj("ret", 1011);
			}
			calls.put(params.get("id"), new String[] { caller.name, params.get("dest") });
			msg = withParams(Json.obj("type", type, "srcname", caller.name, "time", System.currentTimeMillis()), params);
		}
		queueMessage(params.get("dest"), msg);
		return Json.obj("ret", 0);
	}

	/** The callee rejects the call: an RJC with the reason code is queued for the caller. */
	public void rejectCall(String callId, int code) {
		String[] call;
		synchronized (this) {
			call = calls.get(callId);
		}
		if (null != call) {
			queueMessage(call[0], Json.obj("type", "RJC", "id", callId, "srcname", call[1], "code", code));
		}
	}

	private void acceptPush() {
		while (!pushSocket.isClosed()) {
			try {
				final Socket socket = pushSocket.accept();
				threads.execute(() -> serve(socket));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One push client: "AUTH <uid> <session>", answered "OK" or "FAIL"; then only pushed lines. */
	private void serve(Socket socket) {
		PushConnection connection = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String[] auth = String.valueOf(in.readLine()).split(" ");
			Account account = auth.length == 3 ? accountBySession(auth[2]) : null;
			if (null == account || !account.uid.equals(auth[1])) {
				socket.getOutputStream().write("FAIL\n".getBytes(StandardCharsets.UTF_8));
				socket.close();
				return;
			}
			connection = new PushConnection(account, auth[2], socket);
			connections.add(connection);
			connection.send("OK");
			while (null != in.readLine()) {
				// the client sends nothing more; this waits for it to close
			}
		} catch (IOException e) {
			// connection lost
		} finally {
			if (null != connection) {
				connection.close();
			}
		}
	}

	private final class PushConnection {
		final Account account;
		final String session;
		final Socket socket;

		PushConnection(Account account, String session, Socket socket) {
			this.account = account;
			this.session = session;
			this.socket = socket;
		}

		synchronized void send(String line) {
			try {
				socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
				socket.getOutputStream().flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			connections.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
