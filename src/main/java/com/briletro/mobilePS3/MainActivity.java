/*
 * Hosts the gamepad screen: it puts a GamepadSurface in the middle panel, wires the bottom buttons
 * to PacketFactory commands, and passes accelerometer events to MotionHandler while the activity
 * is resumed. A connection is started through ConnectionDialog. When connectionEvents reports
 * success, the packet factory is bound to the client and the saved sensitivity and key mode are
 * sent to the server. Incoming data goes to MessageHandler, and errors disconnect the client and
 * reset an open dialog. Settings live in the shared App.settings object, loaded in onCreate and
 * saved in onStop, and App.actRoot points at this instance so SettingsActivity can call its public
 * update methods.
 */
package com.briletro.mobilePS3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.briletro.mobilePS3.connections.PacketFactory;
import com.briletro.mobilePS3.connections.bluetooth.BluetoothConnection;
import com.briletro.mobilePS3.connections.core.BaseConnection;
import com.briletro.mobilePS3.connections.core.IConnectionEvents;
import com.briletro.mobilePS3.connections.websockets.WebSocketConnection;
import com.briletro.mobilePS3.core.AboutDialog;
import com.briletro.mobilePS3.core.AppSettings;
import com.briletro.mobilePS3.core.CommandType;
import com.briletro.mobilePS3.core.MgException;
import com.briletro.mobilePS3.core.RequestType;
import com.briletro.mobilePS3.emulation.MessageHandler;
import com.briletro.mobilePS3.emulation.MotionHandler;
import com.briletro.mobilePS3.graphics.GamepadSurface;
import com.briletro.mobilePS3.tutorial.IDialogCallback;
import com.briletro.mobilePS3.tutorial.TutorialActivity;
import com.briletro.mobilePS3.voice.VoiceCommands;

public class MainActivity extends Activity implements SensorEventListener {

	// Ad
	private InterstitialAd interstitial;
	/**
	 * Volume level shown to the user, kept within 0..100 and moved in steps of 10 by
	 * HandleAudioControls; it starts at 0.
	 */
	public int currentAudio;
	/**
	 * Time in milliseconds of the last volume packet, used to allow at most one volume step per
	 * 500 ms.
	 */
	private long bufferTime;
	/**
	 * Set once the interstitial has been shown. After that, loadAd runs its callback directly and
	 * onResume no longer sets autoConnect back to true.
	 */
	private boolean adShown = false;

	// PS3 things
	GamepadSurface mSurface;
	public PacketFactory packets;
	private ConnectionDialog dlgConnection;
	private MessageHandler mHandler;
	private MotionHandler motionHandler;
	private VoiceCommands voiceCommands;
	private Vibrator vibrator;
	private boolean forcedDisconnection = false;

	// Android elements
	private LinearLayout mNotifPanel;
	private TextView mNotifText;
	private RelativeLayout mControlsLayout;
	private LinearLayout mPanel;
	private LinearLayout mBaseLayout;
	private RelativeLayout mHelpLayout;
	private ImageButton btnConnection;
	private ImageButton btnAccel;
	private ImageButton btnGyro;
	private ImageButton btnList;
	private ImageButton btnPause;
	private ImageButton btnStart;
	private ImageButton btnMenu;

	// Sensors
	private boolean btnGyroState, btnAccelState;
	private SensorManager mSensorManager;
	private Sensor mGyroscope;
	private Sensor mAccelerometer;
	private Sensor mRotation;
	private Sensor mMagnet;
	private Sensor mProximity;

	// Connection
	public BaseConnection client;
	private int connectionState;
	private int resumeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// Publishes this instance and a fresh settings object first, because the listeners below
		// and SettingsActivity reach both through App.
		App.actRoot = this;
		App.settings = new AppSettings();

		mBaseLayout = (LinearLayout) findViewById(R.id.baseLayout);
		mPanel = (LinearLayout) findViewById(R.id.panelBottom);
		mControlsLayout = (RelativeLayout) findViewById(R.id.panelMid);
		mNotifPanel = (LinearLayout) findViewById(R.id.settings_notification);
		mNotifText = (TextView) findViewById(R.id.settings_theme_text);
		btnMenu = (ImageButton) findViewById(R.id.tBtnMenu);
		mSurface = new GamepadSurface(this);
		mControlsLayout.addView(mSurface);

		packets = new PacketFactory();
		dlgConnection = new ConnectionDialog(this);
		mHandler = new MessageHandler(this);
		motionHandler = new MotionHandler(packets);
		voiceCommands = new VoiceCommands(this);

		// The surface was added after these views, so they are raised to draw on top of it.
		mNotifPanel.bringToFront();
		btnMenu.bringToFront();

		// Ad
		updateInterstitialAd();

		// Restore saved settings
		App.settings.Load();

		// Init buttons and sensors
		init();
	}

	/**
	 * Creates a new interstitial and starts loading it; loadAd shows it only once isLoaded reports
	 * true.
	 */
	private void updateInterstitialAd() {
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		interstitial.loadAd(adRequestBuilder.build());
	}

	private void init() {

		btnConnection = (ImageButton) findViewById(R.id.tBtn_Connection);
		btnAccel = (ImageButton) findViewById(R.id.tBtn_Accel);
		btnGyro = (ImageButton) findViewById(R.id.tBtn_Gyro);
		btnList = (ImageButton) findViewById(R.id.tBtn_List);
		btnPause = (ImageButton) findViewById(R.id.tBtn_Pause);
		btnStart = (ImageButton) findViewById(R.id.tBtn_Start);

		showHelpDialog();

		// On API 14+ devices without a permanent menu key, show the menu button
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& !ViewConfiguration.get(this).hasPermanentMenuKey()) {
			btnMenu.setVisibility(View.VISIBLE);
			findViewById(R.id.tBtnMenu_text).setVisibility(View.VISIBLE);
		}

		btnMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Show the main menu as a popup
				PopupMenu popup = new PopupMenu(App.actRoot, v);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Returning false leaves the click unconsumed; the item is still handled
						// by HandleMenuItem first.
						HandleMenuItem(item);
						return false;
					}
				});
				popup.inflate(R.menu.main);
				popup.show();
			}
		});

		btnConnection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A live connection opens the info dialog; otherwise the user is sent to the
				// connection dialog.
				if (client != null && client.isConnected()) {
					ConnectionInfoDialog dlgInfo = new ConnectionInfoDialog(
							App.actRoot);
					dlgInfo.show();
				} else {
					vibrate();
					initConnection();
				}
			}
		});

		btnAccel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each toggle flips its setting, swaps the icon and recomputes App.motionMode, so
				// the icon and the flag stay in step.
				App.settings.accelerometer = !App.settings.accelerometer;
				if (App.settings.accelerometer) {
					btnAccel.setBackgroundResource(R.drawable.accel_on);
				} else {
					btnAccel.setBackgroundResource(R.drawable.accel_off);
				}
				vibrate();
				updateMotion();
			}
		});

		btnGyro.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				App.settings.gyroscope = !App.settings.gyroscope;
				if (App.settings.gyroscope) {
					btnGyro.setBackgroundResource(R.drawable.gyro_on);
				} else {
					btnGyro.setBackgroundResource(R.drawable.gyro_off);
				}
				vibrate();
				updateMotion();
			}
		});

		btnList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The games list request waits until the interstitial closes, or runs at once when
				// no ad is shown.
				loadAd(new IDialogCallback() {

					@Override
					public void onClose() {
						vibrate();
						packets.getGamesList();
					}
				});
			}
		});

		btnPause.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate();
				packets.pauseGame();
			}
		});

		btnStart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vibrate();
				packets.startGame();
			}
		});

		// Saved flags are replayed by clearing them and clicking the button, so the toggle handler
		// sets them back to true and also sets the icon and App.motionMode. Example: saved
		// accelerometer true becomes false, then performClick flips it to true and shows accel_on.
		// vibrator is still null here, so the replay does not vibrate.
		if (App.settings.accelerometer) {
			App.settings.accelerometer = false;
			btnAccel.performClick();
		}

		if (App.settings.gyroscope) {
			App.settings.gyroscope = false;
			btnGyro.performClick();
		}

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Only the accelerometer is obtained; onResume registers it only when the device has one.
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * Runs callback after the interstitial is dismissed, or at once when no ad is loaded or one
	 * was already shown. The work is posted to the UI thread, so connection callbacks can call
	 * this.
	 */
	public void loadAd(final IDialogCallback callback) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (interstitial != null && interstitial.isLoaded() && !adShown) {
					// The callback runs on close, on load failure and when the user leaves the
					// app, so the gated action still happens in each case.
					interstitial.setAdListener(new AdListener() {

						@Override
						public void onAdClosed() {
							if (callback != null) {
								callback.onClose();
							}
						}

						@Override
						public void onAdFailedToLoad(int errorCode) {
							super.onAdFailedToLoad(errorCode);
							if (callback != null) {
								callback.onClose();
							}
						}

						@Override
						public void onAdLeftApplication() {
							super.onAdLeftApplication();
							if (callback != null) {
								callback.onClose();
							}
						}
					});
					interstitial.show();
					// Limits this activity instance to one interstitial.
					adShown = true;
				} else {
					callback.onClose();
				}
			}
		});
	}

	private void showHelpDialog() {
		// Check for first time use
		if (App.settings.firstHelp) {
			Intent helpInt = new Intent(this, TutorialActivity.class);
			startActivity(helpInt);
			App.settings.firstHelp = false;
		}
	}

	public void vibrate() {
		// Vibrates for 50 ms, and only when the service was obtained and the user setting allows
		// it.
		if (vibrator != null && App.settings.vibration) {
			vibrator.vibrate(50);
		}
	}

	private void initConnection() {
		// The isShowing check stops the dialog from being stacked when resume and disconnect both
		// call this.
		if (client == null || !client.isConnected()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!dlgConnection.isShowing()) {
						dlgConnection.show();
					}
				}
			});
		}
	}

	public void showMessage(final String text) {
		// Posted to the UI thread so connection callbacks can call it; the dialog cannot be
		// cancelled and only closes through Ok.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						App.actRoot);
				builder.setMessage(text)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								}).setCancelable(false);
				builder.create();
				builder.show();
			}
		});
	}

	public IConnectionEvents connectionEvents = new IConnectionEvents() {

		@Override
		public void onConnected() {
			// autoConnect is cleared after a successful connection; onResume sets it again only
			// while no ad has been shown.
			App.connectionTime = System.currentTimeMillis();
			App.settings.autoConnect = false;
			// The dialog is dismissed only after the interstitial closes, or at once when none is
			// shown, so the ad appears over it.
			if (dlgConnection.isShowing()) {
				App.actRoot.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loadAd(new IDialogCallback() {

							@Override
							public void onClose() {
								dlgConnection.dismiss();
							}
						});
					}
				});
			}
			// Binding packets to the client must come before updateSensitivity and updateKeysMode,
			// which send through packets.
			if (packets != null) {
				packets.setConnection(client);
			}
			updateConnectionSettings();
			updateSensitivity();
			updateKeysMode();
			updateConnectionState();
		}

		@Override
		public void onDisconnected() {
			// Refreshes the icon, then reopens the connection dialog unless it is already up, so
			// the user can reconnect.
			updateConnectionState();
			forcedDisconnection = true;
			if (dlgConnection != null && !dlgConnection.isShowing()) {
				initConnection();
			}
		}

		@Override
		public void onDataReceived(String data, String serverIP) {
			mHandler.parse(data);
		}

		@Override
		public void OnError(Exception e) {
			// The client's listeners are cleared before it is disconnected.
			if (client != null) {
				client.setListeners(null);
				client.disconnect();
			}
			// Only an MgException marked visible produces a message; other errors close the
			// connection without telling the user.
			if (e instanceof MgException) {
				MgException ex = (MgException) e;
				if (ex.isVisible()) {
					showMessage(ex.getMessage());
				}
			}
			if (dlgConnection.isShowing()) {
				dlgConnection.resetDialog();
			}

		}
	};

	/**
	 * Records the last transport: 1 with the server IP for WebSocket, 2 with the device address
	 * for Bluetooth. Other client types leave the settings unchanged.
	 */
	private void updateConnectionSettings() {
		if (client != null) {
			if (client instanceof WebSocketConnection) {
				App.settings.lastConnection = 1;
				App.settings.serverIP = ((WebSocketConnection) client).getIP();
			} else if (client instanceof BluetoothConnection) {
				App.settings.lastConnection = 2;
				App.settings.bluetoothDevice = ((BluetoothConnection) client).getDeviceAddress();
			}
		}
	}

	/**
	 * Only while connected: divides the setting by 250 for MotionHandler (125 gives 0.5) and sends
	 * the raw value, for example "50:125".
	 */
	public void updateSensitivity() {
		if (client != null && client.isConnected()) {
			if (motionHandler != null) {
				motionHandler.setSensitivity(App.settings.sensorSensitivity / 250f);
			}
			String data = String.valueOf(App.settings.sensorSensitivity);
			packets.sendPacket(RequestType.set, CommandType.generalData, "50:" + data);
		}
	}

	public void updateKeysMode() {
		// Sends "51:1" when continuous keys mode is on, otherwise "51:0".
		String data = String.valueOf((App.settings.continousKeysMode ? 1 : 0));
		packets.sendPacket(RequestType.set, CommandType.generalData, "51:" + data);
	}

	public void updateConnectionState() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// With no client the icon is left as it is.
				if (client != null) {
					if (client.isConnected()) {
						btnConnection.setBackgroundResource(R.drawable.wifi_on);
					} else {
						btnConnection.setBackgroundResource(R.drawable.wifi_off);
					}
				}
			}
		});

	}

	private void updateMotion() {
		// Motion mode is on when either sensor toggle is on.
		if (!App.settings.accelerometer && !App.settings.gyroscope) {
			App.motionMode = false;
		} else {
			App.motionMode = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = true;

		// With audio controls on, the volume keys are consumed and turned into remote volume steps
		// instead of changing the device volume. Other keys get default handling.
		if (App.settings.audioControls && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			HandleAudioControls(-1);
		} else if (App.settings.audioControls && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			HandleAudioControls(1);
		} else
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;

		// Releasing either volume key fades out the volume notification shown during the press.
		if (App.settings.audioControls && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			hideNotification();
		} else if (App.settings.audioControls && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			hideNotification();
		} else
			handled = super.onKeyUp(keyCode, event);

		return handled;
	}

	/**
	 * Key repeats arrive faster than 500 ms and are dropped. Example: bufferTime 0, currentAudio
	 * 95, up pressed at 1000 ms: 105 is clamped to 100, "200:+10" is sent and "100%" is shown. A
	 * repeat at 1300 ms is ignored because 300 < 500. The packet always carries a full step of 10,
	 * even when the local value is clamped.
	 */
	private void HandleAudioControls(int value) {
		int incValue = 10;

		long actualTime = System.currentTimeMillis();

		// Send at most one volume change every 500 ms
		if (actualTime - bufferTime >= 500) {
			if (value < 0) {
				currentAudio -= incValue;
				if (currentAudio < 0)
					currentAudio = 0;
				packets.sendPacket(RequestType.set, CommandType.generalData, "200:-" + incValue);
			} else {
				currentAudio += incValue;
				if (currentAudio > 100)
					currentAudio = 100;
				packets.sendPacket(RequestType.set, CommandType.generalData, "200:+" + incValue);
			}
			updateNotification(String.valueOf(currentAudio) + "%");
			bufferTime = System.currentTimeMillis();
		}
	}

	/**
	 * A background thread shows the text, sleeps 2 seconds, then hides it. Both view changes go
	 * through post so they run on the UI thread. Overlapping calls each hide the panel 2 seconds
	 * after their own start.
	 */
	public void notifyUser(String text) {
		final String msg = text;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				mNotifPanel.post(new Runnable() {

					@Override
					public void run() {
						mNotifText.setText(msg);
						mNotifPanel.setVisibility(View.VISIBLE);
					}
				});

				// Hide notification automatically after 2 seconds
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mNotifPanel.post(new Runnable() {

					@Override
					public void run() {
						hideNotification();
					}
				});
			}
		});
		t.start();
	}

	public void updateNotification(String text) {
		mNotifText.setText(text);
		// Cancels any fade-out still running so the panel shows at once; it stays until
		// hideNotification.
		mNotifPanel.clearAnimation();
		mNotifPanel.setVisibility(View.VISIBLE);
	}

	public void hideNotification() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mNotifPanel.startAnimation(anim);
		mNotifPanel.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		if (!adShown) {
			// Auto-connect is re-armed on each resume until an ad has been shown.
			App.settings.autoConnect = true;
		}
		initConnection();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The theme color is reapplied because it may have changed in SettingsActivity.
		mBaseLayout.setBackgroundColor(App.settings.getThemeColor());
		if (mAccelerometer != null) {
			mSensorManager.registerListener(this, mAccelerometer,
					SensorManager.SENSOR_DELAY_GAME);
		}
		mSurface.invalidate();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Removes every sensor registration for this listener, matching the registration in
		// onResume.
		mSensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		HandleMenuItem(item);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ids not matched here are ignored.
	 */
	private void HandleMenuItem(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_about) {
			AboutDialog dlg = new AboutDialog(this);
			dlg.show();
		} else if (id == R.id.action_help) {

			Intent helpInt = new Intent(this, TutorialActivity.class);
			startActivity(helpInt);
		} else if (id == R.id.action_settings) {
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (dlgConnection != null) {
			// Every activity result is passed, with its request and result codes, to the dialog's
			// Bluetooth client.
			dlgConnection.getBluetoothClient().handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each accelerometer event is forwarded; MotionHandler sends through the shared packets.
		motionHandler.handleSensors(event);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onStop() {
		// Persists all settings changed by this screen and SettingsActivity, including the cleared
		// firstHelp flag.
		App.settings.Save();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Listeners are cleared before disconnecting, and the client is dropped so later checks
		// see no connection.
		if (client != null) {
			client.setListeners(null);
			client.disconnect();
			client = null;
		}
		super.onDestroy();
	}
}
