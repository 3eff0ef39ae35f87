/*
 * An application exception carrying either a numeric code or a visibility flag. Each constructor
 * sets only one of them, leaving the other at 0 or false.
 */
package com.briletro.mobilePS3.core;

public class MgException extends Exception{

	private int number = 0;
	private boolean visible;
	
	public MgException(String message, int number){
		super(message);		
		this.number = number;
	}				
	
	public MgException(String message, int number, Throwable e){
		super(message, e);		
		this.number = number;		
	}

	public MgException(String message, boolean visible) {
		super(message);	
		this.visible = visible;
	}
		
	public int getNumber() {
		return number;
	}
	
	public boolean isVisible(){
		return visible;
	}	
}
