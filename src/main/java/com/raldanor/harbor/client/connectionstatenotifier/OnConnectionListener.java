/*
 * Callback receiving one of three connection states when a tracked link changes.
 */
package com.raldanor.harbor.client.connectionstatenotifier;

public interface OnConnectionListener {
	enum ConnectionStates {
		DISCONNECTED,
		CONNECTING,
		CONNECTED
	}
	void onConnectionChanged(ConnectionStates state);
}
