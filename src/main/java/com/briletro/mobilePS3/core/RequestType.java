/*
 * Says whether a packet sets a value or asks for one.
 */
package com.briletro.mobilePS3.core;

public enum RequestType {

	get,
	set
}
