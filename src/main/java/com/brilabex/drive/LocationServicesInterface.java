/*
 * Base for location back ends: subclasses supply start and stop for location updates. This class
 * registers an orientation-sensor listener that gets the main object, and keeps both the manager
 * and the listener so stopSensorManager can unregister them later.
 */
package com.brilabex.drive;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

abstract class LocationServicesInterface
{
	private SensorManager mSensorManager;
	private MyCompassListener mCompassListener;
	
	abstract void startLocationManager(LocationManager lm);
	abstract void stopLocationManager(LocationManager lm);
	
	void startSensorManager(SensorManager sm, BrilabexMain drive)
	{
		if (sm != null)
		{
			mSensorManager = sm;
			Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			mCompassListener = new MyCompassListener(drive);
			mSensorManager.registerListener(mCompassListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	void stopSensorManager()
	{
		// Does nothing if startSensorManager never ran with a non-null manager.
		if (mSensorManager != null)
			mSensorManager.unregisterListener(mCompassListener);
	}
}
