package com.briletro.mobilePS3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import java.net.ServerSocket;

import mobilegamepad.GamepadServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	private final GamepadServer server = new GamepadServer();

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void connectsAndSendsSettings() throws Exception {
		String address = "127.0.0.1:" + server.listen(0);
		MainActivity activity = TestApp.start().get();
		Dialog dialog = TestApp.dialog();
		TestApp.connectWifi(address);

		TestApp.await(() -> server.received().contains("set|generalData|51:1"));
		assertEquals("set|generalData|50:5", server.received().get(0));
		assertFalse(dialog.isShowing());
		assertEquals(R.drawable.wifi_on, shadowOf(activity.findViewById(R.id.tBtn_Connection).getBackground()).getCreatedFromResId());
		assertEquals(1, App.settings.lastConnection);
		assertEquals(address, App.settings.serverIP);
	}

	@Test
	public void emptyAddressIsInvalid() throws Exception {
		MainActivity activity = TestApp.start().get();
		TestApp.connectWifi("");
		assertEquals("Invalid IP Address", alert());
		assertNull(activity.client);
	}

	@Test
	public void oldServerIsDropped() throws Exception {
		server.setVersion("1.0.0.0");
		int port = server.listen(0);
		TestApp.start();
		TestApp.connectWifi("127.0.0.1:" + port);

		TestApp.await(() -> server.closedLinks() == 1);
		assertTrue(alert().contains("version 1.1.0.0 is required"));
	}

	@Test
	public void refusedConnectionResetsDialog() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		TestApp.start();
		Dialog dialog = TestApp.dialog();
		TestApp.connectWifi("127.0.0.1:" + port);

		TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(alert().contains("refused"));
		assertEquals("Connections", ((TextView) dialog.findViewById(R.id.view_connections_text_title)).getText().toString());
		assertTrue(dialog.findViewById(R.id.view_connections_button_close).isEnabled());
	}

	@Test
	public void reconnectsToTheLastServer() throws Exception {
		int port = server.listen(0);
		ActivityController<MainActivity> first = TestApp.start();
		TestApp.connectWifi("127.0.0.1:" + port);
		TestApp.await(() -> server.received().size() == 2);
		first.pause().stop().destroy();

		TestApp.start();
		Dialog dialog = TestApp.dialog();
		TestApp.idleFor(2000);
		TestApp.await(() -> server.received().size() == 4);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void connectionInfoAndDisconnect() throws Exception {
		int port = server.listen(0);
		MainActivity activity = TestApp.start().get();
		TestApp.connectWifi("127.0.0.1:" + port);
		TestApp.await(() -> server.received().size() == 2);

		activity.findViewById(R.id.tBtn_Connection).performClick();
		Dialog info = TestApp.dialog();
		assertEquals("Wifi Connection", ((TextView) info.findViewById(R.id.view_connection_info_detials_text_connection)).getText().toString());
		assertTrue(((TextView) info.findViewById(R.id.view_connection_info_detials_text_time)).getText().toString().startsWith("Duration 0:0:"));
		info.findViewById(R.id.view_connection_info_button_disconnect).performClick();

		TestApp.await(() -> server.closedLinks() == 1);
		assertFalse(info.isShowing());
		assertTrue(TestApp.dialog().isShowing());
		assertTrue(TestApp.dialog().findViewById(R.id.view_connections_layer_wifi).isShown());
	}
}
