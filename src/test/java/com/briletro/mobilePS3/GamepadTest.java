package com.briletro.mobilePS3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briletro.mobilePS3.graphics.GCircle;
import com.briletro.mobilePS3.graphics.GamepadDrawingThread;
import com.briletro.mobilePS3.graphics.GamepadSurface;

import java.lang.reflect.Field;
import java.util.List;

import mobilegamepad.GamepadServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

// Connected to the stand-in, on a screen wide enough for L1-R2, the right stick and the mouse
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class GamepadTest {

	@Rule
	public final TestApp app = new TestApp();

	private MainActivity activity;
	private GamepadSurface surface;
	private List<GCircle> buttons;

	// The gamepad surface created as Android creates it; its drawing thread stopped, its buttons kept
	private void startGamepad() throws Exception {
		// connect() leaves the server holding the two settings messages, which sent() skips.
		activity = app.connect().get();
		surface = (GamepadSurface) ((ViewGroup) activity.findViewById(R.id.panelMid)).getChildAt(0);
		// The drawing thread's buttons are read only after the surface is created. Destroying it
		// at once stops the drawing, so touches are tested without a drawing loop.
		surface.surfaceCreated(surface.getHolder());
		surface.surfaceDestroyed(surface.getHolder());
		// drawingThread is private, so it is read by reflection. The name must match the field in
		// GamepadSurface.
		Field thread = GamepadSurface.class.getDeclaredField("drawingThread");
		thread.setAccessible(true);
		buttons = ((GamepadDrawingThread) thread.get(surface)).buttons;
	}

	private void touch(int action, float x, float y) {
		// One pointer at (x, y), with zero down time, event time and meta state.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	// Touches the button at that index of the drawing thread's list, moves to each (dx, dy) from its centre and lets go
	private void drag(int index, float... moves) {
		// Each move is an offset from the centre, not from the last move, and the release lands
		// where the last move ended.
		float cX = buttons.get(index).cX, cY = buttons.get(index).cY, x = cX, y = cY;
		touch(MotionEvent.ACTION_DOWN, x, y);
		// moves must hold an even count: dx, dy pairs.
		for (int i = 0; i < moves.length; i += 2)
			touch(MotionEvent.ACTION_MOVE, x = cX + moves[i], y = cY + moves[i + 1]);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	// What the stand-in received after the settings, once it holds that many messages
	private String sent(int count) throws InterruptedException {
		// Two settings messages come first, so sent(2) waits for four messages and returns the
		// last two. Extra messages would make the caller's equality fail.
		TestApp.await(() -> app.server.received().size() >= 2 + count);
		List<String> all = app.server.received();
		return all.subList(2, all.size()).toString();
	}

	@Test
	public void touchSendsKeysAndMouse() throws Exception {
		startGamepad();
		drag(10, 0, 0); // the cross
		float r = buttons.get(0).radius * 0.6f; // up and right, past 0.6 of the left stick's radius, then on to up and left
		drag(1, r, -r, -r, -r);
		drag(16, buttons.get(15).radius, 0); // the right stick
		// The expected mouse x is the drag distance over 10, truncated: a distance of 57 would
		// give 5.
		int x = (int) (buttons.get(15).radius / 10);
		// ":0" presses a key and ":1" releases it, as the cross's 9:0 then 9:1 shows.
		assertEquals("[set|keysData|9:0, set|keysData|9:1, set|keysData|4:0, set|keysData|3:0, set|keysData|3:1, set|keysData|4:0, set|keysData|2:0, "
				+ "set|keysData|4:1, set|keysData|2:1, set|mouseData|1:0:0, set|mouseData|0:" + x + ":0, set|mouseData|1:0:0]", sent(12));
	}

	@Test
	public void accelerometerPressesArrowsWhileTheCircleIsHeld() throws Exception {
		startGamepad();
		activity.findViewById(R.id.tBtn_Accel).performClick();
		// The toggle shows accel_on and sets App.motionMode, which TestApp resets before each
		// test.
		assertEquals(R.drawable.accel_on, shadowOf(activity.findViewById(R.id.tBtn_Accel).getBackground()).getCreatedFromResId());
		assertTrue(App.motionMode);

		GCircle circle = buttons.get(0);
		// Tilt keys are sent only while this circle is held.
		touch(MotionEvent.ACTION_DOWN, circle.cX, circle.cY);
		// tilt: the low-passed y goes 1.0, 1.8, 2.44, then 2.43 (less than the sensitivity 5 / 250f back), then 1.944
		for (float y : new float[] { 5, 5, 5, 2.39f })
			tilt(y);
		// Start's message marks a place in the stream, showing which key changes came before it.
		activity.findViewById(R.id.tBtn_Start).performClick();
		assertEquals("[set|keysData|3:0, set|generalData|101]", sent(2));
		tilt(0);
		// After letting go, the next reading releases keys 2 to 5, including those that were not
		// pressed.
		touch(MotionEvent.ACTION_UP, circle.cX, circle.cY);
		tilt(0);
		assertEquals("[set|keysData|3:0, set|generalData|101, set|keysData|3:1, "
				+ "set|keysData|2:1, set|keysData|3:1, set|keysData|4:1, set|keysData|5:1]", sent(7));
	}

	@Test
	public void tiltReleasesTheKeyItTurnsFrom() throws Exception {
		startGamepad();
		activity.findViewById(R.id.tBtn_Accel).performClick();
		touch(MotionEvent.ACTION_DOWN, buttons.get(0).cX, buttons.get(0).cY);
		// the low-passed y: 2.0 forward, 0.6 across 1 and back, -0.52 further, then held
		for (float y : new float[] { 10, -5, -5, -0.52f })
			tilt(y);
		activity.findViewById(R.id.tBtn_Start).performClick();
		tilt(5); // 0.584: turning forward again
		assertEquals("[set|keysData|3:0, set|keysData|3:1, set|keysData|2:0, set|generalData|101, set|keysData|2:1]", sent(5));
	}

	private void tilt(float y) throws InterruptedException {
		Thread.sleep(20); // MotionHandler reads the sensor every 10 ms at most
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, y, 9 }).build());
	}

	@Test
	public void gamesListSendsTheChosenGame() throws Exception {
		// Replaces the rule's server before connect() listens, so this one offers the two games
		// and the rule stops it.
		app.server = new GamepadServer("Racer", "Soccer");
		MainActivity activity = app.connect().get();
		activity.findViewById(R.id.tBtn_List).performClick();
		TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog games = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select Game", shadowOf(games).getTitle().toString());
		assertEquals("Soccer", shadowOf(games).getItems()[1].toString());
		shadowOf(games).clickOnItem(1);
		// The list is asked for with get, and the choice is sent as its index, 1.
		assertEquals("[get|generalData|100, set|generalData|100:1]", sent(2));
	}

	@Test
	public void emptyGamesList() throws Exception {
		MainActivity activity = app.connect().get();
		activity.findViewById(R.id.tBtn_List).performClick();
		TextView notice = activity.findViewById(R.id.settings_theme_text);
		// The default server has no games, so the notice shows this text.
		TestApp.await(() -> notice.isShown() && notice.getText().toString().equals("Games list is empty"));
	}

	@Test
	public void startAndPause() throws Exception {
		MainActivity activity = app.connect().get();
		activity.findViewById(R.id.tBtn_Start).performClick();
		activity.findViewById(R.id.tBtn_Pause).performClick();
		assertEquals("[set|generalData|101, set|generalData|102]", sent(2));
	}

	@Test
	public void volumeKeys() throws Exception {
		MainActivity activity = app.connect().get();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// the notice shows the volume: 0 + 10, or the stand-in's answer if it came first
		TextView notice = activity.findViewById(R.id.settings_theme_text);
		// Checked at once, before the server's answer may have arrived, so either value can show.
		assertTrue(notice.isShown() && notice.getText().toString().matches("(10|60)%"));
		assertEquals("[set|generalData|200:+10]", sent(1));
		TestApp.await(() -> activity.currentAudio == 60); // the stand-in's volume, 50 at first

		// With audio controls off the volume key is not consumed.
		App.settings.audioControls = false;
		TestApp.idleFor(500);
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))); // left to Android's volume
		activity.findViewById(R.id.tBtn_Start).performClick();
		// Only Start follows the volume-up, so volume-down sent nothing.
		assertEquals("[set|generalData|200:+10, set|generalData|101]", sent(2));
	}
}
