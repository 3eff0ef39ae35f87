/*
 * Wraps a WebSocket client as a connection whose callbacks keep the inherited connected flag and
 * the volatile lastError up to date and pass events on to the registered listeners. Incoming text
 * is decrypted before delivery, and outgoing text is encrypted before sending. Each connect first
 * starts a timer thread. After the timeout, that thread reports an error if no error was recorded
 * and the link is still down.
 */
package com.briletro.mobilePS3.connections.websockets;

import com.briletro.mobilePS3.connections.core.BaseConnection;
import com.briletro.mobilePS3.core.MgException;

import java.net.URI;

public class WebSocketConnection extends BaseConnection {

	private int port = 12400;
	private String host;
	private String address;
	private Thread timeoutThread;
	private WebSocketClient client;
	private volatile String lastError;
	private final String TAG = "WebSocketClient";
	private int TIMEOUT = 10000;

	public WebSocketConnection(String ip) {

		host = ip;
		int pIndex = host.indexOf(":");
		address = "ws://" + host;

		if (pIndex == -1)
			address += ":" + port;
		
	}

	/**
	 * The value is in milliseconds and is read by the timer thread when it starts, so it applies
	 * to later connect calls.
	 */
	public void setTimeout(int value) {
		TIMEOUT = value;
	}

	public String getAddress() {
		return address;
	}

	public String getIP() {
		return host;
	}
	
	public String getLastError() {
		return lastError;
	}

	@Override
	public void connect() {		

		client = new WebSocketClient(URI.create(address),
				new WebSocketClient.WebSocketListener() {

					@Override
					public void onConnect() {
						lastError = null;
						connected = true;
						if (listeners != null)
							listeners.onConnected();
					}

					@Override
					public void onMessage(String message) {

						// A message that decrypts to null is dropped without notifying anyone.
						String data = encryption.decrypt(message);
						if (listeners != null && data != null)
							listeners.onDataReceived(data, host);

					}

					@Override
					public void onMessage(byte[] data) {

						
					}

					@Override
					public void onDisconnect(int code, String reason) {

						lastError = reason;
						connected = false;
						if (listeners != null)
							listeners.onDisconnected();

					}

					@Override
					public void onError(Exception e) {

						lastError = e.getMessage();
						connected = false;
						if (listeners != null) {

							listeners.onDisconnected();
							
							// String.valueOf turns a null message into "null", so the checks below
							// cannot throw. Closed or reset sockets are reported with the visible
							// flag false, and every other error with it true.
							String eMsg = String.valueOf(lastError).toLowerCase();

							if (eMsg.contains("socket closed")
									|| eMsg.contains("connection reset by peer"))
								listeners.OnError(new MgException(e.getMessage(), false));
							else
								listeners.OnError(new MgException(e.getMessage(), true));
						}
					}

				}, null);

		// Clearing this before the timer starts means the timer only sees errors from this
		// attempt.
		lastError = null;
		
		timeoutLock();

		client.connect();

	}

	@Override
	public void disconnect() {
		// This does nothing when the client was never created or is not connected. Otherwise
		// listeners are told of the disconnect here as well as by the client callback.
		if (client == null || !client.isConnected())
			return;

		client.disconnect();

		if (listeners != null)
			listeners.onDisconnected();
	}

	@Override
	public void send(String data) {

		// Data sent while not connected is silently dropped.
		if (client == null || !client.isConnected())
			return;

		String buffer = encryption.encrypt(data);
		client.send(buffer);
		
	}

	/**
	 * A one-shot thread sleeps for TIMEOUT ms and then raises a visible "Connection Timeout."
	 * error only if lastError is still null and connected is false. An interrupted sleep is
	 * printed and reports nothing.
	 */
	private void timeoutLock() {

		
		timeoutThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
					try {
						Thread.sleep(TIMEOUT);
						
						if(lastError == null)
						{
							if(!connected)
							{
								if(listeners != null && lastError == null)
									listeners.OnError(new MgException("Connection Timeout.", true));
							}
						}
					} catch (Exception e) {

						e.printStackTrace();
					}
				
			}
		});
		
		timeoutThread.start();
		
	}
}
