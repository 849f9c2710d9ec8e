/*
 * Starts GPS updates through one MyLocListener that is registered both for fixes and for GPS
 * status events. It sets GPS status 1 when the status listener is added. Stop removes both
 * registrations again.
 */
package com.brilabex.drive;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;

class LocationServices_2x extends LocationServicesInterface
{
	private BrilabexMain mDrive;
	private LocationListener mLocListener;
	
	LocationServices_2x(Context context, BrilabexMain drive)
	{
		mDrive = drive;
	}

	@Override
	void startLocationManager(LocationManager lm)
	{
		if (lm != null)
		{
			mLocListener = new MyLocListener(mDrive, lm);
			if (mLocListener != null)
			{
				// A minimum time and distance of zero request every GPS fix, without throttling.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocListener);
				if (lm.addGpsStatusListener(((GpsStatus.Listener)mLocListener)))
					mDrive.SetGpsStatus(1);
			}
		}
	}

	@Override
	void stopLocationManager(LocationManager lm)
	{
		if (lm != null)
		{
			// Uses the listener stored by the last start, so it should follow a successful
			// startLocationManager on the same manager.
			lm.removeUpdates(mLocListener);
			lm.removeGpsStatusListener(((GpsStatus.Listener)mLocListener));
		}
	}
};
