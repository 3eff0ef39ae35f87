package com.briletro.mobilePS3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobilegamepad.GamepadServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

// Starts the app as the launcher does and the PC server stand-in, connects them as a user would,
// waits for what follows, and ends both after each test
final class TestApp extends ExternalResource {

	/**
	 * A test may replace it before connect(), and after() then stops the replacement.
	 */
	GamepadServer server = new GamepadServer();
	/**
	 * Every controller started, so after() can destroy those a test left alive.
	 */
	private final List<ActivityController<MainActivity>> started = new ArrayList<>();

	ActivityController<MainActivity> start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The manifest's launch intent, so tests start whichever activity the launcher would. The
		// cast assumes it is MainActivity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		@SuppressWarnings("unchecked")
		ActivityController<MainActivity> app = (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, launch);
		started.add(app);
		return app.setup();
	}

	// The app started and connected over Wi-Fi to the stand-in, which has its settings
	ActivityController<MainActivity> connect() throws Exception {
		// Port 0 lets the system pick a free port, which listen returns.
		int port = server.listen(0);
		ActivityController<MainActivity> app = start();
		connectWifi("127.0.0.1:" + port);
		// The two settings messages and the closed dialog mark the connect as done.
		await(() -> server.received().size() == 2 && !dialog().isShowing());
		return app;
	}

	// In the connection dialog: Wi-Fi, type the address, CONNECT, and the dialog's delay
	static void connectWifi(String address) {
		Dialog dialog = dialog();
		dialog.findViewById(R.id.view_connections_button_wifi).performClick();
		((EditText) dialog.findViewById(R.id.view_connections_layer_wifi_text)).setText(address);
		dialog.findViewById(R.id.view_connections_button_close).performClick();
		// The 2000 ms must cover the dialog's delay, or the connect has not started yet.
		idleFor(2000);
	}

	// A new process: the app's static state as it starts
	@Override
	protected void before() {
		// Static fields outlive an activity and would otherwise carry state from one test into the
		// next.
		App.motionMode = false;
		App.motionOn = false;
	}

	@Override
	protected void after() {
		for (ActivityController<MainActivity> app : started) {
			// Activities a test already destroyed are skipped, so none is destroyed twice.
			if (!app.get().isDestroyed())
				app.destroy();
		}
		try {
			server.stop();
		} catch (InterruptedException e) {
			// An interrupt while stopping fails the test.
			throw new AssertionError(e);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// Runs the main looper until the condition holds, five seconds at most
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 500 tries with 10 ms sleeps. A final idle and check still count a change that comes
		// late.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			// The sleep lets the connection and server threads run, while idle runs what they post
			// to the main looper.
			Thread.sleep(10);
		}
		idle();
		assertTrue(condition.getAsBoolean());
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
