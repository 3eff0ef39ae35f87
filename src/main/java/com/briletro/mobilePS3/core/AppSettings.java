/*
 * Keeps user preferences as public fields and stores them in the root activity's private
 * SharedPreferences. Load fills the fields from fixed keys and uses a default for each missing
 * key. Save writes the same keys back in one commit. The constructor needs App.actRoot to be set
 * already.
 */
package com.briletro.mobilePS3.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.briletro.mobilePS3.App;

public class AppSettings {

	public int lastConnection;
	public String bluetoothDevice;
	public String serverIP;
	public int theme;
	public boolean firstRun;
	public boolean firstHelp;
	public boolean audioControls;
	public boolean accelerometer;
	public boolean gyroscope;
	public boolean continousKeysMode;
	public boolean autoConnect;
	public int sensorSensitivity;
	
	public boolean vibration;

	private SharedPreferences prefs;
	
	public AppSettings() {
		
		prefs = App.actRoot.getPreferences(Context.MODE_PRIVATE);
	}
	
	/**
	 * Theme 0 gives white and 1 gives black. Any other theme gives 0, which is a fully transparent
	 * colour int.
	 */
	public int getThemeColor(){
		
		switch (theme) {
		case 0:
			return Color.rgb(255, 255, 255);
		case 1:
			return Color.rgb(0, 0, 0);
			
		}
		
		return 0;
	}
	
	public void Save() {

		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("start", firstRun);
		editor.putBoolean("help", firstHelp);
		editor.putString("sip", serverIP);
		editor.putString("bdev", bluetoothDevice);
		editor.putInt("lconnection", lastConnection);
		editor.putInt("theme", theme);
		editor.putBoolean("audio", audioControls);
		editor.putBoolean("vibration", vibration);
		editor.putBoolean("accel", accelerometer);
		editor.putBoolean("gyro", gyroscope);
		editor.putInt("ss", sensorSensitivity);
		editor.putBoolean("cmode", continousKeysMode);

		// commit writes synchronously, so the values are stored before Save returns.
		editor.commit();

	}

	/**
	 * With nothing stored, first run and help are on and the theme is 1 (black in getThemeColor).
	 * Audio, vibration and continuous keys are on, both motion options are off, and sensitivity is
	 * 5.
	 */
	public void Load() {

		firstRun = prefs.getBoolean("start", true);
		firstHelp = prefs.getBoolean("help", true);
		serverIP = prefs.getString("sip", "");
		bluetoothDevice = prefs.getString("bdev", "");
		lastConnection = prefs.getInt("lconnection", 0);
		theme = prefs.getInt("theme", 1);
		audioControls = prefs.getBoolean("audio", true);
		vibration = prefs.getBoolean("vibration", true);
		accelerometer = prefs.getBoolean("accel", false);
		gyroscope = prefs.getBoolean("gyro", false);
		sensorSensitivity = prefs.getInt("ss", 5);
		continousKeysMode = prefs.getBoolean("cmode", true);
	}
}
