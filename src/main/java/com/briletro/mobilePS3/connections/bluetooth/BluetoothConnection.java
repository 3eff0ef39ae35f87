/*
 * Runs the BaseConnection contract over Bluetooth. connect starts a thread that opens the
 * serial-port socket through BluetoothClient and marks the link connected. The thread then reads
 * UTF strings, decrypts them and passes each to the listeners with the device address. send
 * encrypts and writes on the caller's thread. An IOException while reading or sending ends in
 * disconnect, and the shared connected flag lets disconnect act once, stops the read loop and
 * turns send into a no-op.
 */
package com.briletro.mobilePS3.connections.bluetooth;

import com.briletro.mobilePS3.MainActivity;
import com.briletro.mobilePS3.connections.core.BaseConnection;
import com.briletro.mobilePS3.core.MgException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public class BluetoothConnection extends BaseConnection {

	// The serial port profile
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothClient client;

	public BluetoothConnection(MainActivity activity) {
		client = new BluetoothClient(activity);
	}

	public BluetoothClient getClient() {
		return client;
	}

	public String getDeviceAddress() {
		return client.getDeviceAddress();
	}

	@Override
	public void connect() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				DataInputStream in;
				// A failed connect is reported as an MgException, and the thread ends without
				// setting connected or calling onDisconnected.
				try {
					in = new DataInputStream(client.connect(SERIAL_PORT_UUID).getInputStream());
				} catch (IOException e) {
					if (listeners != null)
						listeners.OnError(new MgException(e.getMessage(), true));
					return;
				}

				connected = true;
				if (listeners != null)
					listeners.onConnected();

				// one message a writeUTF, until the link ends
				try {
					while (connected) {
						String data = encryption.decrypt(in.readUTF());
						// A message that decrypts to null is dropped.
						if (listeners != null && data != null)
							listeners.onDataReceived(data, getDeviceAddress());
					}
				} catch (IOException e) {
					disconnect();
				}
			}
		}).start();
	}

	@Override
	public void disconnect() {
		if (!connected)
			return;

		connected = false;
		try {
			// Closing the socket makes the read thread's blocked readUTF throw; its disconnect
			// call then finds connected false and returns.
			client.getSocket().close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (listeners != null)
			listeners.onDisconnected();
	}

	@Override
	public void send(String data) {
		if (!connected)
			return;

		try {
			// writeUTF prefixes each string with its length, so one readUTF on the other side
			// takes exactly one message.
			DataOutputStream out = new DataOutputStream(client.getSocket().getOutputStream());
			out.writeUTF(encryption.encrypt(data));
			out.flush();
		} catch (IOException e) {
			disconnect();
		}
	}
}
