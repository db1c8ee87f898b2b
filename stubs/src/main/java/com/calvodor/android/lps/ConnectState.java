/*
 * Stand-in for the push channel client library's connection state (com.calvodor.android.lps),
 * which cannot be had here. See LPS.
 */
package com.calvodor.android.lps;

/** State of the push connection, as reported to NPSMessageListener.onConnectionChange. */
public enum ConnectState {
	CONNECTING, CONNECTED, DISCONNECTED
}
