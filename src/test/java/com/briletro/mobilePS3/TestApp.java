package com.briletro.mobilePS3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// Starts the app as the launcher does, connects it as a user would, and waits for what follows
final class TestApp {

	static ActivityController<MainActivity> start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		@SuppressWarnings("unchecked")
		ActivityController<MainActivity> app = (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, launch);
		return app.setup();
	}

	// In the connection dialog: Wi-Fi, type the address, CONNECT, and the dialog's delay
	static void connectWifi(String address) {
		Dialog dialog = dialog();
		dialog.findViewById(R.id.view_connections_button_wifi).performClick();
		((EditText) dialog.findViewById(R.id.view_connections_layer_wifi_text)).setText(address);
		dialog.findViewById(R.id.view_connections_button_close).performClick();
		idleFor(2000);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// Runs the main looper until the condition holds, five seconds at most
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		idle();
		assertTrue(condition.getAsBoolean());
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}
}
