/*
 * Robolectric tests of the Bluetooth path in the connection dialog, with the shadow adapter set up
 * with one paired device or none. One test links the app to a GamepadServer through the shadow
 * socket's streams and checks the messages sent, the saved settings, the data received and the
 * disconnect. Others cover a switched-off adapter, a missing adapter and a failed connect. Each
 * test launches the app through TestApp, and openBluetooth presses the dialog's Bluetooth button.
 */
package com.briletro.mobilePS3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import com.briletro.mobilePS3.connections.bluetooth.BluetoothConnection;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import mobilegamepad.GamepadServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	@Rule
	public final TestApp app = new TestApp();

	/**
	 * The paired device's hardware address, which the settings must also hold after connecting.
	 */
	private static final String ADDRESS = "00:11:22:33:AA:BB";
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	// One paired PC, and the app on its Bluetooth layer
	private Dialog openBluetooth(boolean enabled) throws Exception {
		shadowOf(adapter).setEnabled(enabled);
		// With the adapter off there are no bonded devices, so the list starts empty, as the
		// enable test checks before turning the adapter on.
		shadowOf(adapter).setBondedDevices(enabled ? Collections.singleton(pc()) : Collections.<BluetoothDevice>emptySet());
		app.start();
		Dialog dialog = TestApp.dialog();
		dialog.findViewById(R.id.view_connections_button_bluetooth).performClick();
		return dialog;
	}

	private BluetoothDevice pc() {
		// The shadow device gets a name, which the device list shows as the entry's text.
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("PC");
		return device;
	}

	private static ListView devices(Dialog dialog) {
		return (ListView) dialog.findViewById(R.id.view_connections_list_bluetooth);
	}

	@Test
	public void connectsToPairedDevice() throws Exception {
		GamepadServer server = app.server;
		Dialog dialog = openBluetooth(true);
		ListView list = devices(dialog);
		assertEquals("PC", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		// Advances the main looper 2 seconds past the dialog's delay, the same wait connectWifi
		// uses.
		TestApp.idleFor(2000);

		MainActivity activity = (MainActivity) App.actRoot;
		BluetoothConnection link = (BluetoothConnection) activity.client;
		// The socket is set only once the connection thread has run, so the test polls for it
		// before wiring its streams.
		TestApp.await(() -> link.getClient().getSocket() != null);
		BluetoothSocket socket = link.getClient().getSocket();
		// The server reads what the app writes from the output sink and answers through the input
		// feeder.
		server.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		TestApp.await(() -> server.received().contains("set|generalData|51:1"));
		// 50:5 must come first, with 51:1 after it, the same pair the Wi-Fi test expects.
		assertEquals("set|generalData|50:5", server.received().get(0));
		assertFalse(dialog.isShowing());
		// lastConnection is 2 after a Bluetooth link, against 1 after a Wi-Fi link.
		assertEquals(2, App.settings.lastConnection);
		assertEquals(ADDRESS, App.settings.bluetoothDevice);

		// what the PC sends reaches the app: its version (no complaint), then the volume
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		// Volume up goes to the server, and its reply sets currentAudio to 60; no alert means the
		// version the server sent was accepted.
		TestApp.await(() -> activity.currentAudio == 60);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		activity.findViewById(R.id.tBtn_Connection).performClick();
		Dialog info = TestApp.dialog();
		assertEquals("Bluetooth Connection", TestApp.text(info, R.id.view_connection_info_detials_text_connection));
		info.findViewById(R.id.view_connection_info_button_disconnect).performClick();
		// Disconnect from the info dialog must close the shadow socket itself.
		assertFalse(socket.isConnected());
	}

	@Test
	public void adapterOffAsksAndroidToEnableIt() throws Exception {
		Dialog dialog = openBluetooth(false);
		Button enable = (Button) dialog.findViewById(R.id.view_connections_button_close);
		assertEquals("ENABLE BLUETOOTH", enable.getText().toString());
		assertEquals(0, devices(dialog).getCount());
		enable.performClick();

		MainActivity activity = (MainActivity) App.actRoot;
		// The enable button started the system request; answering RESULT_OK after pairing the
		// device makes the dialog reload the list with one entry.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(pc()));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(1, devices(dialog).getCount());
	}

	@Test
	public void noAdapter() throws Exception {
		// With no adapter, the Bluetooth button must end in this alert and leave the dialog's main
		// layer shown.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Dialog dialog = openBluetooth(false);
		assertEquals("Bluetooth is not available.", TestApp.alert());
		assertTrue(dialog.findViewById(R.id.view_connections_layer_main).isShown());
	}

	@Test
	public void failedConnectResetsDialog() throws Exception {
		Dialog dialog = openBluetooth(true);
		// the shadow throws its connect exception on a closed socket
		BluetoothSocket socket = pc().createRfcommSocketToServiceRecord(UUID.randomUUID());
		shadowOf(socket).setConnectException(new IOException("read failed"));
		socket.close();
		devices(dialog).performItemClick(null, 0, 0);
		TestApp.idleFor(2000);

		// The failed connect reaches the UI as an alert holding the exception message, and the
		// dialog goes back to its Connections title with the close button enabled.
		TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("read failed", TestApp.alert());
		assertEquals("Connections", TestApp.text(dialog, R.id.view_connections_text_title));
		assertTrue(dialog.findViewById(R.id.view_connections_button_close).isEnabled());
	}
}
