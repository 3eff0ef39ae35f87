/*
 * Wraps the Java-WebSocket library client behind a small listener interface. An anonymous subclass
 * forwards each library callback to the WebSocketListener given at construction, and the public
 * methods delegate straight to the wrapped socket. Binary frames are copied out of their
 * ByteBuffer into a byte array first. The close callback passes on only the code and reason,
 * dropping the remote flag.
 */
package com.briletro.mobilePS3.connections.websockets;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

public class WebSocketClient {

	public interface WebSocketListener {

		void onConnect();

		void onMessage(String message);

		void onMessage(byte[] data);

		void onDisconnect(int code, String reason);

		void onError(Exception error);
	}

	private final org.java_websocket.client.WebSocketClient socket;

	/**
	 * The listener must be non-null, since every callback dereferences it without a check.
	 */
	public WebSocketClient(URI uri, final WebSocketListener listener, Map<String, String> extraHeaders) {

		socket = new org.java_websocket.client.WebSocketClient(uri, extraHeaders) {

			@Override
			public void onOpen(ServerHandshake handshake) {
				listener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				// The array is sized from remaining(), so only the unread bytes are copied; get
				// then advances the buffer position to its limit.
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				listener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				listener.onDisconnect(code, reason);
			}

			@Override
			public void onError(Exception ex) {
				listener.onError(ex);
			}
		};
	}

	// Starts the connection on its own thread and returns at once
	public void connect() {
		socket.connect();
	}

	public void disconnect() {
		socket.close();
	}

	public boolean isConnected() {
		return socket.isOpen();
	}

	public void send(String data) {
		socket.send(data);
	}
}
