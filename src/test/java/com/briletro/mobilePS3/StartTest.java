/*
 * Checks a plain launch. The gamepad surface must be the first child of panelMid, and the six
 * toolbar buttons must show their captions in order. The background must be black, the tutorial
 * must be started, and the connection dialog must open on its main layer with the Wi-Fi and
 * Bluetooth choices.
 */
package com.briletro.mobilePS3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briletro.mobilePS3.graphics.GamepadSurface;
import com.briletro.mobilePS3.tutorial.TutorialActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public final TestApp app = new TestApp();

	@Test
	public void launcherOpensGamepadTutorialAndConnectionDialog() throws Exception {
		MainActivity activity = app.start().get();

		ViewGroup panelMid = activity.findViewById(R.id.panelMid);
		assertTrue(panelMid.getChildAt(0) instanceof GamepadSurface);
		String words = "";
		for (int id : new int[] { R.id.tBtn_Connection, R.id.tBtn_Accel, R.id.tBtn_Gyro, R.id.tBtn_List, R.id.tBtn_Pause, R.id.tBtn_Start }) {
			assertTrue(activity.findViewById(id).isShown());
			// Each caption is the second child of the button's parent; a hidden caption adds
			// nothing, so the joined string also proves that each one is shown.
			TextView word = (TextView) ((ViewGroup) activity.findViewById(id).getParent()).getChildAt(1);
			words += word.isShown() ? word.getText() + " " : "";
		}
		assertEquals("Link Accel Gyro List Pause Start ", words);
		View base = activity.findViewById(R.id.baseLayout);
		assertEquals(Color.BLACK, ((ColorDrawable) base.getBackground()).getColor());

		// The launch must start TutorialActivity as its next activity.
		assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		Dialog dialog = TestApp.dialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.findViewById(R.id.view_connections_layer_main).isShown());
		assertTrue(dialog.findViewById(R.id.view_connections_button_wifi).isShown());
		assertTrue(dialog.findViewById(R.id.view_connections_button_bluetooth).isShown());
	}
}
