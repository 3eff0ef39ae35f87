/*
 * Parses text messages from the server in which pipe-separated fields hold a numeric command
 * followed by its arguments. It shows a game picker, stores the current audio value, or compares
 * the server's version with the required one. A server that is too old is reported as a visible
 * error through the client's listeners. If the first message is not a version message, the server
 * counts as version 0.
 */
package com.briletro.mobilePS3.emulation;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.briletro.mobilePS3.App;
import com.briletro.mobilePS3.MainActivity;
import com.briletro.mobilePS3.R;
import com.briletro.mobilePS3.core.CommandType;
import com.briletro.mobilePS3.core.MgException;
import com.briletro.mobilePS3.core.RequestType;

public class MessageHandler {

	private MainActivity activity;
	private int parsedMessages;
	private String serverVersion;
	
	public MessageHandler(MainActivity activity){
		this.activity = activity;
	}
	
	public void parse(String message) {
		
		if (message == null)
			return;

		// "[|]" is a regex character class matching a literal pipe, so "100|A:B" splits into "100"
		// and "A:B". A non-numeric first field makes Integer.valueOf throw.
		String[] data = message.split("[|]");		

		int cmd = Integer.valueOf(data[0]);
		
		// If the first message lacks version info, the server is checked as version 0, so any
		// required version above 0 is reported.
		if(parsedMessages == 0 && cmd != 1010 && serverVersion == null)
			checkCompatibleServer(0);

		// The counter only goes from 0 to 1, so it serves as a "first message seen" flag.
		if (parsedMessages == 0)
			parsedMessages++;

		switch (cmd) {
		
		case 100:
			if(data.length > 1)
				showGameList(data[1]);
			else
				activity.notifyUser("Games list is empty");
			
			break;
			
		case 200:
			// This expects a second field; without one the index throws.
			App.actRoot.currentAudio = Integer.valueOf(data[1]);
			
			break;
			
		case 1010:			
			if(data.length > 1) {
				
				serverVersion = data[1];
				checkCompatibleServer(getIntVersion(serverVersion));
			}
			
			break;
			
		default:
			break;
			
		}							
	}
	
	/**
	 * Both versions are compared in their dotted-digits-joined integer form.
	 */
	public void checkCompatibleServer(int version) {
		
		int cVersion = getIntVersion(App.SERVER_COMPAT_VERSION);

		if(version < cVersion) {
			
			String msg = "Mobile Gamepad server version " + App.SERVER_COMPAT_VERSION + " is required.\n"
					+ "Please download the new version from:\n"
					+ "http://downloads.example/server";
			
			if(activity.client != null && activity.client.getListeners() != null)
				activity.client.getListeners().OnError(new MgException(msg, true));
			
		}
		
	}
	
	/**
	 * Dots are removed and the digits are parsed, so "1.2.3" gives 123. Null gives 0, and any
	 * other non-digit character throws NumberFormatException.
	 */
	private int getIntVersion(String version) {
		
		int parseInt = 0;
		
		if(version != null) {
			
			String buffer = version.replace(".", "");
			parseInt = Integer.parseInt(buffer);
			
		}
		
		return parseInt;
	}
	
	private void showGameList(String games) {
		
		// Game names are colon-separated, and the dialog lists them in the same order.
		String[] data = games.split("[:]");    
		
		// The dialog is posted with runOnUiThread because Android views must be built on the UI
		// thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Select Game")
						.setItems(data, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								// The reply carries the zero-based position of the chosen item, so
								// picking the third game sends "100:2".
								activity.packets.sendPacket(RequestType.set, CommandType.generalData,
										"100:" + String.valueOf(which));
							}
						})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
				builder.setCancelable(true);
				builder.create();
				builder.show();
			}
		});    
	}
}
