/*
 * Callbacks a connection raises on connect, disconnect, incoming data and errors.
 */
package com.briletro.mobilePS3.connections.core;

public interface IConnectionEvents {

	void onConnected();

	void onDisconnected();

	void onDataReceived(String data, String serverIP);

	void OnError(Exception e);
}
