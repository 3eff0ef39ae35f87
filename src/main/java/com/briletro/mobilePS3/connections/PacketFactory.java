/*
 * Builds text packets of the form request|command|data and hands them to the connection set
 * through setConnection. Until a non-null connection is set, every send is silently dropped. The
 * three game helpers each send a fixed numeric code under generalData.
 */
package com.briletro.mobilePS3.connections;

import com.briletro.mobilePS3.connections.core.BaseConnection;
import com.briletro.mobilePS3.core.CommandType;
import com.briletro.mobilePS3.core.RequestType;

public class PacketFactory {

	private BaseConnection connection;

	public void setConnection(BaseConnection connection) {
		this.connection = connection;
	}

	public void sendPacket(RequestType request, CommandType command, String data) {
		// Request and command become text through string concatenation, so their string forms go
		// on the wire.
		if (connection != null)
			connection.send(request + "|" + command + "|" + data);
	}

	public void getGamesList() {
		sendPacket(RequestType.get, CommandType.generalData, "100");
	}

	public void startGame() {
		sendPacket(RequestType.set, CommandType.generalData, "101");
	}

	public void pauseGame() {
		sendPacket(RequestType.set, CommandType.generalData, "102");
	}
}
