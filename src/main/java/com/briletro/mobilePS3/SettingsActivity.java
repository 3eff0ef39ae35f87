/*
 * Edits the shared App.settings object in place. Each checkbox listener writes its flag at once,
 * the seek bar writes sensorSensitivity as it moves, and the theme dialog writes the theme index
 * on Ok. The controls are filled from settings in onCreate for sensitivity and in onResume for the
 * checkboxes and theme preview. When the screen stops, it asks App.actRoot to resend sensitivity
 * and key mode so a connected server gets the new values. Saving to storage happens in
 * MainActivity's onStop.
 */
package com.briletro.mobilePS3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class SettingsActivity extends Activity {

	/**
	 * Theme index picked in the open dialog; it is written to settings only when Ok is pressed.
	 */
	int mSelectedItem;
	SeekBar sSensorSensitivity;
	TextView txtTheme;
	TextView txtSensorSensitivity;
	RelativeLayout cModeLayer;
	ImageView themePreview;
	RelativeLayout btnTheme;
	CheckBox chkAudio;
	CheckBox chkVibration;
	CheckBox chkCMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);

		btnTheme = (RelativeLayout) findViewById(R.id.settings_theme_button);
		themePreview = (ImageView) findViewById(R.id.settings_theme_preview);
		chkAudio = (CheckBox) findViewById(R.id.settings_audio_control_check);
		chkVibration = (CheckBox) findViewById(R.id.settings_vibration_check);
		chkCMode = (CheckBox) findViewById(R.id.settings_keysmode_check);
		txtTheme = (TextView) findViewById(R.id.settings_theme_text);
		txtSensorSensitivity = (TextView) findViewById(R.id.settings_sensor_sensitivity_text);
		sSensorSensitivity = (SeekBar) findViewById(R.id.settings_sensor_sensitivity);
		cModeLayer = (RelativeLayout) findViewById(R.id.settings_keysmode_button);

		btnTheme.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectTheme();
			}
		});

		chkAudio.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				App.settings.audioControls = isChecked;
			}
		});

		chkVibration.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				App.settings.vibration = isChecked;
			}
		});
		
		chkCMode.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				App.settings.continousKeysMode = isChecked;
			}
		});
		
		sSensorSensitivity.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateSensorLabel(progress);
			}
		});

		cModeLayer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the row toggles the checkbox, which fires its listener and updates the
				// setting.
				chkCMode.setChecked(!chkCMode.isChecked());
			}
		});

		// Use black text on API 10 and below
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			txtTheme.setTextColor(Color.parseColor("#000000"));
			chkVibration.setTextColor(Color.parseColor("#000000"));
			chkAudio.setTextColor(Color.parseColor("#000000"));
		}
		
		// -1 fills the bar and label from the stored value without overwriting it.
		updateSensorLabel(-1);
	}

	/**
	 * A progress of -1 means "read the stored value"; any other value is stored first. Example:
	 * progress 80 sets sensorSensitivity to 80 and the label to "... (80):". setProgress with the
	 * bar's current value does not fire onProgressChanged again.
	 */
	private void updateSensorLabel(int progress) {
		
		int value = App.settings.sensorSensitivity;
		if(progress > -1){
			value = App.settings.sensorSensitivity = progress;
		}
		sSensorSensitivity.setProgress(value);
		txtSensorSensitivity.setText(getText(R.string.settings_sensor_sensitivity) + " (" + (value)
				+ "):");
	}
	
	@Override
	protected void onResume() {
		// Refreshed on every resume so the controls match the shared settings.
		themePreview.setBackgroundColor(App.settings.getThemeColor());
		chkAudio.setChecked(App.settings.audioControls);
		chkVibration.setChecked(App.settings.vibration);
		chkCMode.setChecked(App.settings.continousKeysMode);
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// Pushes the changed values through MainActivity. Sensitivity is sent only while
		// connected; key mode is sent in any case.
		App.actRoot.updateSensitivity();
		App.actRoot.updateKeysMode();
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so this screen has no menu items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The dialog cannot be cancelled. Cancel discards mSelectedItem, and Ok commits it and updates
	 * the preview color.
	 */
	private void selectTheme() {
		mSelectedItem = App.settings.theme;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Theme")
				.setSingleChoiceItems(R.array.themes, App.settings.theme, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mSelectedItem = which;
							}
						})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								App.settings.theme = mSelectedItem;
								themePreview.setBackgroundColor(App.settings.getThemeColor());
							}
						})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}
}
