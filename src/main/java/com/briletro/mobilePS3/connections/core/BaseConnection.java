/*
 * Common base for transports. Subclasses supply connect, disconnect and send. The base holds the
 * connected flag, the event listener and an Encryption built once per instance from the shared
 * key.
 */
package com.briletro.mobilePS3.connections.core;

import com.briletro.mobilePS3.utils.Encryption;

public abstract class BaseConnection {

	// The key that the phone and the PC server both encrypt with
	public static final String ENCRYPTION_KEY = "MobileGamepad";

	/**
	 * Volatile, so a write on one thread is seen by readers on other threads.
	 */
	protected volatile boolean connected;
	protected volatile IConnectionEvents listeners;
	protected Encryption encryption = new Encryption(ENCRYPTION_KEY);

	public boolean isConnected() {
		return connected;
	}

	public void setListeners(IConnectionEvents listeners) {
		this.listeners = listeners;
	}

	public IConnectionEvents getListeners() {
		return listeners;
	}

	public abstract void connect();

	public abstract void disconnect();

	public abstract void send(String data);
}
