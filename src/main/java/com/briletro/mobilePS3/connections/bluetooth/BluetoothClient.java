/*
 * Wraps the Android Bluetooth adapter for one activity: it checks that an adapter exists and is
 * on, asks the system to turn it on, lists paired devices and opens an RFCOMM socket to the
 * address stored by setDeviceAddress. The answer to the enable request must be passed in through
 * handleActivityResult, which reports it to the listener kept by the latest enableBluetooth call.
 * connect needs the address set first and keeps the socket, so getSocket returns it afterwards.
 */
package com.briletro.mobilePS3.connections.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class BluetoothClient {

	public interface BluetoothStateListener {
		void onStateChanged(boolean state);
	}

	/**
	 * Lets handleActivityResult tell the enable answer apart from other results reaching the
	 * activity.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	private Activity activity;
	private BluetoothAdapter adapter;
	private BluetoothStateListener stateListener;
	private String deviceAddress;
	private BluetoothSocket socket;

	public BluetoothClient(Activity activity) {
		this.activity = activity;
		// Null on a device without Bluetooth, which isBluetoothAvailable reports; getDevices and
		// connect dereference it, so callers check availability first.
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public boolean isBluetoothAvailable() {
		return adapter != null;
	}

	public boolean isBluetoothEnabled() {
		return adapter != null && adapter.isEnabled();
	}

	// Asks Android to turn Bluetooth on; the answer comes to handleActivityResult
	public void enableBluetooth(BluetoothStateListener listener) {
		stateListener = listener;
		activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, or a missing listener, are ignored; any result code but RESULT_OK
		// reports false.
		if (requestCode == REQUEST_ENABLE_BT && stateListener != null)
			stateListener.onStateChanged(resultCode == Activity.RESULT_OK);
	}

	public ArrayList<BluetoothDevice> getDevices() {
		return new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
	}

	public void setDeviceAddress(String address) {
		deviceAddress = address;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	// Opens an RFCOMM socket to the chosen device; blocks until it is connected
	public BluetoothSocket connect(UUID uuid) throws IOException {
		BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
		socket = device.createRfcommSocketToServiceRecord(uuid);
		// Discovery is cancelled before connecting because an ongoing scan slows a connection.
		adapter.cancelDiscovery();
		try {
			socket.connect();
		} catch (IOException e) {
			// The failed socket is closed before the exception is rethrown, though the field still
			// refers to it.
			socket.close();
			throw e;
		}
		return socket;
	}

	public BluetoothSocket getSocket() {
		return socket;
	}
}
