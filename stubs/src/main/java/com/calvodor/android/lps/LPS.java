/*
 * Stand-in for the push channel client library (com.calvodor.android.lps), which cannot be had
 * here; only the members that RKCloud calls. It really connects over TCP to the push port that
 * login names, authenticates with "AUTH <uid> <session>" (answered "OK" or "FAIL"), hands each
 * pushed line to the listener registered for its type, and reconnects after a lost connection
 * until unInit or a refused authentication.
 */
package com.calvodor.android.lps;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LPS {
	private static final Map<String, NPSMessageListener> listeners = new ConcurrentHashMap<String, NPSMessageListener>();
	private static Context context;
	private static boolean debug;

	private final String type;
	private Thread worker;
	private Socket socket;

	public LPS(String type) {
		this.type = type;
	}

	public static void setContext(Context appContext) {
		context = appContext;
	}

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	public static void registerNPSMessageListener(String type, NPSMessageListener listener) {
		listeners.put(type, listener);
	}

	/** Takes the settings of a new channel; a running one is stopped. */
	public void init(Context appContext, String uid, String host, String port, String session) {
		setContext(appContext);
		unInit();
	}

	/** Starts (or restarts) the connection in its own thread. */
	public synchronized void startLPS(final String uid, final String host, final String port, final String session) {
		unInit();
		worker = new Thread(new Runnable() {
			public void run() {
				connect(uid, host, Integer.parseInt(port), session);
			}
		}, "LPS-" + uid);
		worker.setDaemon(true);
		worker.start();
	}

	/** Stops the connection; no listener is told after this. */
	public synchronized void unInit() {
		if (null != worker) {
			worker.interrupt();
			worker = null;
		}
		closeSocket();
	}

	private synchronized boolean isCurrent(Thread thread, Socket connection) {
		if (worker != thread) {
			return false;
		}
		if (null != connection) {
			socket = connection;
		}
		return true;
	}

	private synchronized void closeSocket() {
		if (null != socket) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}

	private void connect(String uid, String host, int port, String session) {
		final Thread self = Thread.currentThread();
		final NPSMessageListener listener = listeners.get(type);
		while (isCurrent(self, null)) {
			listener.onConnectionChange(type, ConnectState.CONNECTING);
			try (Socket connection = new Socket(host, port)) {
				if (!isCurrent(self, connection)) {
					return;
				}
				OutputStream out = connection.getOutputStream();
				out.write(("AUTH " + uid + " " + session + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				boolean accepted = "OK".equals(in.readLine());
				log("auth " + uid + ": " + accepted);
				if (!isCurrent(self, null)) {
					return;
				}
				listener.onReciveAuthResult(type, accepted);
				if (!accepted) {
					synchronized (this) {
						if (worker == self) {
							worker = null;
						}
					}
					return;
				}
				listener.onConnectionChange(type, ConnectState.CONNECTED);
				for (String line; null != (line = in.readLine());) {
					log("received: " + line);
					listener.onReciveMessage(type, line);
				}
			} catch (IOException e) {
				log("connection error: " + e.getMessage());
			}
			if (!isCurrent(self, null)) {
				return;
			}
			listener.onConnectionChange(type, ConnectState.DISCONNECTED);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void log(String msg) {
		if (debug) {
			Log.d("LPS", msg);
		}
	}
}
