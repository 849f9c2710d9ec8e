/*
 * Picks one of two location back ends by Android version and forwards start and stop calls to it.
 * A started flag means repeated starts or stops on the location manager are ignored until the
 * opposite call runs.
 */
package com.brilabex.drive;

import android.content.Context;
import android.hardware.SensorManager;
import android.location.LocationManager;

class LocationServices extends LocationServicesInterface
{
	private boolean mStarted = false;
	private LocationServicesInterface mDelegate;

	LocationServices(Context context, BrilabexMain drive)
	{
		// Versions below 2.0 get the 1.x back end; for example 1.6 picks LocationServices_1x and
		// 2.1 picks LocationServices_2x.
		if (BrilabexMain.GetAndroidVersion() < 2.0)
			mDelegate = new LocationServices_1x(context, drive);
		else
			mDelegate = new LocationServices_2x(context, drive);
	}
	
	void startLocationManager(LocationManager lm)
	{
		if (!mStarted)
		{
			mDelegate.startLocationManager(lm);
			mStarted = true;
		}
	}
	
	void stopLocationManager(LocationManager lm)
	{
		if (mStarted)
		{
			mDelegate.stopLocationManager(lm);
			mStarted = false;
		}
	}

	void startSensorManager(SensorManager sm, BrilabexMain drive)
	{
		mDelegate.startSensorManager(sm, drive);
	}
	
	void stopSensorManger(SensorManager sm, BrilabexMain drive)
	{
		// The back end unregisters from the sensor manager it stored at start, so both arguments
		// go unused here.
		mDelegate.stopSensorManager();
	}
	
	boolean isGpsEnabled(LocationManager lm)
	{
		// A null manager reports GPS as disabled instead of throwing.
		return lm != null ? lm.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
	}
};
