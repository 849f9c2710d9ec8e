/*
 * Orientation sensor listener that holds the main object; both callbacks are empty, so readings
 * and accuracy changes have no effect.
 */
package com.brilabex.drive;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class MyCompassListener implements SensorEventListener
{
	private BrilabexMain mDrive;
	
	MyCompassListener(BrilabexMain drive)
	{
		mDrive = drive;	
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	public void onSensorChanged(SensorEvent event)
	{
	}
};
