/*
 * Tracks two connection sources, the harbor link and Firebase, and passes state changes to two
 * listener sets. Harbor listeners hear only harbor changes. Server listeners hear a combined
 * state: the server counts as connected while either source is up, so a change in one source
 * reaches server listeners only while the other source is down. The last state sent to each set is
 * stored, and a newly added listener receives it at once. Listener sets are read and notified
 * under one lock, so callbacks run while that lock is held.
 */
package com.raldanor.harbor.client.connectionstatenotifier;

import com.raldanor.WebkeyApplication;

import java.util.LinkedHashSet;
import java.util.Set;

public class ConnectionStateNotifier {
	private static final String LOGTAG = "ConnStateNotifier";

	/**
	 * LinkedHashSet keeps callbacks in registration order and ignores duplicates.
	 */
	private Set<OnConnectionListener> harborListeners = new LinkedHashSet<>();
	private Set<OnConnectionListener> serverListeners = new LinkedHashSet<>();
	/**
	 * Last state delivered to each set, replayed to listeners added later.
	 */
	private OnConnectionListener.ConnectionStates lastHarborNotification = OnConnectionListener.ConnectionStates.DISCONNECTED;
	private OnConnectionListener.ConnectionStates lastServerNotification = OnConnectionListener.ConnectionStates.DISCONNECTED;

	/**
	 * Up/down flags for each source, used to decide whether one source's change reaches server
	 * listeners.
	 */
	private boolean lastHarborConnState = false;
	private boolean lastFBConnState = false;

	private final Object listenerLock = new Object();

	public ConnectionStateNotifier() {
	}

	public void addServerConnectionListener(OnServerConnectionListener serverListener) {
		synchronized (listenerLock) {
			// An already registered listener gets no replay and is not added twice; replay and add
			// share the lock, so no notification can slip in between them.
			if(!serverListeners.contains(serverListener)) {
				serverListener.onConnectionChanged(lastServerNotification);
				serverListeners.add(serverListener);
			}
		}
	}

	public void removeServerConnectionListener(OnServerConnectionListener listener) {
		synchronized (listenerLock) {
			serverListeners.remove(listener);
		}
	}

	public void addHarborConnectionListener(OnHarborConnectionListener listener) {
		synchronized (listenerLock) {
			if(!harborListeners.contains(listener)) {
				listener.onConnectionChanged(lastHarborNotification);
				harborListeners.add(listener);
			}
		}
	}

	public void removeHarborConnectionListener(OnHarborConnectionListener connectionListener) {
		synchronized (listenerLock) {
			harborListeners.remove(connectionListener);
		}
	}

	/**
	 * With Firebase already up, server listeners stay at CONNECTED and only harbor listeners hear
	 * this; with Firebase down, server listeners are told first.
	 */
	public void notifyHarborConnected() {
		WebkeyApplication.log(LOGTAG, "notify about harbor connection has been established");
		synchronized (listenerLock) {
			lastHarborConnState = true;
			if (!lastFBConnState)
				notifyServerConnected();
		}
		// Runs after the outer lock is released; notifyHarborListeners takes the lock again
		// itself.
		notifyOnlyHarborConnected();
	}

	/**
	 * If Firebase is still up, the server is still reachable, so server listeners hear nothing.
	 */
	public void notifyHarborDisconnected() {
		WebkeyApplication.log(LOGTAG, "notify about harbor disconnection");
		synchronized (listenerLock) {
			lastHarborConnState = false;
			if (!lastFBConnState)
				notifyServerDisconnected();
		}
		notifyOnlyHarborDisconnected();
	}

	public void notifyHarborConnecting() {
		WebkeyApplication.log(LOGTAG, "notify about harbor pending connection");
		notifyOnlyHarborConnecting();
		// CONNECTING reaches server listeners only while Firebase is not connected.
		if (!lastFBConnState)
			notifyServerConnecting();
	}

	/**
	 * Firebase changes never reach harbor listeners, only the combined server state.
	 */
	public void notifyFireBaseConnected() {
		WebkeyApplication.log(LOGTAG, "notify about fb connection");
		synchronized (listenerLock) {
			lastFBConnState = true;
			if (!lastHarborConnState)
				notifyServerConnected();
		}
	}

	public void notifyFireBaseDisconnected() {
		WebkeyApplication.log(LOGTAG, "notify about fb disconnection");
		synchronized (listenerLock) {
			lastFBConnState = false;
			if (!lastHarborConnState)
				notifyServerDisconnected();
		}
	}

	/**
	 * Restores the initial state without removing or notifying listeners; listeners added
	 * afterwards receive DISCONNECTED.
	 */
	public void reset() {
		lastHarborNotification = OnConnectionListener.ConnectionStates.DISCONNECTED;
		lastServerNotification = OnConnectionListener.ConnectionStates.DISCONNECTED;
		lastHarborConnState = false;
		lastFBConnState = false;
	}

	private void notifyOnlyHarborConnected() {
		notifyHarborListeners(OnConnectionListener.ConnectionStates.CONNECTED);
	}

	private void notifyOnlyHarborDisconnected() {
		notifyHarborListeners(OnConnectionListener.ConnectionStates.DISCONNECTED);
	}

	private void notifyOnlyHarborConnecting() {
		notifyHarborListeners(OnConnectionListener.ConnectionStates.CONNECTING);
	}

	private void notifyHarborListeners(OnConnectionListener.ConnectionStates newState) {
		synchronized (listenerLock) {
			lastHarborNotification = newState;
			for (OnConnectionListener listener : harborListeners) {
				listener.onConnectionChanged(newState);
			}
		}
	}

	private void notifyServerConnected() {
		notifyServerListeners(OnConnectionListener.ConnectionStates.CONNECTED);
	}

	private void notifyServerDisconnected() {
		notifyServerListeners(OnConnectionListener.ConnectionStates.DISCONNECTED);
	}

	private void notifyServerConnecting() {
		notifyServerListeners(OnConnectionListener.ConnectionStates.CONNECTING);
	}

	/**
	 * Also reached while listenerLock is already held by the notify methods; Java monitors are
	 * reentrant, so the nested block proceeds.
	 */
	private void notifyServerListeners(OnConnectionListener.ConnectionStates newState) {
		synchronized (listenerLock) {
			lastServerNotification = newState;
			for (OnConnectionListener listener : serverListeners) {
				listener.onConnectionChanged(newState);
			}
		}
	}
}
