/*
 * Tests the Wi-Fi path of the connection dialog against a GamepadServer on a local port. A good
 * connect sends the two settings and saves the address, and an empty address is refused. A server
 * with too old a version is dropped, a refused port resets the dialog, and the last server is
 * connected again on the next start. Disconnecting from the info dialog brings the connection
 * dialog back.
 */
package com.briletro.mobilePS3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	@Rule
	public final TestApp app = new TestApp();

	@Test
	public void connectsAndSendsSettings() throws Exception {
		// listen(0) lets the system pick a free port, and its return value is that port.
		String address = "127.0.0.1:" + app.server.listen(0);
		MainActivity activity = app.start().get();
		TestApp.connectWifi(address);

		TestApp.await(() -> app.server.received().size() == 2 && !TestApp.dialog().isShowing());
		assertEquals("[set|generalData|50:5, set|generalData|51:1]", app.server.received().toString());
		// The connection button's background must change to wifi_on once the link is up.
		TestApp.await(() -> shadowOf(activity.findViewById(R.id.tBtn_Connection).getBackground()).getCreatedFromResId() == R.drawable.wifi_on);
		assertEquals(1, App.settings.lastConnection);
		assertEquals(address, App.settings.serverIP);
	}

	@Test
	public void emptyAddressIsInvalid() throws Exception {
		MainActivity activity = app.start().get();
		TestApp.connectWifi("");
		assertEquals("Invalid IP Address", TestApp.alert());
		// An address that fails validation creates no client.
		assertNull(activity.client);
	}

	@Test
	public void oldServerIsDropped() throws Exception {
		app.server.setVersion("1.0.0.0");
		int port = app.server.listen(0);
		app.start();
		TestApp.connectWifi("127.0.0.1:" + port);

		TestApp.await(() -> app.server.closedLinks() == 1 && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(TestApp.alert(), TestApp.alert().contains("version 1.1.0.0 is required"));
	}

	@Test
	public void refusedConnectionResetsDialog() throws Exception {
		int port;
		// Binding and closing a ServerSocket yields a port with nothing listening, so a connect to
		// it is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		app.start();
		Dialog dialog = TestApp.dialog();
		TestApp.connectWifi("127.0.0.1:" + port);

		TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(TestApp.alert(), TestApp.alert().contains("refused"));
		assertEquals("Connections", TestApp.text(dialog, R.id.view_connections_text_title));
		assertTrue(dialog.findViewById(R.id.view_connections_button_close).isEnabled());
	}

	@Test
	public void reconnectsToTheLastServer() throws Exception {
		// The first run connects and ends; the next start must connect by itself without the
		// address being typed, leaving the server with four messages, two for each link.
		app.connect().pause().stop().destroy();
		app.start();
		Dialog dialog = TestApp.dialog();
		TestApp.idleFor(2000);
		TestApp.await(() -> app.server.received().size() == 4 && !dialog.isShowing());
	}

	@Test
	public void connectionInfoAndDisconnect() throws Exception {
		MainActivity activity = app.connect().get();

		activity.findViewById(R.id.tBtn_Connection).performClick();
		Dialog info = TestApp.dialog();
		assertEquals("Wifi Connection", TestApp.text(info, R.id.view_connection_info_detials_text_connection));
		// Right after connecting, the duration must show zero hours and minutes.
		assertTrue(TestApp.text(info, R.id.view_connection_info_detials_text_time).startsWith("Duration 0:0:"));
		info.findViewById(R.id.view_connection_info_button_disconnect).performClick();

		// the dialog comes back once the link has closed
		TestApp.await(() -> app.server.closedLinks() == 1 && TestApp.dialog().isShowing());
		assertFalse(info.isShowing());
		assertTrue(TestApp.dialog().findViewById(R.id.view_connections_layer_wifi).isShown());
	}
}
