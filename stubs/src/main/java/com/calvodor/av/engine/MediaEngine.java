/*
 * Stand-in for the native media engine behind CallContext.getEngine(), a device-like engine that
 * cannot be had here: it sends and plays no media. It keeps what it is given and reports its
 * results back on its own thread, as the engine does: the register result (event 10, extra
 * key_register_event), the local SDP of an offer (event 0, extra key_sdp), and the end of the call
 * after a hang-up (event 12).
 */
package com.calvodor.av.engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaEngine {
	/** Receives what the engine reports. */
	public interface Listener {
		void onEngineEvent(int type, String extraKey, Object extraValue);
	}

	private static final ExecutorService callbacks = Executors.newSingleThreadExecutor();
	private static int nextRegId = 1;

	private final Listener listener;
	private String iceServer;
	private String registeredUser;

	public MediaEngine(Listener listener) {
		this.listener = listener;
	}

	private void report(final int type, final String extraKey, final Object extraValue) {
		callbacks.execute(() -> listener.onEngineEvent(type, extraKey, extraValue));
	}

	/** The ICE server and its credentials for the call's media. */
	public void initMediaServer(String ice, String authName, String authPwd) {
		iceServer = ice;
	}

	/**
	 * Registers the user with the relay server ("host:port"); succeeds when the user, password and
	 * both parts of the address are given.
	 * 
	 * @return the register id
	 */
	public synchronized int register(String callId, String uid, String pwd, String server) {
		String[] address = server.split(":");
		boolean ok = !isEmpty(uid) && !isEmpty(pwd) && address.length == 2 && !isEmpty(address[0]) && !isEmpty(address[1]);
		registeredUser = ok ? uid : null;
		report(10, "key_register_event", ok);
		return nextRegId++;
	}

	/** Creates the local offer and reports its SDP. */
	public void createOffer(boolean isVideo) {
		StringBuilder sdp = new StringBuilder("v=0\r\no=").append(registeredUser).append(" 1 1 IN IP4 localhost\r\ns=call\r\nt=0 0\r\n")
				.append("a=ice-server:").append(iceServer).append("\r\nm=audio 9 RTP/AVP 0\r\n");
		if (isVideo) {
			sdp.append("m=video 9 RTP/AVP 96\r\n");
		}
		report(0, "key_sdp", sdp.toString());
	}

	/** Ends the call (-1: whatever call is set up) and reports its end. */
	public void hangup(int sessionId) {
		report(12, null, null);
	}

	private static boolean isEmpty(String text) {
		return null == text || text.isEmpty();
	}
}
