/*
 * Robolectric tests of the screens around the gamepad: the settings activity and how its choices
 * are kept and sent to the server, the About, Help and Settings entries of the menu, the tutorial
 * pager, and voice commands through the shadow speech recognizer. Activities are driven through
 * ActivityController, so pause, resume and destroy happen in the order Android would use. menu()
 * opens the popup behind the menu button. The server's messages are read after its first two,
 * which the connection sends at the start.
 */
package com.briletro.mobilePS3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briletro.mobilePS3.tutorial.TutorialActivity;
import com.briletro.mobilePS3.voice.VoiceCommands;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public final TestApp app = new TestApp();

	// The menu button's popup, and one of its items chosen
	private static Menu menu(MainActivity activity, int choice) {
		activity.findViewById(R.id.tBtnMenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Choice 0 only opens the popup, so the caller can read its items without picking one.
		if (choice != 0)
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(choice));
		return popup.getMenu();
	}

	private static int background(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void settingsAreKeptAndSent() throws Exception {
		ActivityController<MainActivity> main = app.connect();
		menu(main.get(), R.id.action_settings);
		// The intent the menu started is built into a SettingsActivity, and main is paused as if
		// that screen covered it.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity());
		main.pause();
		SettingsActivity screen = settings.setup().get();

		screen.findViewById(R.id.settings_theme_button).performClick();
		// Confirming the theme dialog unchanged keeps the black default, as the preview shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // OK as it is
		TestApp.idle();
		assertEquals(Color.BLACK, background(screen.findViewById(R.id.settings_theme_preview)));
		screen.findViewById(R.id.settings_theme_button).performClick();
		AlertDialog themes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[White, Black]", Arrays.toString(shadowOf(themes).getItems()));
		// Picking the first item, White, and confirming turns the preview white.
		shadowOf(themes).clickOnItem(0);
		themes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(Color.WHITE, background(screen.findViewById(R.id.settings_theme_preview)));
		// These three clicks toggle the settings that the check after the restart expects all to
		// be false.
		screen.findViewById(R.id.settings_vibration_check).performClick();
		screen.findViewById(R.id.settings_audio_control_check).performClick();
		screen.findViewById(R.id.settings_keysmode_button).performClick();
		((SeekBar) screen.findViewById(R.id.settings_sensor_sensitivity)).setProgress(8);
		// The label follows the seek bar at once, before the settings screen closes.
		assertEquals("Sensor sensitivity (8):", ((TextView) screen.findViewById(R.id.settings_sensor_sensitivity_text)).getText().toString());

		// Closing the settings screen and resuming main applies the white theme and sends two more
		// messages; the server then holds 50:8 and 51:0 as its third and fourth, the 8 matching
		// the seek bar.
		settings.pause().stop().destroy();
		main.resume();
		assertEquals(Color.WHITE, background(main.get().findViewById(R.id.baseLayout)));
		TestApp.await(() -> app.server.received().size() == 4);
		assertEquals("[set|generalData|50:8, set|generalData|51:0]", app.server.received().subList(2, 4).toString());

		main.pause().stop().destroy();
		// A new launch must still show white, and App.settings must keep the toggles and the
		// sensitivity of 8.
		MainActivity next = app.start().get();
		assertEquals(Color.WHITE, background(next.findViewById(R.id.baseLayout)));
		assertFalse(App.settings.vibration || App.settings.audioControls || App.settings.continousKeysMode);
		assertEquals(8, App.settings.sensorSensitivity);
	}

	@Test
	public void menuAboutAndTutorial() throws Exception {
		MainActivity activity = app.start().get();
		// The launch started the tutorial, which would otherwise be the next started activity that
		// the Help check reads.
		shadowOf(activity).clearNextStartedActivities(); // the first run's tutorial
		// A bare PopupMenu's menu lets onCreateOptionsMenu be checked apart from the button's
		// popup; both must list About, Help and Settings in that order.
		Menu options = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(options);
		for (Menu menu : new Menu[] { menu(activity, 0), options })
			assertEquals("About Help Settings", menu.getItem(0).getTitle() + " " + menu.getItem(1).getTitle() + " " + menu.getItem(2).getTitle());

		shadowOf(activity).clickMenuItem(R.id.action_about);
		String about = TestApp.alert();
		assertEquals("Mobile PS3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The About message must contain 1.0 and App.SERVER_COMPAT_VERSION, the two values
		// AboutDialog puts in it.
		assertTrue(about, about.contains("1.0") && about.contains(App.SERVER_COMPAT_VERSION));

		menu(activity, R.id.action_help);
		ActivityController<TutorialActivity> help = Robolectric.buildActivity(TutorialActivity.class, shadowOf(activity).getNextStartedActivity());
		TutorialActivity tutorial = help.setup().get();
		ViewPager pages = tutorial.findViewById(R.id.act_tutorial_viewpager);
		int[] layers = { R.id.fragment_tutorial_p_0, R.id.fragment_tutorial_p_1, R.id.fragment_tutorial_p_2, R.id.fragment_tutorial_p_3, R.id.fragment_tutorial_p_4 };
		// Each of the five pages must show its own layer and not the next page's; the modulo makes
		// page 4 compare with page 0. Next on the last page finishes the tutorial.
		for (int page = 0; page < 5; page++) {
			assertEquals(page, pages.getCurrentItem());
			assertTrue(pages.getChildAt(page).findViewById(layers[page]).isShown());
			assertFalse(pages.getChildAt(page).findViewById(layers[(page + 1) % 5]).isShown());
			assertFalse(tutorial.isFinishing());
			tutorial.findViewById(R.id.act_tutorial_next).performClick();
		}
		assertTrue(tutorial.isFinishing());

		// A tutorial opened on its own also finishes on Back.
		TutorialActivity again = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	@Test
	public void voiceCommandsShowWhatIsHeard() throws Exception {
		MainActivity activity = app.start().get();
		// Enabling voice commands must start listening with the speech-recognition intent.
		new VoiceCommands(activity).setEnabled(true);
		ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		recognizer.triggerOnReadyForSpeech(new Bundle());
		// When the recognizer is ready, the music stream must not be muted.
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("jump")));
		recognizer.triggerOnResults(results);
		TextView notice = activity.findViewById(R.id.settings_theme_text);
		// The recognized word appears in the same notice view the gamepad uses for volume and
		// games-list messages.
		TestApp.await(() -> notice.isShown() && notice.getText().toString().equals("jump"));
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC)); // muted again to listen again
	}
}
