/*
 * Kinds of data a packet carries, sent alongside a RequestType.
 */
package com.briletro.mobilePS3.core;

public enum CommandType {
	
	keysData,
	mouseData,
	accelData,
	gyroData,
	settingsData,
	generalData

}
