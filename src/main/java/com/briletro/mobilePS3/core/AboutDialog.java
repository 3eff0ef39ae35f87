/*
 * Shows an alert with the app's name, its installed version name and the oldest server version it
 * works with, taken from App.SERVER_COMPAT_VERSION.
 */
package com.briletro.mobilePS3.core;

import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.briletro.mobilePS3.App;
import com.briletro.mobilePS3.MainActivity;
import com.briletro.mobilePS3.R;

public class AboutDialog {

	private MainActivity activity;

	public AboutDialog(MainActivity activity) {
		this.activity = activity;
	}

	public void show() {
		// Stays empty if the package lookup fails, leaving "Version " with nothing after it.
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.app_name)
				.setMessage("Version " + version + "\n"
						+ "Requires Mobile Gamepad server " + App.SERVER_COMPAT_VERSION + " or later.")
				.setPositiveButton(R.string.ok, null);
		builder.show();
	}
}
