/*
 * Turns accelerometer readings into key-state packets. Each reading goes through a low-pass
 * filter. At most once every UPDATE_THRESHOLD ms, the smoothed values drive two tilt checks. The Y
 * axis drives keys 3 and 2 when the accelerometer setting is on. A derived X value drives keys 4
 * and 5 when the gyroscope setting is on. mStates remembers which keys are active, so the ":0"
 * (active) and ":1" (inactive) messages are sent only when a state changes. When motion is turned
 * off, all four keys are set inactive once.
 */
package com.briletro.mobilePS3.emulation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.briletro.mobilePS3.App;
import com.briletro.mobilePS3.connections.PacketFactory;
import com.briletro.mobilePS3.core.CommandType;
import com.briletro.mobilePS3.core.RequestType;

public class MotionHandler {

	/**
	 * Minimum milliseconds between evaluations. Events arriving sooner only update the filter.
	 */
	private static final int UPDATE_THRESHOLD = 10;
	private float[] sData = new float[12];
	/**
	 * Ensures the reset packets are sent once per motion-off period. It is cleared when evaluation
	 * resumes.
	 */
	private boolean motionReset = false;

	private float aX, aY;
	/**
	 * Values from the previous evaluation, compared with the new ones to tell which way the tilt
	 * is moving.
	 */
	private float lastAX = 0, lastAY = 0;
	private float zV = 0;
	
	/**
	 * Set while an axis is outside its dead zone, so that returning to the dead zone deactivates
	 * its keys only once.
	 */
	private boolean remoteXReset = false;
	private boolean remoteYReset = false;

	private boolean continousMode = true;

	/**
	 * Minimum move further toward an extreme that activates a key.
	 */
	private float aFactor = 0.02f;
	/**
	 * Minimum move back toward the centre that deactivates a key. The X checks scale it by 20 and
	 * 35.
	 */
	private float sensitivity = 0.02f;
	
	private PacketFactory packets;

	private long mLastUpdate;
	/**
	 * Weight kept from the previous filtered value, so each new reading contributes 20%.
	 */
	private final float mAlpha = 0.8f;
	private float[] mGravity = new float[3];
	/**
	 * Index 0 tracks key 3, 1 tracks key 2, 2 tracks key 4 and 3 tracks key 5.
	 */
	private boolean[] mStates = new boolean[4];

	public MotionHandler(PacketFactory packets) {

		this.packets = packets;
		mLastUpdate = System.currentTimeMillis();		
	}
	
	public void setSensitivity(float sensitivity) {
		this.sensitivity = sensitivity;
	}
	
	public void handleSensors(SensorEvent event) {
		
		Sensor sensor = event.sensor;
		// Only accelerometer events are handled, and any other sensor type is ignored.
		switch (sensor.getType()) {
		
		case Sensor.TYPE_ACCELEROMETER:
			
			if(App.settings.accelerometer || App.settings.gyroscope){				
				
				if (!App.motionOn) {

					if (!motionReset) {
						
						remoteResetAccelKeys();
						motionReset = true;
					}

					return;
				}

				mGravity[0] = lowPass(event.values[0], mGravity[0]);
				mGravity[1] = lowPass(event.values[1], mGravity[1]);
				mGravity[2] = lowPass(event.values[2], mGravity[2]);

				long actualTime = System.currentTimeMillis();
				// mLastUpdate starts at construction time, so the first evaluation comes at least
				// 10 ms later.
				if (actualTime - mLastUpdate > UPDATE_THRESHOLD) {
					mLastUpdate = actualTime;

					System.arraycopy(mGravity, 0, sData, 0, 3);

					motionReset = false;			

					aX = sData[0];
					aY = sData[1];
					zV = sData[2];

					// When z is negative, the result below is 0. Otherwise a negative x is clamped
					// to 0, giving 10.
					if (zV < 0) {

						aX = 10;
					} else {

						if (aX < 0) {

							aX = 0;
						}
					}

					// For example, raw x 4 gives 6, raw x -3 gives 10, and raw x 12 gives -2.
					aX = 10 - Math.abs(aX);					

					if(App.settings.accelerometer){
						
						// Above 1.0 and below 1.0 each take a branch, so only aY exactly 1.0
						// reaches the reset branch.
						if(aY > 1.0) {	

							if(mStates[1])
								this.packets.sendPacket(RequestType.set, CommandType.keysData, "2:1");

							mStates[1] = false;

							// With lastAY 2.00 and aFactor 0.02, aY 2.03 activates key 3. A later
							// drop to 1.97 exceeds the default sensitivity of 0.02 and deactivates
							// it.
							if(aY >= lastAY + aFactor) {
								
								if(!mStates[0])
									this.packets.sendPacket(RequestType.set, CommandType.keysData, "3:0");
								
								mStates[0] = true;
								
							}else{
								
								if(lastAY - aY > sensitivity){
									
									if(mStates[0])
										this.packets.sendPacket(RequestType.set, CommandType.keysData, "3:1");
									
									mStates[0] = false;
									
								}
							}
							
							remoteYReset = true;
							
						}else if(aY < 1.0) {
							
							if(mStates[0])
								this.packets.sendPacket(RequestType.set, CommandType.keysData, "3:1");

							mStates[0] = false;

							if(aY <= lastAY - aFactor) {								
														
								if(!mStates[1])
									this.packets.sendPacket(RequestType.set, CommandType.keysData, "2:0");
								
								mStates[1] = true;
								
							}else{
								
								// lastAY - aY < -sensitivity means aY rose by more than
								// sensitivity, which moves back toward centre.
								if(lastAY - aY < -sensitivity){									
									
									if(mStates[1])
										this.packets.sendPacket(RequestType.set, CommandType.keysData, "2:1");
									
									mStates[1] = false;
									
								}
							}
							
							remoteYReset = true;
							
						}else{		
							
							if(remoteYReset) {
							
								if(mStates[0])
									this.packets.sendPacket(RequestType.set, CommandType.keysData, "3:1");
								
								if(mStates[1])
									this.packets.sendPacket(RequestType.set, CommandType.keysData, "2:1");
								
								mStates[0] = mStates[1] = false;								
								
								remoteYReset = false;
							}
						}
					}
					
					// These X checks use the same filtered accelerometer values, not gyroscope
					// readings.
					if(App.settings.gyroscope) {
						
						// The X dead zone runs from 2.5 to 3.5 inclusive. Entering it deactivates
						// keys 4 and 5 once.
						if(aX > 3.5) {							
							
							if(aX > lastAX + aFactor){								
								
								if(!mStates[2])
									this.packets.sendPacket(RequestType.set, CommandType.keysData, "4:0");
								
								mStates[2] = true;
								
							}else{
								
								// With sensitivity 0.02, key 4 is deactivated only after aX drops
								// by more than 0.4.
								if(lastAX - aX > sensitivity*20){								
									
									if(mStates[2])
										this.packets.sendPacket(RequestType.set, CommandType.keysData, "4:1");
									
									mStates[2] = false;
									
								}
							}
							
							remoteXReset = true;
							
						}else if(aX < 2.5){							
																				
							if(aX <= lastAX - aFactor){
								
								if(!mStates[3])
									this.packets.sendPacket(RequestType.set, CommandType.keysData, "5:0");
								
								mStates[3] = true;
								
							}else{
								
								// With sensitivity 0.02, key 5 is deactivated only after aX rises
								// by more than 0.7.
								if(lastAX - aX < -sensitivity*35){									
									
									if(mStates[3])
										this.packets.sendPacket(RequestType.set, CommandType.keysData, "5:1");
									
									mStates[3] = false;
								}
							}
							
							remoteXReset = true;
							
						}else{	
							
							if(remoteXReset) {
							
								if(mStates[2])
									this.packets.sendPacket(RequestType.set, CommandType.keysData, "4:1");
								
								if(mStates[3])
									this.packets.sendPacket(RequestType.set, CommandType.keysData, "5:1");
								
								mStates[2] = mStates[3] = false;							
								
								remoteXReset = false;
							}
						}
					}
					
					// The stored aX is the transformed value, so the next comparison is on the
					// same scale.
					lastAX = aX;
					lastAY = aY;		
				}				
			}
			
			break;
		}
	}
	
	/**
	 * An exponential moving average: from 0 with steady input 10, the output goes 2, then 3.6,
	 * approaching 10.
	 */
	private float lowPass(float current, float gravity) {

		return gravity * mAlpha + current * (1 - mAlpha);

	}

	private float highPass(float current, float gravity) {

		return current - gravity;
	}
	
	/**
	 * Sends the inactive message for all four keys whatever their tracked state, then clears every
	 * state.
	 */
	private void remoteResetAccelKeys() {
		
		this.packets.sendPacket(RequestType.set, CommandType.keysData, "2:1");
		this.packets.sendPacket(RequestType.set, CommandType.keysData, "3:1");
		this.packets.sendPacket(RequestType.set, CommandType.keysData, "4:1");
		this.packets.sendPacket(RequestType.set, CommandType.keysData, "5:1");
		mStates[0] = mStates[1] = mStates[2] = mStates[3] = false;
	}
}
