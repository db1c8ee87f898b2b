/*
 * Stand-in for the push channel client library's listener (com.calvodor.android.lps), which
 * cannot be had here. See LPS.
 */
package com.calvodor.android.lps;

/** Receives what the push channel of one type reports. */
public interface NPSMessageListener {
	/** A line pushed by the server. */
	void onReciveMessage(String type, String message);

	/** Whether the server accepted the uid and session. */
	void onReciveAuthResult(String type, boolean result);

	void onConnectionChange(String type, ConnectState state);
}
